/*
 * Forwards the OK button's action events to the owning InforFrame's handler, which disposes that
 * frame.
 */
package newagent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InforFrame_jButtonOk_actionAdapter implements ActionListener {
  InforFrame adaptee;
  InforFrame_jButtonOk_actionAdapter(InforFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jButtonOk_actionPerformed(e);
  }
}
