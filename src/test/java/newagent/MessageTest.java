/*
 * Frames one message and expects checkHeaderCRC to give 350 for it, and 351 once byte 41, byte 20
 * or byte 1 is altered.
 */
package newagent;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

import tool.Tool;

/** The header and CRC check of every message on the plain port. */
public class MessageTest {

	@Test
	public void headerAndCrcAreChecked() {
		byte[] good = AgentClient.frame(50, 16, new byte[] { 1, 0, 4, 0 });
		assertEquals(350, new Message(good).checkHeaderCRC());

		byte[] changed = good.clone();
		changed[41] = 9;
		assertEquals(351, new Message(changed).checkHeaderCRC());

		byte[] size = good.clone();
		size[20] = 8;
		assertEquals(351, new Message(size).checkHeaderCRC());

		byte[] magic = good.clone();
		magic[1] = 0;
		// The trailing CRC32 is recomputed over the altered bytes, so this 351 must come from the
		// byte 1 check and not from the checksum.
		CRC32 crc = new CRC32();
		crc.update(magic, 0, magic.length - 4);
		Tool.setValue(magic, crc.getValue(), magic.length - 4, 4);
		assertEquals(351, new Message(magic).checkHeaderCRC());
	}
}
