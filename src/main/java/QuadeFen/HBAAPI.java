package QuadeFen;

/**
 * This class describes HBA API provided by the IFTHBAAPI native library.
 **/
public class HBAAPI{
    /**
     * Base name only; System.loadLibrary adds the platform prefix and suffix and searches
     * java.library.path.
     */
    private static String dllName ="IFTHBAAPI";
    public boolean cls = true;
    /**
     * Must succeed before any native method is called, or that call throws UnsatisfiedLinkError.
     * Returns false instead of throwing when the library cannot be loaded. All native methods are
     * synchronized on the instance, so calls through one HBAAPI object run one at a time.
     */
    public static boolean loadlibrary()
    {
        try
		{
			System.loadLibrary(dllName);
		}
        catch (UnsatisfiedLinkError e)
        {
            return false;
        }
		return true;
    }
    
    /**
     * Returns the HBA API version.
     * @return the HBA API version.
     */
    public synchronized native String Version();
    
    /**
     * Initializes HBA API.
     * @return 0 if successfully initialized, otherwise return an -1.
     */
    public synchronized native int Initialize();
    
    /**
     * Terminates HBA API
     * @return 0 if successfully closed, otherwise return an -1.
     */
    public synchronized native int Terminate();
    
    /**
     * Returns the number of installed Adapters.
     * @return the number of installed Adapters.
     */
    public synchronized native int GetNumberOfAdapters();
    
    /**
     * Opens the device hba.
     * @param index The index of the device to be opened, 0 is the first,
     * and so on.
     * @return the handle (a non zero value) of the device if successfully
     * opened, otherwise return 0 (NULL).
     */
    public synchronized native int OpenHBA(int index);
    
    /**
     * Closes the device hba.
     * @param index The index of the device to be closed, 0 is the first,
     * and so on.
     * @return 0 if the device successfully closed, otherwise return an
     * error code.
     *     4 - The handle specified is invalid.
     */
    public synchronized native int CloseHBA(int index);
    
    /**
     * Returns the adapter attributes.
     * @param index The index of the device, 0 is the first,
     * and so on.
     * @return a 1-dimensional array of strings contains the
     * attributes in the structure of HBA_ADAPTERATTRIBUTES. If failed
     * to get adapter attributes information, then return null.
     */
    public synchronized native String[] GetHBAAttr(int index, byte[] wwn);
    
    /**
     * Returns the number of adapter ports.
     * @param index The index of the device, 0 is the first, and so on.
     * @return the number of adapter ports.
     */
    public synchronized native int GetNumberOfPorts(int index);
    
    /**
     * Returns a 1-dimensional array of strings specified the port attributes.
     * @return an array of network port attributes, as defined
     * in the structure of HBA_PORTATTRIBUTES. If failed to get port 
     * attribute information, then return null.
     */
    public synchronized native String[] GetPortsAttr(
        int nhp, int index, byte[] porti,
            byte[] port, byte[] portname,
                byte[] mfctr, byte[] model
                    );
}
