package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers low byte first, the order the native modules and the .dbset records use.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeShort(int v) throws IOException {
		writeLow(v, 2);
	}

	public void writeInt(int v) throws IOException {
		writeLow(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeLow(v, 8);
	}

	private void writeLow(long v, int len) throws IOException {
		byte[] b = new byte[len];
		Tool.setValue(b, v, 0, len);
		out.write(b);
	}
}
