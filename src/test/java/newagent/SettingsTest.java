/*
 * Drives one running agent through operations 97 to 105 over AgentClient. Settings calls give 370
 * until operation 104 accepts the agent password, and 345 marks a wrong one. Operation 105 sets a
 * new password, 98 to 101 set fields that 102 reads back, 103 saves a configuration and 97 resets
 * the agent. Tests run in name order so that test a's save and reset come before test b.
 */
package newagent;

import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tool.Tool;

/** Agent settings and reset; each test resets the agent it was given. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		startAgent();
	}

	/**
	 * Written as the discovery group, at offset 48 by config and at offset 44 for operation 100.
	 */
	static final byte[] GROUP = { (byte) 224, (byte) 224, (byte) 224, (byte) 224 };

	static byte[] password(String pw) {
		// The body holds the password length as one byte at offset 40 and the text from offset 41,
		// so it is 1 + pw.length() bytes long.
		return put(data(1 + pw.length(), 40, pw.length(), 1), 41, pw.getBytes());
	}

	/** SaveConfigInfor: SSL off, the agent port, the discovery group and port, the pull period. */
	static byte[] config(int port, int pullPeriod) {
		// Port and pull period go in as two-byte values at 42 and 66, the same offsets at which
		// operation 102 later reads them back.
		return put(data(28, 42, port, 2, 44, 4, 2, 64, AUTO_PORT, 2, 66, pullPeriod, 2), 48, GROUP);
	}

	@Test
	public void a_settingsNeedAgentAuthenticationAndAreSavedOnReset() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(4);
			assertEquals(370, status(c.call(103, config(PORT + 1, 2))));
			assertEquals(345, status(c.call(104, password("wrong"))));
			assertEquals(350, status(c.call(104, password("root"))));
			assertEquals(350, status(c.call(105, password("s3cret"))));
			assertEquals(350, status(c.call(98, data(4, 40, 1, 1))));
			assertEquals(350, status(c.call(99, data(4, 40, PORT + 2, 2))));
			assertEquals(350, status(c.call(100, put(data(24, 40, 4, 2, 60, AUTO_PORT + 1, 2), 44, GROUP))));
			assertEquals(350, status(c.call(101, data(8, 40, SN_A, 4, 44, 3, 2))));
			// Operation 102 returns what 98 to 101 just set, at offsets 40, 42, 64, 68 and 72.
			byte[] set = c.call(102, new byte[4]);
			assertEquals(1, set[40]);
			assertEquals(PORT + 2, Tool.getInt(set, 42, 2));
			assertEquals(AUTO_PORT + 1, Tool.getInt(set, 64, 2));
			assertEquals(SN_A, Tool.getInt(set, 68, 4));
			assertEquals(3, Tool.getInt(set, 72, 2));
			// Now that the password was accepted, 103 succeeds and replaces the PORT + 2 that 99
			// stored with PORT + 1.
			assertEquals(350, status(c.call(103, config(PORT + 1, 2))));
			byte[] saved = c.call(102, new byte[4]);
			assertEquals(PORT + 1, Tool.getInt(saved, 42, 2));
			assertEquals(2, Tool.getInt(saved, 66, 2));
			// Reset with value 2; afterwards the agent is reached on the saved PORT + 1.
			assertEquals(350, status(c.call(97, data(4, 40, 2, 2))));
		}
		try (AgentClient c = connect(PORT + 1)) {
			// The save also lands in cfg/agent_in.ini as the default port and the event pull time.
			String ini = new String(Files.readAllBytes(new File("cfg/agent_in.ini").toPath()));
			assertTrue(ini.contains("AGENT_DEFAULTPORT=" + (PORT + 1)));
			assertTrue(ini.contains("AGENT_DEFAULTEVTPULLTIME=2"));
			c.login(4);
			// The password that 105 set survives the reset, so root is refused.
			assertEquals(345, status(c.call(104, password("root"))));
			assertEquals(350, status(c.call(104, password("s3cret"))));
		}
	}

	@Test
	public void b_resetNotifiesGuiClientsAndTheAgentAnswersAgain() throws Exception {
		try (AgentClient gui = new AgentClient(); AgentClient admin = new AgentClient()) {
			gui.login(4);
			admin.login(1);
			// The client that logged in with 1 authenticates and resets, and the client that
			// logged in with 4 receives operation 113 carrying the reset value 2 at offset 40.
			admin.call(104, password(AgentProperty.getValue(AgentProperty.AGENT_PASSWD)));
			assertEquals(350, status(admin.call(97, data(4, 40, 2, 2))));
			assertEquals(2, Tool.getInt(gui.readOp(113), 40, 2));
		}
		try (AgentClient c = connect(PORT + 1)) {
			assertEquals(350, status(c.login(1)));
			assertEquals(2, Tool.getInt(c.call(10, new byte[4]), 48, 4));
			assertEquals(350, status(c.call(4, AgentTest.snapshot(2, 256))));
		}
	}
}
