/*
 * Builds a clickable device button from one SCSI INQUIRY reply plus its channel, target id and
 * LUN. The constructor parses the reply into type, vendor, product and a signature flag, then
 * picks the icon and type label. From those values it builds the tooltip, border and hit
 * rectangle. setDisplayPane must be called afterwards to supply the panel that receives moves, and
 * paintSelf moves the hit rectangle each time the device is drawn.
 */
package newagent;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import tool.Tool;

public class SCSIDevice extends JButton {
  public static final int DIRECT_ACCESS_DEVICE = 0x00;
  public static final int SEQUENTIAL_ACCESS_DEVICE = 0x01;
  public static final int PRINTER_DEVICE = 0x02;
  public static final int PROCESSOR_DEVICE = 0x03;
  public static final int WRITE_ONCE_DEVICE = 0x04;
  public static final int CD_DVD_DEVICE = 0x05;
  public static final int SCANNER_DEVICE = 0x06;
  public static final int OPTI_MEMORY_DEVICE = 0x07;
  public static final int MEDIUM_CHANGER_DEVICE = 0x08;
  public static final int COMMUNICATION_DEVICE = 0x09;
  public static final int STORAGE_CONTROLLER_DEVICE = 0x0c;
  public static final int ENCLOSURE_SERVICE_DEVICE = 0x0d;
  public static final int SIM_DIRECT_ACCESS_DEVICE = 0x0e;
  public static final int OPTI_CARD_DEVICE = 0x0f;
  public static final int OBJECT_STORAGE_DEVICE = 0x11;
  public static final int AUTOMATION_DEVICE = 0x12;
  public static final int LOGICAL_UNIT_DEVICE = 0x1e;
  public static final int UNKNOWN_DEVICE = 0x1f;
   /**
    * A four-byte signature that isIFTDevice compares against reply bytes 240 to 243.
    */
   public static final byte[] IFT_RECOGNIZE = {0x6A,0x1E,(byte)0xA0,0x18};
  int path = -1;
  int id = -1;
  int lun = -1;
  int type;
  boolean IFTDevice = false;
  
  String vendorID;
  String productID;
  String deviceTypeString;

  
  final byte[] querydata;

  public Rectangle rect;
  ImageIcon imageIcon;
  TitledBorder titledBorder1;
  DeviceMapPanel pane;
  int xoff = 0;
  int yoff = 0;

  /**
   * Order matters: jbInit reads the strings and icon set by parseData and setImage, and sizes rect
   * from the preferred size they give the button.
   */
  public  SCSIDevice(int path, int id, int lun, byte[] querydata) {
    this.path = path;
    this.id = id;
    this.lun = lun;
    this.querydata = querydata;
    parseData(querydata);
    setImage();
    try {
      jbInit();
    }
    catch (Exception ex) {
    }
  }

  public void parseData(byte[] querydata){
    // Only the low five bits of byte 0 are kept, so a first byte of 0x25 still gives type 5,
    // CD_DVD_DEVICE.
    type = querydata[0] & 0x1f;
    // len is the value read at offset 4 plus 4; isIFTDevice needs it to reach at least 243 before
    // it checks the signature.
    int len = Tool.getInt(querydata,4,1)+4;
    IFTDevice = isIFTDevice(querydata,len);
    // Vendor comes from bytes 8 to 15 and product from 16 to 31, as in the INQUIRY layout, with
    // padding spaces trimmed.
    vendorID = new String(Tool.getByte(querydata,8,8)).trim();     
    productID = new String(Tool.getByte(querydata,16,16)).trim();
    
  }

  public void setDisplayPane(DeviceMapPanel pane) {
    this.pane = pane;
  }
  
  public boolean isIFTDevice(byte[] querydata,int len){
    boolean isIFT = true;
    // A short reply such as len 100 returns false at once; otherwise all four signature bytes must
    // match.
    if(len<(243)) return false;
    for(int i=0;i<4&&len>=243;i++){
      if(IFT_RECOGNIZE[i]!=querydata[240+i]){
        isIFT=false;
        break;
      }
    }
    return isIFT;
  }

  public byte[] getQueryData(){
    return querydata;
  }
  
  private void setImage() {
    // Every branch loads the same icon and only the label differs; types without a branch, such as
    // SEQUENTIAL_ACCESS_DEVICE, are labelled UNKNOWN_DEVICE.
    if (type == this.STORAGE_CONTROLLER_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "STORAGE_CONTROLLER_DEVICE";
    } else if(type==this.CD_DVD_DEVICE){
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "CD/DVD_DEVICE";
    } else if(type==this.DIRECT_ACCESS_DEVICE) {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PHYSICAL_DISK";      
    } else if(type==this.PROCESSOR_DEVICE){
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "PROCESSOR_DEVICE";
    } else {
      imageIcon = new ImageIcon("ld.gif");
      deviceTypeString = "UNKNOWN_DEVICE";
    }
  }

  public boolean isPointInRange(int x, int y) {
    boolean isPointInRange = false;
    // Bounds are inclusive: with rect at (10, 20) sized 30 by 40, the far corner (40, 60) still
    // counts as inside.
    if (x - rect.x >= 0 && x - rect.x <= rect.width) {
      if (y - rect.y >= 0 && y - rect.y <= rect.height) {
        isPointInRange = true;
      }
    }
    return isPointInRange;
  }

  public void paintSelf(Graphics g, int x, int y) {
    // Centres the image horizontally on x with its top at y, and keeps that place in rect for
    // later hit tests.
    rect.x = x - rect.width / 2;
    rect.y = y;
    g.drawImage(imageIcon.getImage(), rect.x, rect.y, rect.width, rect.height, null);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("chl:").append(path).append(",").append("scsi id:").append(id).append(",").append("lun:").append(
        lun).append(",").append("type:").append(type).append("(").append(vendorID).append(")").append("[").append(this.IFTDevice).append("]");
    return buffer.toString();
  }

  private void jbInit() throws Exception {
    this.setToolTipText("<Html>Type: "+deviceTypeString+"<br>Vendor: "+vendorID+"<br>Product: "+productID+"</Html>");
    titledBorder1 = new TitledBorder(BorderFactory.createEmptyBorder(),"ID: "+id+", LUN: "+lun);
    this.setBorder(titledBorder1);
    this.setIcon(imageIcon);
    this.addMouseListener(new SCSIDevice_this_mouseAdapter(this));
    rect = new Rectangle(0, 0, this.getPreferredSize().width, this.getPreferredSize().height);
  }
  void this_mouseClicked(MouseEvent e) {
    if(e.getClickCount()==2)
      System.out.println(this.toString());
  }
  void this_mousePressed(MouseEvent e) {
    xoff = e.getX();
    yoff = e.getY();
  }
  void this_mouseReleased(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    // Event coordinates are relative to the button, so adding rect's corner tests whether the
    // release stayed within the button's size; only a release outside it goes to the panel as a
    // move.
    if (isPointInRange(x + rect.x, y + rect.y))
      return;
    else
      pane.moveDevice(this, x, y);
  }
}
