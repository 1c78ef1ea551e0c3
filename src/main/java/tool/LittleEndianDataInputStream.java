/*
 * Reads the DataInput values with their multi-byte numbers stored low byte first. Each number is
 * read big-endian by an inner DataInputStream and then byte-reversed. Single bytes, booleans, byte
 * arrays, lines and UTF strings pass through unchanged.
 */
package tool;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInput that reads numbers low byte first; the end of input is an EOFException.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput {
	/**
	 * Wraps the same stream the filter holds, and DataInputStream adds no buffer, so reads through
	 * it and through the inherited read methods share one position.
	 */
	private final DataInputStream data;

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
		data = new DataInputStream(in);
	}

	public short readShort() throws IOException {
		// Example: the bytes 0x34 0x12 read big-endian give 0x3412, which reverses to 0x1234.
		return Short.reverseBytes(data.readShort());
	}

	public int readUnsignedShort() throws IOException {
		// The mask keeps all 16 bits unsigned, so 0xFF 0xFF reads as 65535 instead of -1.
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException {
		return Character.reverseBytes(data.readChar());
	}

	public int readInt() throws IOException {
		return Integer.reverseBytes(data.readInt());
	}

	public long readLong() throws IOException {
		return Long.reverseBytes(data.readLong());
	}

	public float readFloat() throws IOException {
		// Float and double reuse the integer readers, so their bits are also taken low byte first.
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public void readFully(byte[] b) throws IOException {
		data.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		data.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		return data.skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		return data.readBoolean();
	}

	public byte readByte() throws IOException {
		return data.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return data.readUnsignedByte();
	}

	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		return data.readLine();
	}

	/**
	 * readUTF keeps DataInputStream's big-endian two-byte length prefix; only the number readers
	 * above reverse bytes.
	 */
	public String readUTF() throws IOException {
		return data.readUTF();
	}
}
