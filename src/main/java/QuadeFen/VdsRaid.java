/*
 * Wraps the native VdsRaid library. loadlibrary returns false instead of throwing when the library
 * is missing, and the native methods run one at a time per instance.
 */
package QuadeFen;

import java.util.ArrayList;

import newagent.VdsEvtMgr;

@SuppressWarnings("static-access")
public class VdsRaid {
    // native module
    private static String dllName = "VdsRaid";
    private VdsEvtMgr     vdsEvtMgr;
    
    public static boolean loadlibrary() {
        try {
            System.loadLibrary(VdsRaid.dllName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
    
    public void setEvtMgr(VdsEvtMgr evt) {
        vdsEvtMgr = evt;
    }
    
    public synchronized native int Initialize();
    
    public synchronized native void Uninitialize();
    
    public synchronized native byte[] CmdHandler(byte[] cmd, int MaxSize);
    
    /**
     * Forwards the event list to the manager given to setEvtMgr. The event is dropped while no
     * manager is set, and result is not used.
     */
    public void onNotify(long result, ArrayList al) {
        if (vdsEvtMgr != null) {
            vdsEvtMgr.notifyProcess(al);
        }
    }

}
