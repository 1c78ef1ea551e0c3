/*
 * Exercises the management protocol against one agent that startAgent runs in this JVM before all
 * tests, with a host file describing two controllers, one event, a volume and an HBA. All tests
 * share that agent, and each one that locks a controller unlocks it with opcode 55 before ending.
 * Requests are framed by AgentClient. Replies are checked by their status at 16 and by fields at
 * fixed offsets, with reply data starting at 40.
 */
package newagent;

import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

/** The protocol jobs, through one agent started as Agent.main starts it, on the stand-in host. */
public class AgentTest {

	@BeforeClass
	public static void start() throws Exception {
		startAgent();
	}

	@Test
	public void sessionRules() throws Exception {
		try (AgentClient c = new AgentClient()) {
			// Before login, opcode 60 gets 353.
			assertEquals(353, status(c.call(60, new byte[4])));
			// A whole frame followed by the first byte of a copy: the agent answers the whole
			// frame, keeps the lone byte, and completes that frame from the rest sent 300 ms
			// later.
			byte[] whole = frame(60, 64, new byte[4]);
			byte[] andFirstByte = Arrays.copyOf(whole, whole.length + 1);
			andFirstByte[whole.length] = whole[0];
			c.send(andFirstByte);
			assertEquals(353, status(c.read()));
			Thread.sleep(300);
			c.send(Arrays.copyOfRange(whole, 1, whole.length));
			assertEquals(353, status(c.read()));
			byte[] bad = frame(60, 64, new byte[4]);
			// Flipping one bit of the CRC gets 351.
			bad[bad.length - 1] ^= 1;
			c.send(bad);
			assertEquals(351, status(c.read()));
			// A login asking for version 4.1 gets 347; version 4.0 gets 350.
			assertEquals(347, status(c.login(1, 4, 1)));
			assertEquals(350, status(c.login(1)));
			byte[] split = frame(60, 64, new byte[8]);
			// Frames cut inside the 24-byte head (at 20) and inside the data (at 42), with a pause
			// between the parts, are still reassembled.
			for (int cut : new int[] { 20, 42 }) {
				c.send(Arrays.copyOf(split, cut));
				Thread.sleep(300);
				c.send(Arrays.copyOfRange(split, cut, split.length));
				assertEquals(350, status(c.readOp(60)));
			}
			// Opcode 53 is sent without reading its reply; readOp sets aside anything that comes
			// back for it.
			c.send(frame(53, 0, new byte[4]));
			byte[] query = c.call(60, new byte[4]);
			assertEquals(350, status(query));
			assertEquals(60, opcode(query));
			// Opcode 3000 gets 350 and 4444 gets 348. After opcode 51, requests get 353 again, as
			// before login.
			assertEquals(350, status(c.call(3000, new byte[4])));
			assertEquals(348, status(c.call(4444, new byte[4])));
			assertEquals(350, status(c.call(51, new byte[4])));
			assertEquals(353, status(c.call(60, new byte[4])));
		}
	}

	@Test
	public void controllerList() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			Set<Integer> sns = listed(c);
			assertTrue(sns.contains(SN_A) && sns.contains(SN_B));
			// Opcode 10 reports, at offset 48, the same number of controllers that GetAllComm
			// lists.
			assertEquals(sns.size(), Tool.getInt(c.call(10, new byte[4]), 48, 4));
			byte[] config = c.call(102, new byte[4]);
			// Opcode 102's reply carries the management port at 42 and a 1 at 66.
			assertEquals(PORT, Tool.getInt(config, 42, 2));
			assertEquals(1, Tool.getInt(config, 66, 2));
		}
	}

	/** The serial numbers GetAllComm lists, from its 64-byte records. */
	static Set<Integer> listed(AgentClient c) throws Exception {
		byte[] all = c.call(5, new byte[4]);
		Set<Integer> sns = new HashSet<Integer>();
		// Records start at 40 and stop before the 4-byte CRC; each serial is the 4 bytes at record
		// offset 4.
		for (int ofs = 40; ofs + 64 <= all.length - 4; ofs += 64)
			sns.add(Tool.getInt(all, ofs + 4, 4));
		return sns;
	}

	@Test
	public void lockRules() throws Exception {
		// Two clients contend for controller locks: lock 54, force-lock 58, unlock 55 and opcode
		// 75. A third client joins over IPv6. Refusals report the holder's address.
		try (AgentClient a = new AgentClient(); AgentClient b = new AgentClient()) {
			a.login(4);
			b.login(4);
			// Opcode 75 from b on unlocked controller A gets 346.
			assertEquals(346, status(b.call(75, data(4, 40, SN_A, 4))));
			// A lock with the password guest is granted, yet a pass-through under it gets 360.
			assertEquals(350, status(b.withPassword(54, SN_B, "guest")));
			assertEquals(360, status(b.call(3, passThrough(SN_B, 0x12, 24))));
			b.call(55, data(4, 40, SN_B, 4));
			try (AgentClient v6 = new AgentClient(new Socket("::1", PORT))) {
				v6.login(4);
				assertEquals(350, status(v6.withPassword(54, SN_B, "secret")));
				// While v6 holds B, b's refusal gives the address length 16 at 44 and a loopback
				// IPv6 address from 48.
				byte[] held6 = b.withPassword(54, SN_B, "secret");
				assertEquals(16, Tool.getInt(held6, 44, 2));
				assertTrue(InetAddress.getByAddress(Arrays.copyOfRange(held6, 48, 64)).isLoopbackAddress());
				v6.call(55, data(4, 40, SN_B, 4));
			}
			// A wrong password gets 345.
			assertEquals(345, status(b.withPassword(54, SN_A, "wrong")));
			assertEquals(350, status(a.withPassword(54, SN_A, "secret")));
			// b is refused with 344 and the holder's IPv4 address at 48, and b's unlock of a's
			// lock gets 361.
			byte[] held = b.withPassword(54, SN_A, "secret");
			assertEquals(344, status(held));
			assertEquals("127.0.0.1", Tool.getIPString(held, 48));
			assertEquals(361, status(b.call(55, data(4, 40, SN_A, 4))));
			// Force-lock with the right password takes the lock and sends the former holder an
			// opcode 59 message naming the serial.
			assertEquals(350, status(b.withPassword(58, SN_A, "secret")));
			assertEquals(SN_A, Tool.getInt(a.readOp(59), 40, 4));
			assertEquals(350, status(b.call(55, data(4, 40, SN_A, 4))));
			// A second unlock of the now-free controller gets 360.
			assertEquals(360, status(b.call(55, data(4, 40, SN_A, 4))));
			assertEquals(350, status(a.call(75, data(4, 40, SN_A, 4))));
			assertEquals(350, status(a.call(55, data(4, 40, SN_A, 4))));
			a.withPassword(54, SN_A, "secret");
			a.withPassword(54, SN_B, "secret");
			// Closing a while it holds both locks must free them; b retries for up to 40 × 250 ms
			// = 10 s until the lock is granted.
			a.close();
			int got = 0;
			for (int i = 0; i < 40 && (got = status(b.withPassword(54, SN_A, "secret"))) != 350; i++)
				Thread.sleep(250);
			assertEquals(350, got);
			assertEquals(350, status(b.withPassword(54, SN_B, "secret")));
			b.call(55, data(4, 40, SN_A, 4));
			b.call(55, data(4, 40, SN_B, 4));
		}
	}

	@Test
	public void authenticate() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(4);
			// Opcode 72 checks the controller password: a wrong one gets 345, the right one 350.
			assertEquals(345, status(c.withPassword(72, SN_B, "nope")));
			assertEquals(350, status(c.withPassword(72, SN_B, "secret")));
		}
	}

	/** A pass-through command: the controller's serial at 40, the command from 48. */
	static byte[] passThrough(int sn, int code, int len) {
		// The code goes to 50 and the byte 0x5A to 54; replies echo them 8 bytes earlier, at 42
		// and 46.
		return data(len, 40, sn, 4, 50, code, 2, 54, 0x5A, 1);
	}

	@Test
	public void passThroughToController() throws Exception {
		try (AgentClient gui = new AgentClient(); AgentClient c = new AgentClient()) {
			gui.login(4);
			// gui sends opcode 8 for B first; after c's pass-through, gui receives opcode 114 with
			// B's serial at 40 and 1 at 44.
			assertEquals(350, status(gui.call(8, data(4, 40, SN_B, 4))));
			c.login(1);
			assertEquals(360, status(c.call(3, passThrough(SN_B, 0x12, 24))));
			// An unknown serial such as 777 gets 349.
			assertEquals(349, status(c.call(4, passThrough(777, 0x12, 24))));
			assertEquals(350, status(c.withPassword(54, SN_B, "secret")));
			byte[] answer = c.call(3, passThrough(SN_B, 0x12, 24));
			assertEquals(350, status(answer));
			assertEquals(0x12, Tool.getInt(answer, 42, 2));
			assertEquals(0x5A, answer[46]);
			byte[] note = gui.readOp(114);
			assertEquals(SN_B, Tool.getInt(note, 40, 4));
			assertEquals(1, note[44]);
			c.call(55, data(4, 40, SN_B, 4));
		}
	}

	@Test
	public void events() throws Exception {
		try (AgentClient c = new AgentClient(); AgentClient npc = new AgentClient()) {
			c.login(4);
			assertEquals(350, status(c.call(8, data(4, 40, SN_A, 4))));
			// a summer time, an odd number of seconds above 2^24 after the controller's first event
			long summer = 1765000000L + (1 << 24) + 1000001;
			TimeZone zone = TimeZone.getDefault();
			// Berlin is the default zone only while the event arrives; the later asserts show that
			// the record holds the UTC hour and second.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			byte[] note;
			try {
				writeHost(HOST + "event 1122867 1 " + summer + " Array expanded\n");
				// The new host line makes the agent log the event and send opcode 52 with the
				// serial at 40 and the count 2 at 44.
				note = c.readOp(52);
			} finally {
				TimeZone.setDefault(zone);
			}
			assertEquals(SN_A, Tool.getInt(note, 40, 4));
			assertEquals(2, Tool.getInt(note, 44, 4));
			assertEquals(2 * 160, new File("log/" + SN_A + ".log").length());

			// Opcode 71 reports 2 at 44. Opcode 9 with index 1 at 44 returns that one event, with
			// its text at record offset 36.
			byte[] idx = c.call(71, data(4, 40, SN_A, 4));
			assertEquals(2, Tool.getInt(idx, 44, 4));
			byte[] got = c.call(9, data(8, 40, SN_A, 4, 44, 1, 4));
			assertEquals(1, Tool.getInt(got, 44, 4));
			assertEquals(152, got.length - 52);
			assertEquals("Array expanded", new String(got, 48 + 24 + 12, 14));
			ZonedDateTime at = Instant.ofEpochSecond(summer).atZone(ZoneOffset.UTC);
			// The hour at record offset 20 and the second at 22 match UTC, not Berlin time.
			assertEquals(at.getHour(), got[48 + 20]);
			assertEquals(at.getSecond(), got[48 + 22]);

			// A client logged in as version 3.0 gets 60-byte events: opcode 62 with 5 at 44 gets
			// 357, and with 2 it gets 350.
			npc.login(3, 3, 0);
			assertEquals(357, status(npc.call(62, data(8, 40, SN_A, 4, 44, 5, 4))));
			assertEquals(350, status(npc.call(62, data(8, 40, SN_A, 4, 44, 2, 4))));
			assertEquals(2 * 60, npc.call(9, data(8, 40, SN_A, 4)).length - 52);

			// Opcode 73 gets 346 until the client authenticates with 72. Then the value 2 gets
			// 357, and 1 succeeds, leaving one event.
			assertEquals(346, status(c.call(73, data(8, 40, SN_A, 4, 44, 1, 4))));
			c.withPassword(72, SN_A, "secret");
			assertEquals(357, status(c.call(73, data(8, 40, SN_A, 4, 44, 2, 4))));
			assertEquals(350, status(c.call(73, data(8, 40, SN_A, 4, 44, 1, 4))));
			byte[] left = c.call(9, data(8, 40, SN_A, 4));
			assertEquals(1, Tool.getInt(left, 44, 4));
			assertEquals(152, left.length - 52);
			assertEquals(350, status(c.call(11, data(4, 40, SN_A, 4))));
			assertEquals(SN_A, Tool.getInt(c.call(63, new byte[4]), 40, 4));
			assertEquals(350, status(c.call(64, new byte[4])));
		}
	}

	@Test
	public void filesUnderDat() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(4);
			// Opcode 56 gets 346 before the client authenticates.
			assertEquals(346, status(c.call(56, data(20))));
			c.withPassword(72, SN_A, "secret");
			byte[] name = "cfg/a.bin".getBytes();
			byte[] body = "hello".getBytes();
			// Write request: name length at 40 (2 bytes), body length at 48 (4 bytes), name from
			// 58, and the body right after the name.
			byte[] write = put(put(data(18 + name.length + body.length, 40, name.length, 2, 48, body.length, 4),
					58, name), 58 + name.length, body);
			assertEquals(350, status(c.call(302, write)));
			// Read request: name length at 40, reply capacity 64 at 48, name from 52. The reply
			// gives the length at 44 and the bytes from 52.
			byte[] read = c.call(301, put(data(12 + name.length, 40, name.length, 2, 48, 64, 4), 52, name));
			assertEquals(5, Tool.getInt(read, 44, 4));
			assertEquals("hello", new String(read, 52, 5));
			// Opcode 56 takes the name from 40 and the capacity 64 at 56, and returns the same
			// bytes at 52.
			assertEquals("hello", new String(c.call(56, put(data(20, 56, 64, 4), 40, name)), 52, 5));
			// Listing cfg gives the count at 46 and the first name at 54.
			byte[] list = c.call(2009, put(data(8 + 3, 44, 3, 4), 48, "cfg".getBytes()));
			assertEquals(1, Tool.getInt(list, 46, 2));
			assertEquals("a.bin", new String(list, 54, 5));
			byte[] out = "../x.bin".getBytes();
			// Names that climb out of the directory get 358 and create no file.
			assertEquals(358, status(c.call(302, put(data(18 + out.length, 40, out.length, 2), 58, out))));
			assertFalse(new File("x.bin").exists());
			assertEquals(358, status(c.call(2009, put(data(8 + 3, 44, 3, 4), 48, "../".getBytes()))));
		}
	}

	@Test
	public void hostDevices() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			byte[] list = c.call(129, new byte[4]);
			// Opcode 129 lists at least two devices, with the count at 40.
			assertTrue(Tool.getInt(list, 40, 2) >= 2);
			// Three one-byte selectors go at 40 to 42. Selector 0, 1, 0 answers with 0x0c at 40
			// and the name CtlB at 48, while 9, 9 gets 357.
			byte[] info = c.call(130, data(4, 40, 0, 1, 41, 1, 1, 42, 0, 1));
			assertEquals(0x0c, info[40]);
			assertEquals("CtlB", new String(info, 48, 8).trim());
			assertEquals(357, status(c.call(130, data(4, 40, 9, 1, 41, 9, 1))));
			byte[] host = c.call(131, new byte[4]);
			// Opcode 131 returns the local host name, with its length at 40 and the text from 42.
			assertEquals(InetAddress.getLocalHost().getHostName(), new String(host, 42, Tool.getInt(host, 40, 2)));
			new File("dirview/view").mkdirs();
			new File("dirview/v\u00fcew").mkdirs();
			String path = new File("dirview").getAbsolutePath();
			// Opcode 118 lists the subdirectories of an absolute path: a count at 40, then entries
			// from 44, each a 2-byte length and a UTF-8 name, so the umlaut must survive.
			byte[] view = c.call(118, put(data(4 + path.length(), 40, path.length(), 2, 42, 1, 1), 44, path.getBytes()));
			Set<String> names = new HashSet<String>();
			for (int i = 0, ofs = 44; i < Tool.getInt(view, 40, 4); i++, ofs += 2 + Tool.getInt(view, ofs, 2))
				names.add(new String(view, ofs + 2, Tool.getInt(view, ofs, 2), StandardCharsets.UTF_8));
			assertEquals(new HashSet<String>(Arrays.asList("view", "v\u00fcew")), names);
		}
	}

	@Test
	public void busScanTakesInNewController() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// The third controller is counted after opcode 77; the count is polled for up to 10 s.
			writeHost(HOST + "controller 5592405 secret CtlC ModelC\n");
			assertEquals(350, status(c.call(77, new byte[4])));
			int count = 0;
			for (int i = 0; i < 40 && count < 3; i++) {
				Thread.sleep(250);
				count = Tool.getInt(c.call(10, new byte[4]), 48, 4);
			}
			assertEquals(3, count);
			// After three more scans, the new controller's event is logged exactly once, as one
			// 160-byte record.
			for (int i = 0; i < 3; i++)
				c.call(77, new byte[4]);
			writeHost(HOST + "controller 5592405 secret CtlC ModelC\nevent 5592405 1 1765000000 Scan over\n");
			File log = new File("log/5592405.log");
			for (int i = 0; i < 60 && log.length() < 160; i++)
				Thread.sleep(250);
			assertEquals(160, log.length());
		}
	}

	@Test
	public void failedControllerIsClosedAndReopenedByTheScan() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(4);
			// Serial 0xFFFFFFFF asks for all controllers, and at least two 24-byte entries follow
			// the 44 bytes of frame.
			byte[] all = c.call(8, data(4, 40, 0xFFFFFFFFL, 4));
			assertTrue(all.length - 44 >= 2 * 24);
			// Commenting out B's line makes the agent send opcode 362 with B's serial and drop B
			// from the list.
			writeHost(HOST.replace("controller 3355443", "#"));
			assertEquals(SN_B, Tool.getInt(c.readOp(362), 40, 4));
			assertFalse(listed(c).contains(SN_B));
			ClientHandler waiting = null;
			try (AgentClient d = new AgentClient()) {
				d.login(1);
				// A pass-through to the removed B is sent, and its handler thread is found by the
				// client's local port. Once the client closes, that handler must end within 20 s.
				d.send(frame(4, 4096, passThrough(SN_B, 0x12, 24)));
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof ClientHandler && ((ClientHandler) t).so.getPort() == d.so.getLocalPort())
						waiting = (ClientHandler) t;
				Thread.sleep(500);
			}
			waiting.join(20000);
			assertFalse(waiting.isAlive());
			// Restoring the host file brings B back, announced by an opcode 350 message with its
			// serial; other 350 messages are skipped.
			writeHost(HOST);
			while (Tool.getInt(c.readOp(350), 40, 4) != SN_B)
				;
			assertEquals(350, status(c.withPassword(72, SN_B, "secret")));
		}
	}

	@Test
	public void pausedNrcComesBackAfterStart() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// After opcode 145 and then 134 with 600 at 40, no controllers are counted. After 135
			// they come back, polled for up to 160 × 250 ms = 40 s.
			assertEquals(350, status(c.call(145, data(4, 40, 1, 4))));
			assertEquals(350, status(c.call(134, data(4, 40, 600, 2))));
			assertEquals(0, Tool.getInt(c.call(10, new byte[4]), 48, 4));
			assertEquals(350, status(c.call(135, new byte[4])));
			int count = 0;
			for (int i = 0; i < 160 && count < 2; i++) {
				Thread.sleep(250);
				count = Tool.getInt(c.call(10, new byte[4]), 48, 4);
			}
			assertTrue(count >= 2);
		}
	}

	@Test
	public void agentDataPassThrough() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// Opcodes 2010, 2007 and 9 echo the value given at 44, and opcode 78 is answered under
			// opcode 8.
			byte[] link = c.call(2010, data(8, 40, SN_A, 4, 44, 0x77, 4));
			assertEquals(350, status(link));
			assertEquals(0x77, Tool.getInt(link, 44, 4));
			byte[] sync = c.call(2007, data(8, 40, SN_A, 4, 44, 0x66, 4));
			assertEquals(350, status(sync));
			assertEquals(0x66, Tool.getInt(sync, 44, 4));
			c.send(frame(78, 8, data(8, 40, SN_A, 4)));
			assertEquals(350, status(c.readOp(8)));
			byte[] events = c.call(9, data(8, 40, SN_A, 4, 44, 0x55, 4));
			assertEquals(350, status(events));
			assertEquals(0x55, Tool.getInt(events, 44, 4));
		}
	}

	@Test
	public void proxyKeyAuthentication() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(8);
			// The key is the loopback address as a number, cubed modulo the given modulus and sent
			// low byte first in 8 bytes. Flipping one bit of its top byte gets 345.
			BigInteger ip = BigInteger.valueOf(Tool.getLong(new byte[] { 127, 0, 0, 1 }, 0, 4));
			BigInteger key = ip.modPow(BigInteger.valueOf(3), new BigInteger("2688956122754429419"));
			byte[] be = key.toByteArray(), le = new byte[8];
			for (int i = 0; i < be.length && i < 8; i++)
				le[i] = be[be.length - 1 - i];
			le[7] ^= 0x10;
			assertEquals(345, status(c.call(117, put(data(12, 40, 8, 1), 44, le))));
			le[7] ^= 0x10;
			assertEquals(350, status(c.call(117, put(data(12, 40, 8, 1), 44, le))));
		}
	}

	/** The snapshot helper's header (0xFDFA0000, length, command) carried by a pass-through. */
	static byte[] snapshot(int command, int len) {
		// The serial field at 40 stays 0 here.
		return data(8 + len, 48, 0xFDFA0000L, 4, 54, command, 2);
	}

	@Test
	public void snapshotVolumes() throws Exception {
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// Command 2 lists one volume (count at 52), with the host file's 3 at 56 and
			// 0x1122334455667788 at 80. An unknown command 0x77 answers with 0xFFF4 at 48.
			byte[] vols = c.call(4, snapshot(2, 256));
			assertEquals(1, Tool.getInt(vols, 40 + 12, 2));
			assertEquals(3, Tool.getInt(vols, 40 + 16, 4));
			assertEquals(0x1122334455667788L, Tool.getLong(vols, 40 + 40, 8));
			assertEquals(0xFFF4, Tool.getInt(c.call(4, snapshot(0x77, 16)), 40 + 8, 2));
			// On this host, opcode 133 gets 371.
			assertEquals(371, status(c.call(133, new byte[4])));
		}
	}

	@Test
	public void tlsPort() throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		// The trust manager accepts any certificate chain, so the handshake does not depend on
		// which certificate the agent presents.
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		try (AgentClient c = new AgentClient(tls.getSocketFactory().createSocket("127.0.0.1", SSL_PORT))) {
			assertEquals(350, status(c.login(1)));
		}
	}

	@Test
	public void autoDiscovery() throws Exception {
		// The 8-byte request starts with the frame marker 0xFA 0xAE, and answers arrive on
		// UDP_SEND.
		byte[] request = { (byte) 0xFA, (byte) 0xAE, 0, 0, 1, 2, 3, 4 };
		try (DatagramSocket answers = new DatagramSocket(UDP_SEND); DatagramSocket ask = new DatagramSocket()) {
			answers.setSoTimeout(10000);
			ask.send(new DatagramPacket(request, 8, InetAddress.getLoopbackAddress(), UDP_LISTEN));
			assertEquals(SN_A, discovered(answers));
		}
		// The same request sent to the multicast group over the loopback interface also brings a
		// controller answer.
		InetAddress group = InetAddress.getByName("224.224.224.224");
		try (MulticastSocket ms = new MulticastSocket(AUTO_PORT)) {
			ms.setSoTimeout(10000);
			ms.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
			ms.joinGroup(group);
			ms.send(new DatagramPacket(request, 8, group, AUTO_PORT));
			assertEquals(SN_A, discovered(ms));
			String hostname = Agent.hostname;
			// With a host name over 50 characters, the 4-byte request makes the agent connect to
			// port 58630 and send text that must hold the full name, the HBA and the port.
			Agent.hostname = hostname + ".a-host-name-of-more-than-fifty-characters.example";
			try (ServerSocket records = new ServerSocket(58630, 1, InetAddress.getLoopbackAddress())) {
				records.setSoTimeout(10000);
				ms.send(new DatagramPacket(new byte[] { (byte) 0xFA, (byte) 0xAE, 1, 0 }, 4, group, AUTO_PORT));
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				try (Socket agent = records.accept()) {
					agent.setSoTimeout(1000);
					byte[] b = new byte[1024];
					// Reading stops at end of stream or after a 1 s pause.
					for (int n; (n = read(agent, b)) > 0;)
						got.write(b, 0, n);
				}
				String text = got.toString("ISO-8859-1");
				assertTrue(text, text.contains(Agent.hostname) && text.contains("HBA0001") && text.contains("fc0p0"));
			} finally {
				Agent.hostname = hostname;
			}
		}
	}

	/** What the agent sent until it paused for a second. */
	static int read(Socket s, byte[] b) throws IOException {
		try {
			return s.getInputStream().read(b);
		} catch (SocketTimeoutException pause) {
			return -1;
		}
	}

	/** The first controller answer: serial at 12, then the name and the model, each after its length. */
	static int discovered(DatagramSocket s) throws Exception {
		byte[] b = new byte[512];
		DatagramPacket p = new DatagramPacket(b, b.length);
		// Packets of 8 bytes, the request's length, are skipped, since the multicast socket also
		// receives its own request.
		do
			s.receive(p);
		while (p.getLength() == 8);
		// The name's length 4 is at 20 and the name at 21 to 24; the model's length is at 25 and
		// the model starts at 26.
		assertEquals(4, b[20]);
		assertEquals("CtlA", new String(b, 21, 4));
		assertEquals("ModelA", new String(b, 26, b[25]));
		return Tool.getInt(b, 12, 4);
	}
}
