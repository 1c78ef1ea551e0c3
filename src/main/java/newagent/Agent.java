/*
 * Runs a storage management agent: the constructor loads settings and the native comm library,
 * records the platform and starts a service checker, and main then optionally brings up the
 * snapshot agent and VDS before calling init. init records the host address and name, scans HBA
 * adapters, waits for controllers through NRC when inband support is enabled, and starts two
 * daemon threads on one shared ControllerMgr. Per-controller state lives in static arrays indexed
 * by slot. A slot counts as alive when its handler is non-negative and its event manager is set.
 * Both reset and exit go through close, and reset runs init again.
 */
package newagent;

import QuadeFen.HBAAPI;
import QuadeFen.NRC;
import QuadeFen.SnapshotAgent;
import QuadeFen.Syslog;
import QuadeFen.VdsRaid;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Agent
{
	static Logger log;
	/**
	 * Caps every per-controller array; init passes controller.length, 30, to NrcGetInfo_rw as the
	 * capacity.
	 */
	static final byte MAXCOUNTOFCONTROLLER	= 30;
	static final byte PRO_MAJOR 	= 0x04;
	static final byte PRO_MINOR 	= 0x00;
	static final byte VER_MAJOR 	= 0x03;
	static final byte VER_MINOR 	= 0x00;
	static final byte VER_ENG	 	= 0x26;
	/**
	 * Holds the first lowercase letter of the OS name, for example 'l' (108) for "linux", or
	 * 119/120 for Windows as set by setPlatform.
	 */
	public static byte PLATFORM = 0;

	public static int numOfController = 0;
	public static int numberofHba = 0;
	/**
	 * The arrays controller, evtMgr, handler, fail_time and active share one index per controller
	 * slot.
	 */
	public static int[] controller = new int[MAXCOUNTOFCONTROLLER];
	public static EvtMgr[] evtMgr = new EvtMgr[MAXCOUNTOFCONTROLLER];
	public static int[] handler = new int[MAXCOUNTOFCONTROLLER];
	public static long[] fail_time = new long[MAXCOUNTOFCONTROLLER];
	public static boolean[] active = new boolean[MAXCOUNTOFCONTROLLER];
	public VdsEvtMgr vdsEvtMgr;
	static byte[] ip;
	public static String hostname;
	
	static NRC nrc = null;
	static Syslog syslog = null;
	
	public static HBAcard[] hbacard;

	static VdsRaid vds;
	
	static SnapshotAgent snapshotAgent;
	
	public ControllerMgr conMgr;

	Thread conMT;
	Thread conMTSSL;
	AgentProperty property;
	ScanThread scan;
	ScanControllerThread scanController;
	boolean isSupportSnapshotAgt = false;
	boolean isSupportVDS = false;
	public boolean isHBAFound = false;
	
	CheckService chkService;
	public Thread initThread = null;
	static {
		try {
			PropertyConfigurator.configure("agent_log.properties");
		} catch (Exception e) {}
		log = Logger.getLogger("agent_log");
	}
	
	public Agent(){

		property = new AgentProperty();
		// A failed native load ends the process only when inband support is configured as TRUE;
		// otherwise the agent carries on.
		if(!NRC.loadlibrary()){
			if(AgentProperty.getValue(AgentProperty.AGENT_INBAND_SUPPORT).toUpperCase().equals("TRUE")){
				System.out.println("New RaidComm load error");
				System.exit(0);
			}
		}	
		setPlatform();
		chkService = new CheckService(this);
		chkService.start();
	}
	
	private void setPlatform() {
		//platform is the first letter of the OS name; Windows 2003 is marked as 120 ('x')
		System.out.println("Environment OS: "+System.getProperty("os.name"));
		String os = System.getProperty("os.name").toLowerCase();
		PLATFORM = (byte)os.charAt(0);
		// For "windows server 2003" the result is 120. For any other Windows name it is 119, which
		// is the same value as 'w'.
		if(PLATFORM == 'w') {
			if(os.indexOf("2003") != -1) {
				PLATFORM = 120;
			} else 
				PLATFORM = 119;
		}
	}
	
	public void scanhba(){
		HBAAPI mgmt=new HBAAPI();
		// If the HBA library does not load, nothing is scanned and isHBAFound stays false.
		if(HBAAPI.loadlibrary()){
			try{
				mgmt.Initialize();
				numberofHba=mgmt.GetNumberOfAdapters();
				System.out.println("scanhba() -- numberofHba: "+numberofHba);
				hbacard=new HBAcard[numberofHba];
				for(int adapterIndex=0; adapterIndex<numberofHba;adapterIndex++){
					// Adapters that fail to open leave a null entry in hbacard, so readers of the
					// array must skip nulls.
					if(0==(mgmt.OpenHBA(adapterIndex))){
						hbacard[adapterIndex]=new HBAcard();
						String[] s= mgmt.GetHBAAttr(adapterIndex,hbacard[adapterIndex].NodeWWN);
						hbacard[adapterIndex].Manufacturer= s[0];
						hbacard[adapterIndex].SerialNumber= s[1];
						hbacard[adapterIndex].Model= s[2];
						hbacard[adapterIndex].ModelDesc= s[3];
						hbacard[adapterIndex].NodeSymName= s[4];
						hbacard[adapterIndex].HardwareVersion= s[5];
						hbacard[adapterIndex].DriverVersion= s[6];
						hbacard[adapterIndex].OptionROMVersion= s[7];
						hbacard[adapterIndex].FirmwareVersion= s[8];
						hbacard[adapterIndex].VendorSpecificID= s[9];
						hbacard[adapterIndex].DriverName= s[10];
						hbacard[adapterIndex].numberofPorts=mgmt.GetNumberOfPorts(adapterIndex);
						hbacard[adapterIndex].hbaport=new HBAport[hbacard[adapterIndex].numberofPorts];
						for(int portIndex=0; portIndex<hbacard[adapterIndex].numberofPorts;portIndex++){
							hbacard[adapterIndex].hbaport[portIndex]=new HBAport();
							s= mgmt.GetPortsAttr(adapterIndex,portIndex,hbacard[adapterIndex].hbaport[portIndex].NodeWWN,hbacard[adapterIndex].hbaport[portIndex].PortWWN,hbacard[adapterIndex].hbaport[portIndex].PortSupportedFc4Types,hbacard[adapterIndex].hbaport[portIndex].PortActiveFc4Types,hbacard[adapterIndex].hbaport[portIndex].FabricName);
							// A null or empty port result leaves the HBAport allocated but with
							// its string attributes unset.
							if(s==null || s.length==0) continue;
							hbacard[adapterIndex].hbaport[portIndex].PortFcId= s[0];
							hbacard[adapterIndex].hbaport[portIndex].PortType= s[1];
							hbacard[adapterIndex].hbaport[portIndex].PortState= s[2];
							hbacard[adapterIndex].hbaport[portIndex].PortSupportedClassofService= s[3];
							hbacard[adapterIndex].hbaport[portIndex].PortSymbolicName= s[4];
							hbacard[adapterIndex].hbaport[portIndex].OSDeviceName= s[5];
							hbacard[adapterIndex].hbaport[portIndex].PortSupportedSpeed= s[6];
							hbacard[adapterIndex].hbaport[portIndex].PortSpeed= s[7];
							hbacard[adapterIndex].hbaport[portIndex].PortMaxFrameSize= s[8];

						}//for()
						mgmt.CloseHBA(adapterIndex);
					}//if()
				}//for()
				// Set only when the adapter loop finishes. Any exception instead resets the count
				// to 0 and drops the array.
				isHBAFound = true;
			} catch (Exception e) {
				e.printStackTrace();
				numberofHba = 0;
				hbacard = null;
			} finally {
				// Terminate runs on both the success and the failure path.
				mgmt.Terminate();
				System.out.println("scanhba() -- Terminate "+numberofHba);				
			}
		}//if()
	}

	public int init(){
		try{
			// A link error is swallowed, so syslog keeps its earlier value, which is null on the
			// first run.
			syslog = new Syslog();
		}catch(java.lang.UnsatisfiedLinkError eerror){
		}
		log.debug("newAgent init...........");
		int executeResult = 0;//0:normal/-1:abnormal
		nrc = new NRC();
		
		setIp();
		setHostname();
				
		scanhba();
		
		if(AgentProperty.getValue(AgentProperty.AGENT_INBAND_SUPPORT).toUpperCase().equals("TRUE")){
			initThread = new Thread(){
				public void run(){
					// Each pass opens an NRC session and asks for up to 30 controller serials. It
					// stops once at least one is found; otherwise it ends the session and retries
					// after 30 seconds. An exception during the sleep stops the retries.
					while(true){
						nrc.NrcInitialize_rw();
						numOfController = nrc.NrcGetInfo_rw(controller, controller.length);
						if(numOfController>0) break;
						nrc.NrcTerminate_rw();
						System.out.println("Agent can't find any controller exists!, wait 30 secs...");
						try{
							Thread.currentThread().sleep(30000);
						}catch(Exception Ie){break;}
					}
				}
			};
			initThread.start();
			// The join makes init block until a controller is found, which can take indefinitely
			// long.
			try{initThread.join();}catch(Exception Ie){}
			// Returns before any ControllerMgr or thread is created; main only logs the failure.
			if(numOfController <= 0) {
				log.debug("Agent can't find any controller exists, exit out");
				return -1;
			}
		}else{
			log.debug("Agent don't support Inband");
		}
		
		scanController = new ScanControllerThread(this);
		log.debug("\ntotal number of controllers: "+ numOfController);
		
		conMgr = new ControllerMgr(this);
		conMgr.init(numOfController);
		conMgr.initAutoDiscovery();
		// Both threads run the same ControllerMgr instance and differ only in thread name; as
		// daemons they do not keep the JVM alive.
		conMT = new Thread(conMgr,"NONSSL");
		conMTSSL = new Thread(conMgr,"SSL");
		conMT.setDaemon(true);
		conMTSSL.setDaemon(true);
		conMT.start();
		conMTSSL.start();

                return executeResult;
	}

	public static String version(){
		return "3.0f";
	}

	public void exit(){
		System.out.println("Agent Exit!");
		if(property != null) {
			property.finish();
			property.clear();
			property = null;
		}
		close();
		System.exit(0);
	}

	public void reset(){
		// Handlers are closed and the NRC session ended before init opens a new one. close() also
		// uninitializes VDS and the snapshot agent, so both are initialized again as main does.
		boolean vdsWasOn = isSupportVDS, snapshotWasOn = isSupportSnapshotAgt;
		// close reads the current numOfController and handler entries, so it must run before init
		// overwrites them.
		close();
		property.finish();
		property.clear();
		property = new AgentProperty();

		conMgr = null;
		scan = null;
		
		System.out.println("Agent Reset!");
		System.gc();

		// Short-circuiting calls Initialize only when the feature was on before, so vds and
		// snapshotAgent are never touched if main never created them.
		isSupportVDS = vdsWasOn && vds.Initialize() == 0;
		isSupportSnapshotAgt = snapshotWasOn && snapshotAgent.Initialize(snapshotTraceLevel()) == 0;
		init();
	}

	// 3 when the agent log has a level set that is not OFF, and 1 otherwise
	static int snapshotTraceLevel(){
		// A logger level of DEBUG gives 3. With no level set on this logger, or OFF, the result is
		// 1.
		return log.getLevel()!=null && log.getLevel().toString().indexOf("OFF")<0 ? 3 : 1;
	}

	private void setIp(){
		try{
			ip = InetAddress.getLocalHost().getAddress();
		}catch(UnknownHostException userror){
			// Falls back to four zero bytes when the local host cannot be resolved.
			ip = new byte[4];
		}
	}
	
	private void setHostname(){
		try{
			hostname = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException userror){
			hostname = "localhost";
		}
	}
	
	private void close(){ 
		// A negative handler marks a slot with no open connection, so it is not closed.
		for(int i=0; i<numOfController; i++)
			if(handler[i]>=0) nrc.NrcCloseComm_rw(handler[i]); 
		nrc.NrcTerminate_rw();
		
		if(isSupportVDS) {
			vds.Uninitialize();
			isSupportVDS = false;
		}
		
		if(isSupportSnapshotAgt) {
			snapshotAgent.Uninitialize();
			isSupportSnapshotAgt = false;
		}
	}
	
	public static int getAliveCountOfController(){
		// Starts from the total and subtracts each slot lacking a handler or event manager.
		int count = numOfController;
		for(int i=0; i<numOfController; i++) {
			log.debug("getAliveCountOfController handler["+i+"]:"+handler[i]);
			if(handler[i]<0 || evtMgr[i]==null) count--;
		}
		return count;
	}
	
	public static int[] getAliveController(){
		// The array is sized by getAliveCountOfController, so the filter here must match that
		// method's test exactly. Otherwise the array would be too short or leave trailing zeros.
		int[] sn = new int[getAliveCountOfController()];
		int idx = 0;
		for(int i=0; i<numOfController; i++)
			if(handler[i]>=0 && evtMgr[i]!=null) sn[idx++] = controller[i];
		return sn;
	}
	
	public static int[] getAliveControllerIndex(){
		// Same filter as getAliveController, but it returns slot indexes rather than controller
		// serials.
		int[] sn = new int[getAliveCountOfController()];
		int idx = 0;
		for(int i=0; i<numOfController; i++)
			if(handler[i]>=0 && evtMgr[i]!=null) sn[idx++] = i;
		return sn;
	}
	
	public static void main(String[] args){
		log.debug("\n\n<<<<<<<<<<<<<<<<<<<  Agent Start(3.0."+VER_ENG+")>>>>>>>>>>>>>>>>>>>>>>>>");
		Agent agent = new Agent();

		log.debug("name:"+System.getProperty("os.name"));
		log.debug("arch:"+System.getProperty("os.arch"));
		log.debug("os version:"+System.getProperty("os.version"));
		// The snapshot agent loads host volume info and the DB setting library only after a zero
		// result from Initialize.
		if (!SnapshotAgent.loadlibrary()) log.debug("Snapshot Agent DLL load error!");
		else {
			snapshotAgent = new SnapshotAgent(agent);
			int result = snapshotAgent.Initialize(snapshotTraceLevel());
			log.debug("Snapshot Agent init: "+result);
			if (result == 0) {
				agent.isSupportSnapshotAgt = true;
				snapshotAgent.loadHostVolInfo();
				snapshotAgent.loadDBSettingLib();
			}
		}
		
		// VDS is attempted only on the Windows 2003 platform value.
		if(PLATFORM == 120) { //windows 2003
			if (!VdsRaid.loadlibrary()) log.debug("VDS load error");
			else {
				vds = new VdsRaid();
				int result = vds.Initialize();
				log.debug("VDS init: "+result);
				if (result == 0) agent.isSupportVDS = true;
			}
		}

		// A negative result is only logged; main still goes on to the tray setup.
		int init_result = agent.init();
                if(init_result < 0) {
                        log.debug("Agent nrc init error");
                }
		try{
 			Thread.currentThread().sleep(2000);
		}catch(Exception Ie){}
		// Shows the tray on Windows of either kind, since 'w' equals 119.
		if(PLATFORM=='w' || PLATFORM==120) {
			AgentTray tray = new AgentTray(agent);
			tray.init();
		}
	}
	
	public static void stopJavaService(String[] args){
	}
	
}
