/*
 * Static helpers for reading and writing little-endian integers in byte arrays, formatting bytes
 * as hex or dotted IPv4 text, and logging hex dumps. The integer readers return 0 on null or short
 * input instead of throwing, and getIPString returns null. The writers and formatters rely on the
 * caller to keep every index in range.
 */
package tool;

import java.io.PrintWriter;
import java.math.BigInteger;

import org.apache.log4j.Logger;

public class Tool {

	static Logger log=Logger.getLogger("agent_log");


	/**
	 * Needs four bytes from start, otherwise returns null; bytes are masked to unsigned, so C0 A8
	 * 01 01 gives 192.168.1.1.
	 */
	public static String getIPString(byte[] message, int start) {
		String ip = null;
		StringBuffer sb = new StringBuffer();
		if(message.length - start >=4){
			for (int i = 0; i < 4; i++) {
				if (i!=3) 
					sb.append((message[i+start] & 0xFF)+".");
				else
					sb.append(message[i+start] & 0xFF);
			}
			ip = sb.toString();
		}		
		return ip;
	}

	public static  int getInt(byte[] message, int start, int len) {
		int res = 0;
		if (message == null) {
			return 0;
		}

		// Bounds failures are logged and yield 0 rather than an exception.
		if (message.length < len || message.length < (start+len)) {
			res = 0;
			log.error("getInt:bad input-array.length="
					+ message.length + " len=" + len + " offset=" + start);
			return res;
		}

		// Little-endian: byte start is least significant, so 01 02 gives 0x0201 = 513; bytes past
		// the fourth are ignored.
		for (int i = 0, shift = 0; i < 4&&i<len;i++,shift +=8) {
			res |= (message[start+i] & 0xFF) << shift;

		}
		return res;
	}

	public static  long getLong(byte[] message, int start, int len) {
		long res = 0;
		if (message == null) {
			res = 0;
			return res;
		}

		if (message.length < len || message.length < (start+len)) {
			res = 0;
			log.error("getInt:bad input-array.length="
					+ message.length + " len=" + len + " offset=" + start);
			return res;
		}

		// Same little-endian assembly as getInt, capped at eight bytes; the long cast keeps shifts
		// of 32 or more from wrapping.
		for (int i = 0, shift = 0; i < 8&&i<len;i++,shift +=8) {
			res |= (long)(message[start+i] & 0xFF) << shift;

		}
		return res;
	}

	public static  BigInteger getBigInteger(byte[] message, int start, int len) {
		BigInteger bi = BigInteger.ZERO;
		if (message == null) {
			return bi;
		}

		if (message.length < len || message.length < (start+len)) {
			log.error("getInt:bad input-array.length="
					+ message.length + " len=" + len + " offset=" + start);
			return bi;
		}
		byte[] param = getByte(message, start, len);

		// Hex digits are prepended, so the last byte becomes most significant; 01 FF yields "ff01"
		// = 65281, and the result is never negative.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.length; i++) {
			String tmp = Integer.toHexString(0xFF & param[i]);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}
			sb.insert(0, tmp);
		}

		bi = new BigInteger(sb.toString(), 16);
		return bi;
	}

	public static  byte[] getByte(byte[] message, int start, int len) {
		byte[] b = new byte[len];
		System.arraycopy(message, start, b, 0, len);
		return b;
	}

	/**
	 * Keeps array order with two uppercase digits per byte, high nibble first.
	 */
	public static  String getHexBytesString(byte[] message, int start, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append(Integer.toHexString((message[start+i] & 0xF0) >> 4));
			sb.append(Integer.toHexString(message[start+i] & 0x0F));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Writes the low len bytes little-endian; higher bits are dropped, and the arithmetic shift
	 * fills with FF for negative values.
	 */
	public static  void setValue(byte[] message, int value, int start, int len) {
		for (int i = 0; i < len; i++) {
			message[start+i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	public static  void setValue(byte[] message, long value, int start, int len) {
		for (int i = 0; i < len; i++) {
			message[start+i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	public static void printToFile(byte[] source, PrintWriter pw) {

		StringBuffer sb = new StringBuffer();
		// Low nibble is appended before high for bytes taken last to first, so the final reverse
		// restores array order: AB CD prints "ABCD".
		for (int i = source.length - 1; i >= 0; i--) {
			sb.append(Integer.toHexString(source[i] & 0x0F));
			sb.append(Integer.toHexString((source[i] & 0xF0) >> 4));
		}
		sb.reverse();
		pw.println(sb.toString().toUpperCase());
		pw.flush();
	}

	public static void printHexBytes(byte[] msg) {

		StringBuffer sb = new StringBuffer();
		for (int i = msg.length - 1; i >= 0; i--) {
			sb.append(Integer.toHexString(msg[i] & 0x0F));
			sb.append(Integer.toHexString((msg[i] & 0xF0) >> 4));
		}
		sb.reverse();
		log.debug(sb.toString().toUpperCase());
	}

	public static void printHexBytes(byte[] msg, String head) {

		StringBuffer sb = new StringBuffer();
		for (int i = msg.length - 1; i >= 0; i--) {
			sb.append(Integer.toHexString(msg[i] & 0x0F));
			sb.append(Integer.toHexString((msg[i] & 0xF0) >> 4));
		}
		sb.reverse();
		log.debug(head + " " + sb.toString().toUpperCase());
	}

	/**
	 * Dumps only the first iLen bytes.
	 */
	public static void printHexBytes(byte[] msg, int iLen) {

		StringBuffer sb = new StringBuffer();
		for (int i = iLen - 1; i >= 0; i--) {
			sb.append(Integer.toHexString(msg[i] & 0x0F));
			sb.append(Integer.toHexString((msg[i] & 0xF0) >> 4));
		}
		sb.reverse();
		log.debug(sb.toString().toUpperCase());
	}

	/**
	 * Returns a new array; the input is left unchanged.
	 */
	public static byte[] reverse(byte[] b) {
		byte[] c = new byte[b.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = b[c.length - i - 1];
		}
		return c;
	}
}
