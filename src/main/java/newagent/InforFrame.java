/*
 * Shows a fixed-size "About" window with an icon and a read-only product text area, centred on the
 * screen. The constructor builds the components, packs them, centres the frame and makes it
 * visible. The OK button reaches jButtonOk_actionPerformed through a separate adapter class, which
 * disposes the window.
 */
package newagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class InforFrame extends JFrame {
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JButton jButtonOk = new JButton();
  JTextArea jTextArea1 = new JTextArea();
  JLabel jLabel1 = new JLabel();

  public InforFrame() {
    try {
      jbInit();
      // pack must run before the size is read, because the centring below uses the packed size.
      pack();
      //center this program
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      int w = (int) this.getSize().getWidth();
      int h = (int) this.getSize().getHeight();
      // Centres the frame: on a 1024-pixel-wide screen a 400-pixel frame gets x = (1024-400)/2 =
      // 312.
      int x = (d.width-w) /2;
      int y = (d.height-h) /2;
      this.setBounds(x, y, w, h);
      this.setResizable(false);
      setVisible(true);
    }
    catch (Exception e) {
      // Any failure during setup, including a missing icon resource, lands here, so the frame is
      // never shown.
      e.printStackTrace();
    }

  }

  private void jbInit() throws Exception {
    this.setTitle("About RAID Agent");

    jPanel1.setLayout(borderLayout1);
    jButtonOk.setActionCommand("jButtonOk");
    jButtonOk.setText("Ok");
    // Clicks are routed through the adapter to jButtonOk_actionPerformed.
    jButtonOk.addActionListener(new InforFrame_jButtonOk_actionAdapter(this));
    jPanel2.setBorder(BorderFactory.createLoweredBevelBorder());
    jPanel3.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextArea1.setEnabled(true);
    jTextArea1.setFont(new Font("Serif", Font.BOLD, 14));
    jTextArea1.setForeground(Color.blue);
    // Assigns the field declared further down, before the text area uses it.
    titledBorder1 = new TitledBorder("INFORMATION");
    jTextArea1.setBorder(titledBorder1);
    jTextArea1.setDebugGraphicsOptions(0);
    jTextArea1.setCaretColor(Color.black);
    jTextArea1.setEditable(false);
    jTextArea1.setText("Product: RAID Agent \nVersion: 3.0A \nCopyright (c) 1999-2003 \nCompany: Sample Storage Works Ltd.");
    jTextArea1.setRows(4);
    // The image path is resolved relative to this class's package.
    jLabel1.setIcon(new ImageIcon(getClass().getResource("gif/about.gif")));
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jPanel3, BorderLayout.SOUTH);
    jPanel3.add(jButtonOk, null);
    jPanel1.add(jPanel2, BorderLayout.CENTER);
    jPanel2.add(jLabel1, null);
    jPanel2.add(jTextArea1, null);


  }

  public static void main(String[] args) {
    new InforFrame();
  }
  TitledBorder titledBorder1;

  /**
   * Closes only this window and does not exit the program.
   */
  void jButtonOk_actionPerformed(ActionEvent e) {
    this.dispose();
  }
}
