/*
 * Builds a system-tray icon for the agent whose right-click popup offers information,
 * configuration, reset and exit. The constructor only stores the agent; init must be called
 * afterwards to set up native tray support and load the icon, and it returns without showing
 * anything when either step fails. The four mouse callbacks are empty, so all interaction goes
 * through the popup menu. The two frame fields hold the most recently opened window of each kind,
 * so reopening one or resetting disposes the old window first.
 */
package newagent;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This class provide GUI interface for the Raid Agent
 * Three functions is provided:
 * <PRE>
 * 1. Check the agent status, detail information about online connections .etc.
 * 2. Configure the agent.
 * 3. Reset the agent without close user's application.
 *
 * </PRE>
 */

public class AgentTray implements SystemTrayIconListener {
    /**
     * Last information window opened from the menu, or null; kept so the next Information or Reset
     * click can dispose it before anything else happens.
     */
    InforFrame inforF;
    ConfigureFrame configF;
    Agent agent;

    public AgentTray(Agent agent)
    {
        this.agent=agent;
    }

    public void mouseClickedLeftButton(Point point,SystemTrayIconManager sys)
    {
    }
    public void mouseClickedRightButton(Point point,SystemTrayIconManager sys)
    {

    }
    public void mouseLeftDoubleClicked(Point point,SystemTrayIconManager sys)
    {
    }
    public void mouseRightDoubleClicked(Point point,SystemTrayIconManager sys)
    {
    }
  /**
   * Init a menu and show the menu in system tray
   *
   */
  public void init()
  {
      // Native tray support is set up before the icon is loaded or the manager is created; on
      // failure only a message is printed and no menu appears.
      if (!SystemTrayIconManager.initializeSystemDependent())
      {
          System.out.println("SysTray DLL error");
          return;
      }
      final JPopupMenu rightMenu = new JPopupMenu();
      final JMenuItem exitItem = new JMenuItem();
      final JMenuItem resetItem = new JMenuItem();
      final JMenuItem configItem = new JMenuItem();
      final JMenuItem infoItem = new JMenuItem();
      resetItem.setText("Reset");
      configItem.setText("Configure");
      infoItem.setText("Information");
      exitItem.setText("Exit");
      rightMenu.add(infoItem);
      rightMenu.add(configItem);
      rightMenu.add(resetItem);
      rightMenu.add(exitItem);
      int imgId = SystemTrayIconManager.loadImage("agent.ico");
      // A result of -1 from loadImage marks a failed icon load; the method stops here rather than
      // create a tray entry without an image.
      if(imgId==-1)
      {
          System.out.println("image load error");
          return;
      }
      final SystemTrayIconManager trayMgr=new
      SystemTrayIconManager(imgId,"RAID Agent Tool");
      trayMgr.addSystemTrayIconListener(this);
      // Exit hides the icon, stops the event managers, notifies clients with code 1, closes every
      // connection and then calls agent.exit; the Reset handler below differs by disposing open
      // frames, passing 2 and calling agent.reset instead.
      exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          trayMgr.setVisible(false);
          agent.conMgr.stopAllEvtMgr();
          agent.conMgr.notifyReset(1);
          agent.conMgr.closeAllConnection();
          agent.exit();
      }
    });
    resetItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          if(inforF!=null)
              inforF.dispose();
          if(configF!=null)
            configF.dispose();
          agent.conMgr.stopAllEvtMgr();
          agent.conMgr.notifyReset(2);
          agent.conMgr.closeAllConnection();
          agent.reset();
        }
      });
      infoItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          if(inforF!=null)
            inforF.dispose();
          inforF = new InforFrame();
      }
    });
    configItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          if(configF!=null)
            configF.dispose();
          configF = new ConfigureFrame(agent.conMgr);
      }
    });
    trayMgr.setRightClickView(rightMenu);
    trayMgr.setVisible(true);
  }
}
