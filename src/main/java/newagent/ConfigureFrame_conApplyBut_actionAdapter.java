/*
 * Forwards clicks on the controller settings Apply button to
 * ConfigureFrame.conApplyBut_actionPerformed, using the frame given at construction.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigureFrame_conApplyBut_actionAdapter implements ActionListener {
  ConfigureFrame adaptee;
  ConfigureFrame_conApplyBut_actionAdapter(ConfigureFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.conApplyBut_actionPerformed(e);
  }
}
