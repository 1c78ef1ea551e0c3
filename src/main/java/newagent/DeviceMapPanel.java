package newagent;

import QuadeFen.NRC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Draws the host icon with its SCSI devices laid out in one row per path. Connecting lines are
 * drawn into an off-screen image.
 */
public class DeviceMapPanel extends JPanel {
	
		final int leadLineLen = 30; // indicate the length of the lineLeadLine
		int width;
		int height;
		ArrayList devs = new ArrayList();
		ArrayList rowPoints = new ArrayList();
		BufferedImage bufImage;
		JLabel hostLab;
		public Rectangle rect;
		
		public DeviceMapPanel(){
		try{
			// Order matters: jbInit sets rect and initDevice fills devs, and initImage needs both.
			jbInit();
			initDevice();   // init device
			initImage();  // init image
		}catch (Exception e) {e.printStackTrace();}
	}
	void jbInit() throws Exception{
		hostLab = new JLabel(new ImageIcon("host.gif"));   // init the graphics represent the host
		hostLab.setToolTipText("Host, IP:xxx.xxx.xxx.xxx"); 
		addMouseListener(new DeviceMapPanel_this_mouseAdapter(this));
		setLayout(null);
		setBackground(Color.white);
		// rect is the host icon's bounds at the origin. Rows hang from its bottom center.
		rect = new Rectangle(0, 0, hostLab.getPreferredSize().width, 
								hostLab.getPreferredSize().height);	
	}
	
	/**
	 * Stays 0x0 until initImage grows width and height. Neither value ever shrinks.
	 */
	public Dimension getPreferredSize(){
		return new Dimension(width, height);
	}
	
	/*
	   initialize the connected devices on the host computer
	*/
	public void initDevice(){
		NRC nrc = new NRC();    // init the NRC class
		NRC.loadlibrary();   // init the NRC Lib
		nrc.NrcInitialize_rw();         // init NRC with Read/Write mode
		int devCount = nrc.NrcGetAllDeviceNo();  //get all of the devices no.
		// One slot per reported device, for NrcGetAllDeviceInfo to fill. Each device gets a
		// 256-byte inquiry buffer.
		int[] path = new int[devCount]; // Path array
		int[] id = new int[devCount]; // id array
		int[] lun = new int[devCount]; // lun array
		int[] type = new int[devCount]; // type array
		byte [][] iqd = new byte[devCount][256]; // InquiryData array
		nrc.NrcGetAllDeviceInfo(path,id,lun,type,iqd);
		
		for(int i=0;i<devCount;i++){
			if(type[i]<0 || type[i]>128) continue;   // skip devices with a type outside 0..128
			SCSIDevice scsiDev = new SCSIDevice(path[i],id[i],lun[i],iqd[i]);
			devs.add(scsiDev);
		}
	}
	
	/*
	   init the image of the host and devices on it. 
	*/
	public void initImage(){
		// Cleared so that resetView does not add duplicate rows.
		rowPoints.clear();
		place(hostLab, rect);
		int tX = rect.x + rect.width/2;   // mask the X coordinate of the current device
		int tY = rect.y + rect.height;  // mask the Y coordinate of the current device	 
		int tPath = -1;  // mask the Path ID of current device
		int tPathRow = -1;   // mask the path row of current device
		RowPoint rowP = null;
		
		for(Iterator i=devs.iterator(); i.hasNext();){	
			SCSIDevice s = (SCSIDevice) i.next();
			s.setDisplayPane(this);
			int path = s.path;
			int scsiId = s.id;			
			int lun = s.lun;
			
			// A new row starts whenever the path changes. Devices on one path must be adjacent in
			// devs, or that path gets several rows.
			if(tPath != path){  // occur when work with the next path
				tX = rect.x + rect.width/2;
				// The first row sits 30 below the host; later rows sit the device height plus 40
				// below the previous one. For example, with a 64x64 host, the first row point is
				// (32, 94), and the first device goes at x = 152 - 32 = 120, y = 124.
				if(tPath == -1) tY += leadLineLen;
				else tY += (s.rect.height + leadLineLen + 10);
				rowP = new RowPoint(tX, tY, this);
				rowPoints.add(rowP);
				place(rowP, pointBounds(rowP));
				tPath = path;
			}
			tX += 120; // horizontal distance between two devices
			
			// The device is offset by half the host width, not its own width.
			s.rect.x = tX - rect.width/2;
			s.rect.y = tY + leadLineLen;
			rowP.cols.add(s);
			place(s, s.rect);
			
			// Leaves a 250-pixel margin beyond the farthest device.
			if(width < (s.rect.x + 250)) width = s.rect.x+250;
			if(height < (s.rect.y + 250)) height = s.rect.y+250;
		}	
		drawLeadLine();
	}
	
	public void drawLeadLine(){
		// BufferedImage needs a positive width and height, which stay 0 while no device is laid out.
		bufImage = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics bufImageG = bufImage.createGraphics();
		bufImageG.setColor(Color.WHITE);
		bufImageG.fillRect(0,0,width, height);
		bufImageG.setColor(Color.BLACK);
		
		for(Iterator i=rowPoints.iterator(); i.hasNext();) {
			RowPoint rp = (RowPoint)i.next();
			// Draws a line from the host's bottom center to the row point, then a horizontal line
			// to each device's center and a vertical line down to its top.
			bufImageG.drawLine(rect.x+rect.width/2, rect.y + rect.height,
			rp.x, rp.y);
			for(Iterator j=rp.cols.iterator(); j.hasNext();){
				SCSIDevice s = (SCSIDevice)j.next();
				bufImageG.drawLine(rp.x, rp.y,
								   s.rect.x + s.rect.width/2, rp.y);
				bufImageG.drawLine(s.rect.x + s.rect.width/2, rp.y, 
									s.rect.x+s.rect.width/2, s.rect.y);
			}
		}
	}

	public void moveDevice(SCSIDevice dev,int x, int y){
		// On entry xoff and yoff hold the starting point. After this they hold the delta, which
		// shifts the rectangle.
		dev.xoff = x - dev.xoff;
		dev.yoff = y - dev.yoff;
		
		remove(dev);
		dev.rect.x += dev.xoff;
		dev.rect.y += dev.yoff;
		place(dev, dev.rect);
		drawLeadLine();
		revalidate();
		repaint();
	}
	public void moveRowPoint(RowPoint rowP,int x, int y){
		rowP.xoff = x - rowP.xoff;
		rowP.yoff = y - rowP.yoff;
		
		remove(rowP);
		rowP.x += rowP.xoff;
		rowP.y += rowP.yoff;
		place(rowP, pointBounds(rowP));
		drawLeadLine();
		revalidate();
		repaint();
	}

	// children are laid out by hand at the places computed here
	private void place(JComponent c, Rectangle r){
		add(c);
		c.setBounds(r);
	}

	private Rectangle pointBounds(RowPoint rowP){
		Dimension d = rowP.getPreferredSize();
		return new Rectangle(rowP.x - d.width/2, rowP.y - d.height/2, d.width, d.height);
	}

	public void resetView(){
		// Drops the child components and recomputes every position, so any dragged layout is lost.
		removeAll();
		initImage();
		repaint();
	}
	
	public void paintComponent(Graphics g){
		super.paintComponent(g);	
		// Drawn after super so the background is cleared first. Child components paint over the
		// lines.
		g.drawImage(bufImage, 0, 0, null);
	}
	
	public static void main(String[] args){
		JFrame j = new JFrame();
		DeviceMapPanel d = new DeviceMapPanel();
		j.getContentPane().add(d);
		j.pack();
		j.show();
	}
	void this_mouseReleased(MouseEvent e){
		
	}
	void this_mouseClicked(MouseEvent e){
		// Only double clicks are handled, by printing the point.
		if(e.getClickCount() == 2){
			int x=e.getX(), y=e.getY();
			System.out.println("("+x+","+y+")");
		}
	}
	
}
