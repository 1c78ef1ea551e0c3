/*
 * Exercises the Swing windows on a real display, after copyRunFolder prepares the working folder.
 * It covers the about window, dragging on the device map with its double-click reset, and the tray
 * menu. Helpers find showing frames by title, search component trees depth first, and send mouse
 * events on the event thread. The tray test starts this class's main in a separate JVM, which
 * builds Agent and AgentTray and clicks Information, Configure, Reset and Exit.
 */
package newagent;

import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

/** The windows, on a display, in a copy of the run folder (its images and example host). */
public class WindowsIT {

	@BeforeClass
	public static void runFolder() throws Exception {
		copyRunFolder();
	}

	static void mouse(Component c, int id, int x, int y, int clicks, int button) throws Exception {
		// Only button 3 gets its own down mask; any other button is sent with the button 1 mask.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		// invokeAndWait returns only after the listeners have run, so callers can check positions
		// right away.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, false, button)));
	}

	static Frame frame(String title) {
		// The first showing frame with exactly that title, or null; hidden or disposed frames with
		// the title are skipped.
		for (Frame f : Frame.getFrames())
			if (title.equals(f.getTitle()) && f.isShowing())
				return f;
		return null;
	}

	static Component find(Container in, Predicate<Component> match) {
		for (Component c : in.getComponents()) {
			// Depth first in component order: a matching component is returned before its children
			// are searched.
			Component found = match.test(c) ? c : c instanceof Container ? find((Container) c, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static JMenuItem item(String text) {
		// Every window is searched, so items in a separate popup window are found as well as those
		// inside frames.
		for (Window w : Window.getWindows()) {
			Component found = find(w, c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()));
			if (found != null)
				return (JMenuItem) found;
		}
		return null;
	}

	@Test
	public void aboutWindow() throws Exception {
		// The window shows itself from its constructor, and OK must dispose it.
		InforFrame about = new InforFrame();
		assertTrue(about.isShowing());
		assertEquals(64, ((ImageIcon) about.jLabel1.getIcon()).getIconWidth());
		assertEquals("INFORMATION", ((TitledBorder) about.jTextArea1.getBorder()).getTitle());
		about.jButtonOk.doClick();
		assertFalse(about.isDisplayable());
	}

	@Test
	public void deviceMapDragsAndResets() throws Exception {
		// main opens the map in a frame with an empty title, and the copied example host gives it
		// two devices.
		DeviceMapPanel.main(new String[0]);
		DeviceMapPanel map = (DeviceMapPanel) find(frame(""), c -> c instanceof DeviceMapPanel);
		assertEquals(2, map.devs.size());
		assertTrue(map.hostLab.isShowing());
		SCSIDevice device = (SCSIDevice) map.devs.get(1);
		assertTrue(device.isShowing());
		// The device must be wide enough to show its whole titled border.
		assertTrue(((TitledBorder) device.getBorder()).getMinimumSize(device).width <= device.getWidth());
		int x = device.getX();
		// Press at (5,5) and release at (205,5): the device must move by exactly the 200-pixel
		// drag.
		mouse(device, MouseEvent.MOUSE_PRESSED, 5, 5, 1, MouseEvent.BUTTON1);
		mouse(device, MouseEvent.MOUSE_RELEASED, 5 + 200, 5, 1, MouseEvent.BUTTON1);
		assertEquals(x + 200, device.getX());
		assertTrue(device.isShowing());
		RowPoint point = (RowPoint) map.rowPoints.get(0);
		int y = point.getY();
		mouse(point, MouseEvent.MOUSE_PRESSED, 2, 2, 1, MouseEvent.BUTTON1);
		mouse(point, MouseEvent.MOUSE_RELEASED, 2, 2 + 50, 1, MouseEvent.BUTTON1);
		assertEquals(y + 50, point.getY());
		// A double click on the row point must put both the device and the point back where they
		// started; the point is fetched again instead of reusing the old reference.
		mouse(point, MouseEvent.MOUSE_CLICKED, 2, 2, 2, MouseEvent.BUTTON1);
		assertEquals(x, device.getX());
		assertEquals(y, ((RowPoint) map.rowPoints.get(0)).getY());
		String host = new String(Files.readAllBytes(Paths.get("host.txt")));
		// An empty host file must still give the panel an image, and finally writes the old host
		// text back for later tests.
		writeHost("");
		try {
			assertNotNull(new DeviceMapPanel().bufImage);
		} finally {
			writeHost(host);
		}
	}

	/** The tray as Agent.main starts it on Windows, in a JVM of its own that the tray's Exit ends. */
	@Test
	public void trayMenu() throws Exception {
		// The tray runs in a child JVM with the same class and library paths, so Exit can end that
		// process and not the test runner; stop runs whether or not assertEnds passes.
		AgentProgramIT program = new AgentProgramIT();
		program.run("java", "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), WindowsIT.class.getName());
		try {
			program.assertEnds();
		} finally {
			program.stop();
		}
	}

	/** Clicks through the tray's menu; only an Exit that ends the process ends it. */
	public static void main(String[] args) throws Exception {
		Agent agent = new Agent();
		assertEquals(0, agent.init());
		new AgentTray(agent).init();
		// The tray stub shows its icon as a JLabel in a frame titled with the tooltip, and a right
		// click there opens the menu.
		JLabel icon = (JLabel) find(frame("RAID Agent Tool"), c -> c instanceof JLabel);
		mouse(icon, MouseEvent.MOUSE_CLICKED, 10, 10, 1, MouseEvent.BUTTON3);
		JMenuItem information = item("Information"), configure = item("Configure"), reset = item("Reset"),
				exit = item("Exit");
		SwingUtilities.invokeAndWait(information::doClick);
		assertNotNull(frame("About RAID Agent"));
		SwingUtilities.invokeAndWait(configure::doClick);
		ConfigureFrame config = (ConfigureFrame) frame("RAID Agent Configuration");
		// With the first tree row and the second tab selected, both auto-listen text fields must
		// be showing.
		SwingUtilities.invokeAndWait(() -> {
			config.treeList.setSelectionRow(0);
			config.jTabbedPane.setSelectedIndex(1);
		});
		assertTrue(config.autoLisIPTxt.isShowing() && config.autoLisPortTxt.isShowing());
		// Reset must close the About window, and the agent must then accept a login on PORT.
		SwingUtilities.invokeAndWait(reset::doClick);
		assertNull(frame("About RAID Agent"));
		try (AgentClient c = connect(PORT)) {
			assertEquals(350, status(c.login(1)));
		}
		SwingUtilities.invokeAndWait(exit::doClick);
	}
}
