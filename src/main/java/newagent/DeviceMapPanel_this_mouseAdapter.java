/*
 * Sends mouse release and click events to the device map panel's this_mouseReleased and
 * this_mouseClicked; other mouse events keep MouseAdapter's empty defaults.
 */
package newagent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DeviceMapPanel_this_mouseAdapter extends MouseAdapter {
  DeviceMapPanel adaptee;
  DeviceMapPanel_this_mouseAdapter(DeviceMapPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void mouseReleased(MouseEvent e) {
    adaptee.this_mouseReleased(e);
  }
  public void mouseClicked(MouseEvent e) {
    adaptee.this_mouseClicked(e);
  }
}
