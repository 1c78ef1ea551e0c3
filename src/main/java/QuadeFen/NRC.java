package QuadeFen;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class describes NRC API provided by IFTNRC.dll
 **/
public class NRC
{
    private static String dllName ="IFTNRC";
    public boolean cls = true;
    /**
     * Pass-through calls share the read lock and may run concurrently. Every call that sets up,
     * scans, opens or closes takes the write lock, so it waits for running pass-throughs and
     * blocks new ones.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    public static boolean loadlibrary()
    {
        try
        {
			// Failure is printed and reported as false; native methods called afterwards throw
			// UnsatisfiedLinkError.
			System.loadLibrary(dllName);
		}
        catch (UnsatisfiedLinkError e)
        {
			e.printStackTrace();
            return false;
        }
		return true;
    }
    
    /**
     * Returns the NRC.DLL version.
     * @return the NRC.DLL version.
     */
    private synchronized native String NrcVersion();
    
    /**
     * Initializes host adapter for NRC32. The function must be the first
     * NRC function called.
     * @return 0 if the function succeeded, otherwise return an error code.
     *  1: This function has already been called.
     *  2: Routing information fails to open(setup information problem).
     *  3: Communication parameters fail to read.
     * 4: Number of host adapters failed.
     */
    private native int NrcInitialize();
    
    /**
     * Release resources for NRC. This function must be called when 
     * NRC is no longer used.
     * @return 0 if the function succeeded, otherwise return an error code.
     * 1: This function was unable to release communication resources.
     */
    private native int NrcTerminate();
    
    /**
     * Scans SCSI bus to get the SCSI device information. 
     */
    private native void ScanScsiBus();
    
    /**
     * This function returns an array of information according 
     * to local host machine information. 
     * @param infoBuffer a buffer with all of the necessary configurations 
     * of the local host machine.
     * @return if performed properly, this function returns 0, 
     * otherwise an error code.
     *    1: Invalid size of the information buffer.
     */
    private native int NrcGetInfo(int[] infoBuffer, int serverPort);
    
    /**
     * Returns a handle for further use and communication channels 
     * opening function to check the LUN device availability
     * @param adapterNo adapter number to be used for communication
     * @param ScsiID Target ID.
     * @param ScsiLUN Target LUN.
     * @return a handle that maps communications channel to SCSI LUN target 
     * that can be used for NRC function calls, if this function 
     * is successfully performed. 0 indicates OpenComm failed.
     */
    private native int NrcOpenComm(int adapterNo, int ScsiID, int ScsiLUN);
    
    /**
     * Release the communication channels previously opened by 
     * NrcOpenComm function for SCSI LUN target. 
     * @param handle communication channel handle returned by NrcOpenComm.
     * @return if this function is successfully performed, return 0.
     * Otherwise a non-zero. Error code is
     *   1: InvalidHandle.
     */
    private native int NrcCloseComm(int handle);
    
    /**
     * Executes all SCSI commands than cannot be handled by NRC, 
     * such as 16-byte CDB Read/Write commands.
     * @param connectHandle communication channel number
     * @param CDBBuffer data buffer for CDB data block
     * @param CDBLeng size of CDB used
     * @param dataBuffer buffer for the data stage of the SCSI command block
     * @param dataLeng buffer size for data block that will be transferred 
     * in or out of SCSI device.
     * @param dirFlag direction flag for data block collection
     * @return the return value indicating the device status, 
     * including the socket error.
     * -1 : Invalid argument
     * -2 : Invalid socket handle.
     * -4 : Request timeout error
     * -5 : Invalid socket handle
     * -6 : Requested function not implemented.
     */
    private native int NrcPassThru(int connectHandle,
        		byte[] CDBBuffer, int CDBLeng,
        		byte[] dataBuffer, int dataLeng,
        		int dirFlag);

    //---------------------------------
    public int NrcPassThru_rw(int connectHandle,
            byte[] CDBBuffer, int CDBLeng,
            byte[] dataBuffer, int dataLeng,
            int dirFlag)
    {
    	// lock() stays outside the try so unlock only runs once the lock was actually taken.
    	rwl.readLock().lock(); 
    	try {  
    	     return NrcPassThru(connectHandle, CDBBuffer, CDBLeng, dataBuffer, dataLeng, dirFlag);
    	} finally { 
    	     rwl.readLock().unlock();
    	}
    }

	/**
	 * Must be the first NRC call; the native side returns 1 when it was already called.
	 */
	public int NrcInitialize_rw() {
    	rwl.writeLock().lock(); 
    	try {
    		return NrcInitialize();
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

	/**
	 * Held under the write lock so no pass-through is in flight while resources are released.
	 */
	public int NrcTerminate_rw() {
    	rwl.writeLock().lock(); 
    	try {
    		return NrcTerminate();
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

	public void ScanScsiBus_rw() {
    	rwl.writeLock().lock();
    	try {
    		ScanScsiBus();
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

	public int NrcGetInfo_rw(int[] infoBuffer, int serverPort) {
    	rwl.writeLock().lock(); 
    	try {
    		return NrcGetInfo(infoBuffer, serverPort);
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

	/**
	 * Returns 0 on failure; a non-zero handle is what NrcPassThru_rw and NrcCloseComm_rw take.
	 */
	public int NrcOpenComm_rw(int adapterNo, int ScsiID, int ScsiLUN) {
    	rwl.writeLock().lock(); 
    	try {
    		return NrcOpenComm(adapterNo, ScsiID, ScsiLUN);
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

	public int NrcCloseComm_rw(int handle) { 
    	rwl.writeLock().lock(); 
    	try {
    		return NrcCloseComm(handle);	
    	} finally { 
    	     rwl.writeLock().unlock();
    	}
	}

    /**
     * These two are guarded by the object monitor, not by rwl, so they neither wait for nor block
     * the wrapped calls.
     */
    public synchronized native int NrcGetAllDeviceNo();

    public synchronized native int NrcGetAllDeviceInfo(int[] allAdapter,
    		int[] allImage, int[] nothing, int[] allIndex, byte[][] hdInfo);

}
