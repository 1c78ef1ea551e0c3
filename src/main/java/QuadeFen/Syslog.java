package QuadeFen;

/**
 * Writes agent events to the system event log through the native library Syslog.
 */
public class Syslog {
	private static String dllName = "Syslog";

	/**
	 * Throws UnsatisfiedLinkError when the library is missing; Agent then runs without it.
	 */
	public Syslog() {
		System.loadLibrary(dllName);
	}

	/**
	 * source and text are zero-terminated; type 1 is an error, 2 a warning, anything else
	 * information.
	 */
	public synchronized native void Writelog(byte[] source, short type, int category,
			short eventId, short reserved, byte[] text);
}
