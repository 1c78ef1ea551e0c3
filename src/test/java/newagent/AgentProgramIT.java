/*
 * Starts the packaged jar, or the AgentService class, as a separate process from a copy of the run
 * folder, then drives it over the management port. Covered are controller discovery and event
 * logging, recovery from a corrupted event record, VDS jobs under a win2003 os.name, shutdown
 * through a settings call, and shutdown through the kill file. A reader thread gathers the process
 * output, which the tests poll for expected lines. After each test the whole process tree is
 * killed.
 */
package newagent;

import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** The programs as their users start them, from a copy of the run folder with its example host. */
public class AgentProgramIT {
	Process process;
	final StringBuffer output = new StringBuffer();

	@Before
	public void runFolder() throws Exception {
		copyRunFolder();
	}

	@After
	public void stop() throws Exception {
		// Descendants are killed and awaited before the parent, so no child process outlives the
		// test and keeps holding its ports.
		process.descendants().forEach(p -> p.destroyForcibly());
		process.descendants().forEach(p -> p.onExit().join());
		process.destroyForcibly().waitFor();
	}

	void run(String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The working directory goes on the native library path and on PATH, so the copied native
		// libraries and programs are found there.
		builder.environment().put("LD_LIBRARY_PATH", ".");
		builder.environment().put("PATH", new File("").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		process = builder.start();
		// Output is drained on its own thread so the child never blocks on a full pipe;
		// StringBuffer makes each append visible to awaitOutput.
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					output.append(line).append('\n');
			} catch (IOException e) {
			}
		}).start();
	}

	void awaitOutput(String text) throws InterruptedException {
		// Polls for up to 120 × 250 ms = 30 s, then asserts with the whole output as the failure
		// message.
		for (int i = 0; i < 120 && !output.toString().contains(text); i++)
			Thread.sleep(250);
		assertTrue(output.toString(), output.toString().contains(text));
	}

	@Test
	public void agentFindsControllersAndLogsTheirEvents() throws Exception {
		run("java", "-jar", "NewAgent.jar");
		awaitOutput("RAID Agent Log: (SN:333333) Drive channel 0 ID 1 failure (Primary)");
		try (AgentClient c = connect(PORT)) {
			byte[] all = c.call(5, new byte[4]);
			assertEquals(SN_A, Tool.getInt(all, 44, 4));
			assertEquals(SN_B, Tool.getInt(all, 108, 4));
			byte[] events = c.call(9, data(8, 40, SN_A, 4));
			// The reply's events start at 48 and the CRC takes the last 4 bytes, so 52 bytes are
			// overhead and 2 * 152 means both events came back.
			assertEquals(2 * 152, events.length - 52);
			assertEquals("Controller initialization complete", new String(events, 48 + 36, 34));
		}
		File log = new File("log/" + SN_A + ".log");
		// On disk each event takes 160 bytes, 8 more than in the reply.
		assertEquals(2 * 160, log.length());

		stop();
		// Overwriting byte 40 of the first 160-byte record corrupts it. The restarted agent drops
		// that record, leaving one event in the reply and 160 bytes in the file.
		try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
			f.seek(40);
			f.write('#');
		}
		run("java", "-jar", "NewAgent.jar");
		try (AgentClient c = connect(PORT)) {
			byte[] events = c.call(9, data(8, 40, SN_A, 4));
			assertEquals(152, events.length - 52);
			assertEquals("Logical drive 0 rebuild started", new String(events, 48 + 36, 31));
		}
		assertEquals(160, log.length());
	}

	@Test
	public void vdsOnWindows2003() throws Exception {
		run("java", "-Dos.name=win2003", "-Djava.awt.headless=true", "-jar", "NewAgent.jar");
		try (AgentClient vds = connect(PORT)) {
			vds.login(7);
			// Under this os.name, opcode 133 gets 350, where the in-process agent of AgentTest
			// answers it with 371.
			assertEquals(350, status(vds.call(133, new byte[4])));
			assertEquals(350, status(vds.call(8, new byte[4])));
			byte[] answer = vds.call(4, data(24, 40, 0, 4, 50, 0x91, 2, 54, 0x5A, 1));
			assertEquals(0x91, Tool.getInt(answer, 42, 2));
			// The pass-through also makes the agent send an opcode 52 message with 1 at 44, and
			// the event it logs carries the command code 0x91 at record offset 26.
			assertEquals(1, Tool.getInt(vds.readOp(52), 44, 4));
			byte[] event = vds.call(9, data(8));
			assertEquals(152, event.length - 52);
			assertEquals(0x91, Tool.getInt(event, 48 + 24 + 2, 2));
		}
		assertEquals(160, new File("vds/evt.log").length());
	}

	void assertEnds() throws InterruptedException {
		boolean ended = process.waitFor(10, TimeUnit.SECONDS);
		assertTrue(output.toString(), ended);
		assertEquals(0, process.exitValue());
	}

	@Test
	public void agentServiceEchoesTheAgentAndEndsWithItsShutDown() throws Exception {
		run("java", "-cp", "NewAgent.jar", "newagent.AgentService");
		awaitOutput("RAID Agent Log: (SN:333333) Drive channel 0 ID 1 failure (Primary)");
		try (AgentClient c = connect(PORT)) {
			// Opcode 104 with the root password comes first. Opcode 97 is then accepted, and the
			// service process must exit with code 0 within 10 s.
			c.call(104, SettingsTest.password("root"));
			assertEquals(350, status(c.call(97, data(4, 40, 1, 2))));
		}
		assertEnds();
	}

	@Test
	public void killFileEndsTheAgent() throws Exception {
		run("java", "-jar", "NewAgent.jar");
		try (AgentClient c = connect(PORT)) {
			c.login(4);
			// Writing this line to the file .1 makes the agent send logged-in clients opcode 113
			// with 1 at offset 40, exit, and delete the file.
			Files.write(new File(".1").toPath(), "kill yourself\n".getBytes());
			assertEquals(1, Tool.getInt(c.readOp(113), 40, 2));
		}
		assertEnds();
		assertFalse(new File(".1").exists());
	}
}
