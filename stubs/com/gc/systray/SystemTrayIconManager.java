/*
 * Stand-in for the Windows tray library that AgentTray uses: the tray icon is a small window
 * titled with its tooltip that shows the icon image; a right click opens the menu given to
 * setRightClickView and every click reaches the listeners.
 */
package com.gc.systray;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class SystemTrayIconManager {
	private static final List<String> images = new ArrayList<String>();
	private final List<SystemTrayIconListener> listeners = new ArrayList<SystemTrayIconListener>();
	private final JFrame window;
	private JPopupMenu rightClickView;

	/** False when there is no display to show the icon on. */
	public static boolean initializeSystemDependent() {
		return !GraphicsEnvironment.isHeadless();
	}

	/** Returns the image id, or -1 when the file does not exist. */
	public static synchronized int loadImage(String file) {
		if (!new File(file).isFile())
			return -1;
		images.add(file);
		return images.size() - 1;
	}

	public SystemTrayIconManager(int image, String tooltip) {
		window = new JFrame(tooltip);
		final JLabel icon = new JLabel(new ImageIcon(images.get(image)));
		icon.setPreferredSize(new Dimension(48, 48));
		icon.setToolTipText(tooltip);
		icon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				boolean right = SwingUtilities.isRightMouseButton(e);
				boolean twice = e.getClickCount() == 2;
				if (right && !twice && rightClickView != null)
					rightClickView.show(icon, e.getX(), e.getY());
				for (SystemTrayIconListener l : listeners) {
					if (right && twice)
						l.mouseRightDoubleClicked(e.getLocationOnScreen(), SystemTrayIconManager.this);
					else if (right)
						l.mouseClickedRightButton(e.getLocationOnScreen(), SystemTrayIconManager.this);
					else if (twice)
						l.mouseLeftDoubleClicked(e.getLocationOnScreen(), SystemTrayIconManager.this);
					else
						l.mouseClickedLeftButton(e.getLocationOnScreen(), SystemTrayIconManager.this);
				}
			}
		});
		window.getContentPane().add(icon);
		window.pack();
	}

	public void addSystemTrayIconListener(SystemTrayIconListener listener) {
		listeners.add(listener);
	}

	public void setRightClickView(JPopupMenu menu) {
		rightClickView = menu;
	}

	public void setVisible(boolean visible) {
		window.setVisible(visible);
	}
}
