package newagent;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import tool.Tool;

/**
 * A management client that frames and signs messages as MessageMgr does, and the setup of the
 * agent under test in the working directory (settings on test ports, the stand-in host file).
 */
public class AgentClient implements Closeable {
	static final int PORT = 59632, SSL_PORT = 59630, AUTO_PORT = 59631, UDP_LISTEN = 59640, UDP_SEND = 59641;
	static final int SN_A = 1122867, SN_B = 3355443;
	static final String HOST = "controller 1122867 secret CtlA ModelA\n"
			+ "controller 3355443 secret CtlB ModelB\n"
			+ "event 1122867 3 1765000000 Drive failure\n"
			+ "volume 3 0 0x1122334455667788 test\n"
			+ "hba Vendor HBA0001 FC2 HBA 2000001b32000001 fc0 1.0 2.1 1.2 3.4 0x1077 fcdrv\n"
			+ "port 2000001b32000001 2100001b32000001 0x010200 NPort Online 3 0100 0100 fc0p0 /dev/fc0 4G 4G 2048 10000005\n";
	static final String SETTINGS = "#Agent Configuration Table\nAGENT_DEFAULTPORT=" + PORT
			+ "\nAGENT_SSL_DEFAULTPORT=" + SSL_PORT + "\nAGENT_AUTOLISTENPORT=" + AUTO_PORT
			+ "\nAGENT_UDP_LISTEN_DEFAULTPORT=" + UDP_LISTEN + "\nAGENT_UDP_SEND_DEFAULTPORT=" + UDP_SEND
			+ "\nAGENT_DEFAULTEVTPULLTIME=1\n";

	final Socket so;
	final DataInputStream in;
	final OutputStream out;
	final List<byte[]> pending = new ArrayList<byte[]>();

	AgentClient() throws IOException {
		this(new Socket("127.0.0.1", Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT))));
	}

	AgentClient(Socket so) throws IOException {
		this.so = so;
		so.setSoTimeout(30000);
		in = new DataInputStream(so.getInputStream());
		out = so.getOutputStream();
	}

	/** A client logged in to the agent on this port, once it answers (within 30 s). */
	static AgentClient connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				AgentClient c = new AgentClient(new Socket("127.0.0.1", port));
				c.login(1);
				return c;
			} catch (IOException e) {
				if (i == 120)
					throw e;
				Thread.sleep(250);
			}
		}
	}

	/** Lays out the working directory for a fresh agent: settings, host file, no old state. */
	static void prepare(String host) throws IOException {
		for (String name : new String[] { "cfg", "log", "dat", "vds", ".1", ".dbset" })
			delete(new File(name));
		new File("cfg").mkdirs();
		Files.write(new File("cfg/agent_in.ini").toPath(), SETTINGS.getBytes());
		writeHost(host);
	}

	/** Copies the packaged run folder into the working directory, for the *IT tests. */
	static void copyRunFolder() throws IOException {
		Path run = Paths.get(System.getProperty("run.dir"));
		try (Stream<Path> files = Files.walk(run)) {
			for (Path from : (Iterable<Path>) files.skip(1)::iterator) {
				Path to = Paths.get(run.relativize(from).toString());
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		prepare(new String(Files.readAllBytes(run.resolve("host.txt"))));
	}

	static void startAgent() throws Exception {
		prepare(HOST);
		Agent.main(new String[0]);
	}

	/** Replaces host.txt in one step, so the stand-in never reads half a file. */
	static void writeHost(String text) throws IOException {
		File tmp = new File("host.txt.tmp");
		Files.write(tmp.toPath(), text.getBytes());
		Files.move(tmp.toPath(), new File("host.txt").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** A request: data goes from byte 40, the CRC32 of all before it into the last 4 bytes. */
	static byte[] frame(int opcode, int outSize, byte[] data) {
		byte[] m = new byte[44 + data.length];
		m[0] = (byte) 0xFA;
		m[1] = (byte) 0xAE;
		Tool.setValue(m, opcode, 4, 2);
		Tool.setValue(m, outSize, 16, 4);
		Tool.setValue(m, data.length, 20, 4);
		System.arraycopy(data, 0, m, 40, data.length);
		CRC32 crc = new CRC32();
		crc.update(m, 0, m.length - 4);
		Tool.setValue(m, crc.getValue(), m.length - 4, 4);
		return m;
	}

	/** Request data whose fields are set at message offsets (40 is the first data byte). */
	static byte[] data(int len, long... offsetValueLength) {
		byte[] d = new byte[len];
		for (int i = 0; i < offsetValueLength.length; i += 3)
			Tool.setValue(d, offsetValueLength[i + 1], (int) offsetValueLength[i] - 40, (int) offsetValueLength[i + 2]);
		return d;
	}

	static byte[] put(byte[] data, int offset, byte[] bytes) {
		System.arraycopy(bytes, 0, data, offset - 40, bytes.length);
		return data;
	}

	void send(byte[] message) throws IOException {
		out.write(message);
		out.flush();
	}

	byte[] read() throws IOException {
		byte[] head = new byte[24];
		in.readFully(head);
		byte[] m = new byte[Tool.getInt(head, 20, 4) + 44];
		System.arraycopy(head, 0, m, 0, 24);
		in.readFully(m, 24, m.length - 24);
		return m;
	}

	/** The next message with this opcode; others that come first are kept for later. */
	byte[] readOp(int opcode) throws IOException {
		for (byte[] m : pending) {
			if (opcode(m) == opcode) {
				pending.remove(m);
				return m;
			}
		}
		byte[] m;
		while (opcode(m = read()) != opcode)
			pending.add(m);
		return m;
	}

	byte[] call(int opcode, byte[] data) throws IOException {
		return call(opcode, 4096, data);
	}

	/** outSize is the reply data size the agent is asked for. */
	byte[] call(int opcode, int outSize, byte[] data) throws IOException {
		send(frame(opcode, outSize, data));
		return readOp(opcode);
	}

	byte[] login(int clientId, int major, int minor) throws IOException {
		return call(50, data(4, 40, clientId, 1, 42, major, 1, 43, minor, 1));
	}

	byte[] login(int clientId) throws IOException {
		return login(clientId, 4, 0);
	}

	/** Lock (54), ForceLock (58) or Authenticate (72) with a controller password. */
	byte[] withPassword(int opcode, int sn, String password) throws IOException {
		return call(opcode, put(data(12 + password.length(), 40, sn, 4, 48, password.length(), 1), 52,
				password.getBytes()));
	}

	static int status(byte[] m) {
		return Tool.getInt(m, 16, 2);
	}

	static int opcode(byte[] m) {
		return Tool.getInt(m, 4, 2);
	}

	public void close() throws IOException {
		so.close();
	}
}
