package newagent;

import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import tool.Tool;

/** The check service: a ".1" file that says "kill yourself" stops the agent. */
public class CheckServiceTest {

	@Test
	public void killFileStopsTheAgent() throws Exception {
		startAgent();
		try (AgentClient c = new AgentClient()) {
			assertEquals(350, status(c.login(4)));
			Files.write(new File(".1").toPath(), "kill yourself\n".getBytes());
			assertEquals(1, Tool.getInt(c.readOp(113), 40, 2));
		}
		for (int i = 0; i < 20 && new File(".1").exists(); i++)
			Thread.sleep(500);
		assertFalse(new File(".1").exists());
		try {
			new Socket("127.0.0.1", PORT).close();
			fail("the agent port is still open");
		} catch (IOException refused) {
		}
	}
}
