/*
 * Builds the agent configuration window: a tree on the left lists the controller manager as root
 * and, as leaves, the event managers that were alive when the window opened. Selecting a node
 * swaps the right-hand area between two tab pairs: the root shows agent-wide settings read from
 * AgentProperty, and a leaf shows one controller's name, model and event pulling period. The two
 * Apply buttons reach this class through small listener adapters. Agent Apply validates the input
 * and writes AgentProperty values, which apply after an agent reset; controller Apply changes the
 * selected event manager's pullPeriod at once. The constructor must build the tree before laying
 * out the components, because the layout puts the tree into the scroll pane.
 */
package newagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ConfigureFrame extends JFrame{
    JPanel mainPane = new JPanel();
    JScrollPane treeListPane = new JScrollPane();
    BorderLayout borderLayout1 = new BorderLayout();    
    JTabbedPane jTabbedPane = new JTabbedPane();
    JPanel conInforPane = new JPanel();
    JPanel agentInforPane = new JPanel();
    JPanel conConfigPane = new JPanel();
    JPanel agentConfigPane = new JPanel();
    /**
     * Not built by a field initializer; setUpTreeList creates it, so it is null until the
     * constructor has called that method.
     */
    JTree treeList;   
    /**
     * Root node's user object; the renderer and selection listener recognise the root through this
     * object.
     */
    ControllerMgr conMgr;
    /**
     * Event manager whose panel was shown last, set by showEvtMgrPanel and read by
     * conApplyBut_actionPerformed; it stays null until a controller leaf is selected.
     */
    EvtMgr evtMgr;
    JPanel contentPane = new JPanel();
    JPanel conNamePane = new JPanel();
    JPanel conModelPane = new JPanel();
    JTextField nameTxt = new JTextField(10);
    JLabel nameLab = new JLabel();
    JTextField modelTxt = new JTextField(10);
    JLabel modelLab = new JLabel();
    GridLayout gridLayout1 = new GridLayout();
    JPanel agentVerPane = new JPanel();
    JLabel agentVerLab = new JLabel();
    JTextField agentVerTxt = new JTextField();
    GridLayout gridLayout3 = new GridLayout();
    JPanel agentProPane = new JPanel();
    JLabel agentProLab = new JLabel();
    JTextField agentProTxt = new JTextField(5);
    GridLayout gridLayout4 = new GridLayout();
    JPanel conConfigFunPane = new JPanel();
    JPanel pullPeriodPane = new JPanel();
    JTextField pullTxt = new JTextField(5);
    JLabel pullLab = new JLabel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel conConfigApplyPane = new JPanel();
    JButton conApplyBut = new JButton();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel agentConfigFunPane = new JPanel();
    JPanel agentConfigApplyPane = new JPanel();
    JButton agentApplyBut = new JButton();
    JCheckBox agentSSlChkBox = new JCheckBox();
    JPanel agentSSLPane = new JPanel();
    JPanel agentPortPane = new JPanel();
    JLabel agentPortLab = new JLabel();
    JTextField agentPortTxt = new JTextField(5);
    GridLayout gridLayout2 = new GridLayout();
    JLabel autoLisIPLab = new JLabel();
    JTextField autoLisIPTxt = new JTextField();
    JLabel autoLisPortLab = new JLabel();
    JTextField autoLisPortTxt = new JTextField();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout3 = new FlowLayout();
    FlowLayout flowLayout4 = new FlowLayout();
    FlowLayout flowLayout5 = new FlowLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    JPanel agentPullPane = new JPanel();
    JPanel autoLisIPPane = new JPanel();
    JPanel autoLisPortPane = new JPanel();
    JPanel agentPwdPane = new JPanel();
    JTextField agentPWDTxt = new JTextField();
    JTextField agentPullTxt = new JTextField();
    JLabel agentPullLab = new JLabel();
    JLabel agentPWDLab = new JLabel();
    /**
     * The frame shows itself during construction, so callers need only create it.
     */
    public ConfigureFrame(ControllerMgr conMgr) {
        this.conMgr = conMgr;
        // Must come before jbInit: jbInit adds treeList to the scroll pane's viewport, and calling
        // it first would add null.
        setUpTreeList();
        try {
            jbInit();
            // Set after jbInit because jbInit clears the title to an empty string.
            setTitle("RAID Agent Configuration");
            pack();
            // Centres the packed frame on screen; for example, on a 1920x1080 screen an 800x430
            // frame gets its top-left corner at (560, 325).
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            int w = (int)this.getSize().getWidth();
            int h = (int)this.getSize().getHeight();
            this.setBounds((d.width - w) / 2, (d.height - h) / 2, w, h );                         
            this.show();
        } catch(Exception e) {
            // If layout fails, the error is only printed and the frame is not made visible.
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the fixed component tree. The tabbed pane is not placed here, so contentPane stays
     * empty until a tree node is selected and one of the show methods fills it.
     */
    private void jbInit() throws Exception {
        mainPane.setLayout(borderLayout1);
        setTitle("");
        mainPane.setBorder(null);
        // This preferred size, together with the tabbed pane's 330x300, is what pack() sizes the
        // frame from.
        mainPane.setPreferredSize(new Dimension(600, 400));
        contentPane.setBackground(Color.white);
        contentPane.setBorder(BorderFactory.createLoweredBevelBorder());
        contentPane.setDebugGraphicsOptions(0);
        nameLab.setText("Controller Name:");
        modelLab.setText("Model Name:");
        conInforPane.setLayout(flowLayout4);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(2);
        // Information fields display values only; edits are accepted only on the Configure tabs.
        nameTxt.setEditable(false);
        modelTxt.setEditable(false);
        agentVerLab.setText("Agent Version:");
        agentVerTxt.setEditable(false);
        conConfigPane.setLayout(borderLayout2);
        agentInforPane.setLayout(flowLayout5);
        gridLayout3.setColumns(1);
        gridLayout3.setRows(2);
        agentProLab.setText("Highest Support Protocol Version:");
        agentProTxt.setEditable(false);
        agentConfigPane.setLayout(borderLayout4);
        gridLayout4.setColumns(1);
        gridLayout4.setRows(0);
        jTabbedPane.setPreferredSize(new Dimension(330, 300));
        // A value of 0 typed here makes conApplyBut_actionPerformed use the agent default pulling
        // period instead.
        pullLab.setText("Event Pulling Period(0=default):");
        conApplyBut.setText("Apply");
        conApplyBut.addActionListener(new ConfigureFrame_conApplyBut_actionAdapter(this));
        agentApplyBut.setText("Apply");
        agentApplyBut.addActionListener(new ConfigureFrame_agentApplyBut_actionAdapter(this));
        agentSSlChkBox.setText("Agent SSL Enable");
        agentPortLab.setText("Agent Port Number:");
        agentConfigFunPane.setLayout(flowLayout2);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(0);
        autoLisIPLab.setText("Auto Discovery Listen Address:");
        autoLisPortLab.setText("Auto Discovery Listen Port:");
        autoLisIPTxt.setColumns(10);
        autoLisPortTxt.setColumns(5);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        conConfigFunPane.setLayout(flowLayout3);
        flowLayout3.setAlignment(FlowLayout.LEFT);
        flowLayout4.setAlignment(FlowLayout.LEFT);
        flowLayout5.setAlignment(FlowLayout.LEFT);
        flowLayout2.setAlignment(FlowLayout.LEFT);
        agentPWDTxt.setColumns(10);
        agentPullTxt.setColumns(5);
        agentPullLab.setText("Agent Default Event Pulling Period:");
        agentPWDLab.setRequestFocusEnabled(true);
        agentPWDLab.setText("Agent Password:");
        agentPwdPane.add(agentPWDLab, null);
        agentConfigFunPane.add(agentPwdPane, null);
        agentVerPane.add(agentVerLab, null);
        agentVerPane.add(agentVerTxt, null);
        agentInforPane.add(agentVerPane, null);
        agentInforPane.add(agentProPane, null);
        agentProPane.add(agentProLab, null);
        agentProPane.add(agentProTxt, null);
        getContentPane().add(mainPane, BorderLayout.CENTER);
        mainPane.add(treeListPane, BorderLayout.WEST);
        treeListPane.getViewport().add(treeList,null);
        // Empty panel in the east slot keeps the content area off the right-hand edge.
        mainPane.add(new JPanel(),BorderLayout.EAST); 
        mainPane.add(contentPane, BorderLayout.CENTER);
        conInforPane.add(conNamePane, null);
        conNamePane.add(nameLab, null);
        conNamePane.add(nameTxt, null);
        conInforPane.add(conModelPane,null);
        conModelPane.add(modelLab,null);
        conModelPane.add(modelTxt,null);
        conConfigPane.add(conConfigFunPane,  BorderLayout.CENTER);
        conConfigFunPane.add(pullPeriodPane, null);
        pullPeriodPane.add(pullLab, null);
        pullPeriodPane.add(pullTxt, null);
        conConfigPane.add(conConfigApplyPane, BorderLayout.SOUTH);
        conConfigApplyPane.add(conApplyBut, null);
        agentConfigPane.add(agentConfigFunPane, BorderLayout.CENTER);
        agentConfigFunPane.add(agentPullPane, null);
        agentConfigFunPane.add(agentPortPane, null);
        agentPortPane.add(agentPortLab, null);
        agentPortPane.add(agentPortTxt, null);
        agentConfigFunPane.add(agentSSLPane, null);
        agentSSLPane.add(agentSSlChkBox, null);
        agentConfigFunPane.add(autoLisIPPane, null);
        autoLisIPPane.add(autoLisIPLab, null);
        autoLisIPPane.add(autoLisIPTxt, null);
        agentConfigFunPane.add(autoLisPortPane, null);
        autoLisPortPane.add(autoLisPortLab, null);
        autoLisPortPane.add(autoLisPortTxt, null);
        agentConfigPane.add(agentConfigApplyPane, BorderLayout.SOUTH);
        agentConfigApplyPane.add(agentApplyBut, null);
        agentPwdPane.add(agentPWDTxt, null);
        agentPullPane.add(agentPullLab, null);
        agentPullPane.add(agentPullTxt, null);
    }
    /**
     * Makes a one-level tree: the root wraps conMgr, and each of the first Agent.numOfController
     * slots of Agent.evtMgr that is non-null and alive becomes a leaf. The list is a snapshot
     * taken once; managers that start or stop later do not change it.
     */
    private void setUpTreeList() {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(conMgr);
        for(int i = 0; i < Agent.numOfController; i++) {
             if(Agent.evtMgr[i] != null&&Agent.evtMgr[i].isAlive())
                    top.add(new DefaultMutableTreeNode(Agent.evtMgr[i],false));
        }
        treeList = new JTree(top);
        treeList.setCellRenderer(new TreeListCellRender());
        treeList.addTreeSelectionListener(new TreeListSelectionListener());    
    }
    /**
     * Replaces the right-hand content with the agent Information and Configure tabs and refills
     * every agent field from AgentProperty each time, so edits that were never applied are
     * discarded when the user moves away and back.
     */
    private void showConMgrPanel(ControllerMgr conMgr){
        // Both containers are emptied first so the same panel instances can be added again on
        // every selection.
        contentPane.removeAll();
        jTabbedPane.removeAll();
        contentPane.add(jTabbedPane);
        jTabbedPane.add(agentInforPane, "Information");
        jTabbedPane.add(agentConfigPane, "Configure");
        agentVerTxt.setText(Agent.version());
        // The protocol version shown is a fixed string, not read from any property.
        agentProTxt.setText("4.0");
        // Boolean.valueOf yields true only for the text "true" in any letter case; a missing or
        // other value leaves the box unchecked.
        agentSSlChkBox.setSelected(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue());
        agentPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
        autoLisIPTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
        autoLisPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT));		    
        agentPullTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
        agentPWDTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_PASSWD));
    }
    /**
     * Shows one controller's tabs and remembers that controller in evtMgr. The controller Apply
     * button lives only in these tabs, so evtMgr is always set by the time that button can be
     * pressed.
     */
    private void showEvtMgrPanel(EvtMgr evtMgr) {
        this.evtMgr = evtMgr;
        contentPane.removeAll();
        jTabbedPane.removeAll();
        contentPane.add(jTabbedPane);
        jTabbedPane.add(conInforPane, "Information");
        jTabbedPane.add(conConfigPane, "Configure");
        nameTxt.setText(evtMgr.controllerName);
        modelTxt.setText(evtMgr.modelName);
        // Shows the period currently in effect, which may already be a default that replaced a 0.
        pullTxt.setText(Integer.toString(evtMgr.pullPeriod));
    }
    /**
     * Picks the panel from the type of the selected node's user object: ControllerMgr for the root
     * and EvtMgr for a leaf; any other type leaves the content unchanged.
     */
    class TreeListSelectionListener implements TreeSelectionListener{
        public void valueChanged(TreeSelectionEvent e) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeList.getLastSelectedPathComponent();
            // selection may have been cleared
            if(node == null) return;
            Object userObj = null;
            // A node without a user object is ignored.
            if((userObj = node.getUserObject()) == null) return;
            if (userObj instanceof ControllerMgr) {
                ControllerMgr conMgr = (ControllerMgr)userObj;
                showConMgrPanel(conMgr);
            } else if (userObj instanceof EvtMgr) {
                EvtMgr evtMgr = (EvtMgr)userObj; 
                showEvtMgrPanel(evtMgr); 
            }
        }
    }
    /**
     * Chooses the icon from the start of the node's text, which DefaultMutableTreeNode takes from
     * its user object's toString. Text starting with "RAID" gets the manager icon, text starting
     * with "Controller" (for example "Controller 1") gets the event manager icon, and other text
     * keeps the default icon. The icon is loaded again on every render call.
     */
    class TreeListCellRender extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree ,value,sel,expanded,leaf,row,hasFocus);
            // regionMatches returns false for text shorter than the prefix, so short labels fall
            // through both branches.
            if(value.toString().regionMatches(0,"RAID",0,4)) {
                setIcon(new ImageIcon(Agent.class.getResource("gif/conmgr.gif")));
            } else if(value.toString().regionMatches(0,"Controller",0,10)) {
                setIcon(new ImageIcon(Agent.class.getResource("gif/evtmgr.gif")));
            }
            return this;
        }
    }
    /**
     * Asks for confirmation first. On yes, the port, auto-discovery port and pulling period must
     * all parse as integers, and the period must be above 0; otherwise a warning is shown and
     * nothing is saved. On no, the port, auto-discovery port, auto-discovery address and SSL box
     * are refilled from AgentProperty.
     */
    void agentApplyBut_actionPerformed(ActionEvent e) {
        int result = JOptionPane.showConfirmDialog(this,"Are you sure?","Confirm",JOptionPane.YES_NO_OPTION);
        int  port=0,autoPort=0,period=0;
        if(result == JOptionPane.YES_OPTION) {
            try {
                // Spaces around the digits are trimmed away, so " 8080 " parses as 8080; one
                // message covers a parse failure in any of the three fields.
                port = Integer.parseInt(agentPortTxt.getText().trim());
                autoPort = Integer.parseInt(autoLisPortTxt.getText().trim());
                period = Integer.parseInt(agentPullTxt.getText().trim());
            } catch(NumberFormatException e1) {
                JOptionPane.showMessageDialog(this,"Please input correct port number!","Warnning",JOptionPane.WARNING_MESSAGE);           
                return;
            }
            if(period <= 0) {
                JOptionPane.showMessageDialog(this,"Pulling period must greater than 0","Warnning",JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Reached only after every check has passed, so the six properties are written
            // together or not at all.
            AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,agentSSlChkBox.isSelected());
            AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP,autoLisIPTxt.getText().trim());
            AgentProperty.setValue(AgentProperty.AGENT_PASSWD,agentPWDTxt.getText().trim());		    		    
            AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,port);
            AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,autoPort);		    		    
            AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,period);		    		    
            // Saved values are not pushed to running components; the message tells the user a
            // reset is needed.
            JOptionPane.showMessageDialog(this,"Setting will take effect after reset the Agent","Setting Successful!",JOptionPane.INFORMATION_MESSAGE);
        } else {
            agentPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
            autoLisPortTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT));		    
            autoLisIPTxt.setText(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
            agentSSlChkBox.setSelected(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue());
        }
    }
    /**
     * After confirmation the pulling period text must parse as an integer. A value of 0 is
     * replaced by the agent default period read from AgentProperty, and any other value is stored
     * as entered. Either way the value goes straight into the selected event manager's pullPeriod,
     * with no reset needed. Declining refills the field from the period in effect.
     */
    void conApplyBut_actionPerformed(ActionEvent e) {
        int result = JOptionPane.showConfirmDialog(this,"Are you sure?","Confirm",JOptionPane.YES_NO_OPTION);
        int  period=0;
        if(result == JOptionPane.YES_OPTION) {
            try {
                period = Integer.parseInt(pullTxt.getText().trim());
            } catch(NumberFormatException e1) {
                JOptionPane.showMessageDialog(this,"Please input correct number!","Warnning",JOptionPane.WARNING_MESSAGE);           
                return;
            }
            if(period==0) {
                // For example, with the default property set to "30", typing 0 sets pullPeriod to
                // 30, and showing this controller again displays 30.
                evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
            } else {
                evtMgr.pullPeriod = period;
            }
        } else {
            pullTxt.setText(Integer.toString(evtMgr.pullPeriod));
        }
    }
}
