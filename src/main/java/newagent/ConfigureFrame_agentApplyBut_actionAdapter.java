/*
 * Forwards clicks on the agent settings Apply button to
 * ConfigureFrame.agentApplyBut_actionPerformed, using the frame given at construction.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigureFrame_agentApplyBut_actionAdapter implements ActionListener {
  ConfigureFrame adaptee;
  ConfigureFrame_agentApplyBut_actionAdapter(ConfigureFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.agentApplyBut_actionPerformed(e);
  }
}
