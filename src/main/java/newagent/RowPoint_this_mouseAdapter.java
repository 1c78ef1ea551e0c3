/*
 * Forwards press, release and click events from a RowPoint to that point's own handlers, so the
 * button keeps the logic and this class only relays.
 */
package newagent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowPoint_this_mouseAdapter extends MouseAdapter {
  RowPoint adaptee;

  RowPoint_this_mouseAdapter(RowPoint adaptee) {
    this.adaptee = adaptee;
  }
  public void mousePressed(MouseEvent e) {
    adaptee.this_mousePressed(e);
  }
  public void mouseReleased(MouseEvent e) {
    adaptee.this_mouseReleased(e);
  }
  public void mouseClicked(MouseEvent e) {
    adaptee.this_mouseClicked(e);
  }
}
