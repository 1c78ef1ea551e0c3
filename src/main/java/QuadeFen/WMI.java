/*
 * Declares native methods, each synchronized so that calls on one instance never overlap, plus a
 * static loader that prints the stack trace and returns false when loading fails.
 */
package QuadeFen;

public class WMI {
	private static String dllName = "";
    public boolean cls = true;
	
	@SuppressWarnings("static-access")
	public static boolean loadlibrary() {
        try {
            System.loadLibrary(WMI.dllName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
	
	public synchronized native int IftWmiInitialize();
	public synchronized native int IftWmiUnInitialize();
    public synchronized native int Java_QuadeFen_WMI_IftWmiSetLoadBalancePolicy(byte[] busNum, int policy);
	public synchronized native int Java_QuadeFen_WMI_IftWmiSetPathWeight(byte[] busNum, long targetId, int targetLun, int weight);
	public synchronized native int Java_QuadeFen_WMI_IftWmiGetInstanceCount();
	public synchronized native int Java_QuadeFen_WMI_IftWmiGetAllMpioInstance(Object[] mpio);
}
