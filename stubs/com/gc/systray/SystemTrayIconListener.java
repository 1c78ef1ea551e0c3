/*
 * Stand-in for the listener of the Windows tray library that AgentTray uses.
 */
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener {
	void mouseClickedLeftButton(Point point, SystemTrayIconManager manager);

	void mouseClickedRightButton(Point point, SystemTrayIconManager manager);

	void mouseLeftDoubleClicked(Point point, SystemTrayIconManager manager);

	void mouseRightDoubleClicked(Point point, SystemTrayIconManager manager);
}
