/*
 * Sits between network clients and the storage controllers reached through Agent.nrc handles. run
 * accepts plain or SSL TCP connections and starts a ClientHandler thread in clientThreads for each
 * one; clients register per serial number, and the notify methods push messages to them.
 * Controller commands pass through NdPassThrough_gate, which maps a serial number to an index into
 * Agent's static controller, handler and evtMgr arrays and forwards to that index's EvtMgr. init
 * opens handles and calls initEvtMgr, which queries each controller before starting its EvtMgr.
 * scanScsiBus and pauseNRC close the handles around a bus scan, and the file methods confine paths
 * to the dat folder.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import newagent.autodiscovery.AutoListener;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * Runnable so that run can serve as an accept loop; a thread named "SSL" runs the SSL listener,
 * and a thread with any other name runs the plain one.
 */
public class ControllerMgr implements Runnable{
	
	static Logger log = Logger.getLogger("agent_log");
	String DATPATH = "dat";
	static String keystore = "ift.ks";
	static char keystorepass[] = "KEYSTORE_PASSWORD".toCharArray();
	public ServerSocket sso = null,sslsso = null;		
	boolean []isLock;	
	Agent agent;
	ThreadGroup clientThreads = new ThreadGroup("Clients");	//connects	
	/**
	 * Maps an Integer serial number to a Vector of ClientHandler; every access below that iterates
	 * or changes a Vector holds this map's lock, so pruning and registration never interleave.
	 */
	Map registeredController = Collections.synchronizedMap(new HashMap());	//store RegisteredController	
	/**
	 * Holds clients whose clientID is Code.VDS; they are keyed by no serial number and receive
	 * notifyNewEvent(long).
	 */
	ArrayList registeredVds = new ArrayList();
	public AutoListener autoListener;
	public AutoListener udpListener;
	Map Locker = Collections.synchronizedMap(new HashMap());
	public RSA rsa = new RSA();
	Thread lock_nrcThread;
	
	/**
	 * Each data-update note is this many bytes; pullNotifyUpdate divides the response payload
	 * length by it to count notes.
	 */
	static int DATA_UPDATE_NOTIFY_LEN=128;	
	/**
	 * Request template reused by every pull; bytes 8 to 11 are overwritten with the next index on
	 * each call, which is why pullNotifyUpdate is synchronized.
	 */
	byte []pullNotifyByts = new byte[]{(byte)0x00,(byte)0x00, (byte)0xFF,(byte)0xFF, 
									   (byte)(0x00),(byte)(0x00), (byte)(0x00),(byte)(0x00),
									   (byte)(0x00),(byte)(0x00), (byte)(0x00),(byte)(0x00)};
	int []pullNotifyRsp = new int[1];	
	/**
	 * Serial number to the next notify index to request; a controller with no entry starts at 1.
	 */
	HashMap hashNotifyIdx = new HashMap();

	/**
	 * Writes the stored index into the template and sends it with an 800-byte response length. A
	 * response with 0 in the 2 bytes at offset 4 counts as success; a nonzero value at offset 6
	 * becomes the next index. Returns false on a null response, a nonzero status or an exception,
	 * so initEvtMgr uses the result as the support flag. A null list still advances the index.
	 */
	public synchronized boolean pullNotifyUpdate(int sn,ArrayList list){
		boolean ok = false;
		int index = 1;
		try{
			log.debug(sn+":"+"pulling dataUpdateNotify");
			Integer evt_index = new Integer(sn);
			if (hashNotifyIdx.containsKey(evt_index))
				index = (Integer) hashNotifyIdx.get(evt_index);
			Tool.setValue(pullNotifyByts,index,8,4);
			byte []rsp = NdPassThrough_gate(pullNotifyByts,800,sn,pullNotifyRsp,0);
			if ((rsp != null) && (Tool.getInt(rsp,4,2)==0)){			
				if (Tool.getInt(rsp,6,2) != 0) {
					int nextIndex = Tool.getInt(rsp,6,2);
					hashNotifyIdx.remove(evt_index);
					hashNotifyIdx.put(evt_index, new Integer(nextIndex));
				}
				// Example: a payload length of 384 gives 3 notes, copied from offsets 12, 140 and
				// 268 of the response.
				int count = Tool.getInt(rsp,8,2)/DATA_UPDATE_NOTIFY_LEN;
				log.debug("pullNotifyUpdate count:"+count);
				if (list!=null){
					for (int i=0;i<count;i++){				
						byte updateNote[] = new byte[DATA_UPDATE_NOTIFY_LEN];
						System.arraycopy(rsp,12+i*DATA_UPDATE_NOTIFY_LEN,updateNote,0,updateNote.length);
						list.add(updateNote);
					}
				}				
				ok = true;
			}
		}catch(Exception e){			
			log.debug("",e);
		}
		return ok;
	}
	
	/**
	 * Logs the command in hex and hands it to Agent.vds without going through any controller
	 * handle; synchronized so only one such call runs at a time on this manager.
	 */
	public synchronized byte[] sendVDSCmd(byte []vdscmd,int len){
		Tool.printHexBytes(vdscmd, "ControllerMgr->VDS in:");
		byte[] vds_rsp = Agent.vds.CmdHandler(vdscmd, len);
		Tool.printHexBytes(vds_rsp, "ControllerMgr->VDS out:");
		
		return vds_rsp;
	}
	
	/**
	 * Same pattern as sendVDSCmd, but it forwards to Agent.snapshotAgent.
	 */
	public synchronized byte[] sendSnapshotCfgCmd(byte []cmd,int len){
		Tool.printHexBytes(cmd, "ControllerMgr->SnapshotAgent in:");
		byte[] rsp = Agent.snapshotAgent.handle(cmd, len);
		Tool.printHexBytes(rsp, "ControllerMgr->SnapshotAgent out:");
		
		return rsp;
	}
	
	public ControllerMgr(Agent agent){
		this.agent = agent;
	}
	
	/**
	 * count must not exceed the length of Agent's controller, handler and evtMgr arrays. The
	 * EvtMgr is stored in Agent.evtMgr[i] before initEvtMgr runs because NdPassThrough_gate
	 * refuses any index whose EvtMgr is null. If init fails, the handle is closed, the EvtMgr is
	 * cleared and the handler is set to -1, so later gate calls for that controller return null.
	 */
	public void init(int count){			
		if (agent.isSupportVDS) {
			agent.vdsEvtMgr = new VdsEvtMgr(this);
			Agent.vds.setEvtMgr(agent.vdsEvtMgr);									
		}
		for (int i=0;i<count;i++){
			Agent.handler[i] = Agent.nrc.NrcOpenComm_rw(1, Agent.controller[i],0);
			log.debug(Agent.controller[i]+":open:"+Agent.handler[i]);
			if (Agent.handler[i] >= 0){
				Agent.evtMgr[i] = new EvtMgr(this,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),0,2,Agent.controller[i]);
				try{					
					initEvtMgr(Agent.evtMgr[i],Agent.controller[i],Agent.handler[i]);
				}catch(Exception e){
					Agent.nrc.NrcCloseComm_rw(Agent.handler[i]);
					Agent.evtMgr[i] = null;
					Agent.handler[i] = -1;
					log.debug("EvtMgr init failed");
					log.debug("",e);
				}			
			}		
		}	
	}
	
	/**
	 * Builds a JKS-backed key manager (IbmX509 on AIX, SunX509 elsewhere) for the SSL listener.
	 * Each accepted socket gets a ClientHandler flagged as SSL according to the server socket's
	 * type. A BindException means the port is taken and stops the service. When closeAllConnection
	 * closes the socket, the blocked accept throws an IOException, which ends the loop.
	 */
	public void run(){
		ServerSocket ServerS = null;
		try{			
			if(Thread.currentThread().getName().equals("SSL")){
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(this.getClass().getResource(keystore).openStream(),keystorepass);
				KeyManagerFactory kmf=null;
				if( System.getProperty("os.name").toUpperCase().startsWith("AIX") ) {
					kmf = KeyManagerFactory.getInstance("IbmX509");
				} else {
					kmf = KeyManagerFactory.getInstance("SunX509");
				}
				KeyStore ts=null;
				kmf.init(ks, keystorepass);			
				ts = KeyStore.getInstance("JKS");
				ts.load(this.getClass().getResource(keystore).openStream(), keystorepass);				
				SSLContext sslcontext = SSLContext.getInstance("SSLv3");	
				sslcontext.init(kmf.getKeyManagers(), null, new SecureRandom());
				SSLServerSocketFactory ssf = (SSLServerSocketFactory)(sslcontext.getServerSocketFactory());
				sslsso = (SSLServerSocket)ssf.createServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_SSL_DEFAULTPORT)));
				ServerS = sslsso;
			}else{
				sso = new ServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
				ServerS = sso;
			}
			while(!Thread.currentThread().interrupted()){				
				Socket socket = ServerS.accept();
				ClientHandler ch = null;
				if (ServerS instanceof SSLServerSocket)
					ch = new ClientHandler(socket, this, clientThreads,true);
				else
					ch = new ClientHandler(socket, this, clientThreads,false);
				ch.start();
				// Paces accepts one second apart; an interrupt during the sleep ends the loop
				// through the InterruptedException handler.
				Thread.currentThread().sleep(1000);
			}
		}catch(BindException b){
			log.debug("Socket Address has been occupied!",b);
			agent.stopJavaService(null);
		}catch(IOException e){
			log.debug("",e);
		}catch(InterruptedException e){
			log.debug("ConnectMgr Interrupt");
		}catch(Exception e){
			log.debug("",e);
		}
	}

	/**
	 * Sizes every array from the device count, with a 256-byte info buffer per device. Only
	 * entries whose return code lies between 0 and 128 become SCSIDevice objects, so zero devices
	 * or all-failing entries give an empty list.
	 */
	public synchronized ArrayList getHostSCSIDevice(){
	    ArrayList disks = new ArrayList();
		int numOfDevice = agent.nrc.NrcGetAllDeviceNo();
		int []ids = new int[numOfDevice];
		int []chs = new int[numOfDevice];
		int []luns = new int[numOfDevice];
		int []rtns = new int[numOfDevice];
		byte [][]infs = new byte[numOfDevice][256];
		agent.nrc.NrcGetAllDeviceInfo(ids,chs,luns,rtns,infs);		
		for (int i=0;i<ids.length;i++){
			if ((rtns[i]>= 0) && (rtns[i] <= 128))
				disks.add(new SCSIDevice(ids[i],chs[i],luns[i],infs[i]));
		}		
		return disks;
	}
	
	/**
	 * Closes the handles of controllers with a positive serial number and rescans the bus. It then
	 * starts a thread that waits scanscsiTime seconds before starting agent.scanController.
	 * Handlers stay -1 meanwhile, so NdPassThrough_gate refuses those controllers until they are
	 * reopened elsewhere.
	 */
	public synchronized void pauseNRC(final int scanscsiTime){
		for (int i=0;i<Agent.numOfController;i++){
			if(Agent.controller[i] > 0){
			    int rc = Agent.nrc.NrcCloseComm_rw(Agent.handler[i]);
			    Agent.handler[i] = -1;
			    log.debug("pauseNRC->"+Agent.controller[i]+":close handler rc:"+rc);
			}
		}
		
		Agent.nrc.ScanScsiBus_rw();

		lock_nrcThread = new Thread(){
			public void run(){								
				log.debug("pauseNRC in lock NRC timeout:"+scanscsiTime);
				try{
					// Example: scanscsiTime 30 sleeps 30000 ms; startNRC interrupts this sleep, so
					// scanController starts early.
					Thread.currentThread().sleep(scanscsiTime*1000);					
				}catch(InterruptedException e){
					
				}
				log.debug("pauseNRC out lock NRC");
				agent.scanController.start();
			}
		};
		lock_nrcThread.start();
	}
	/**
	 * Does nothing if pauseNRC never ran; interrupting a thread that has already finished has no
	 * effect.
	 */
	public void startNRC(){		
		log.debug("startNRC");
		if (lock_nrcThread != null)
			lock_nrcThread.interrupt();			
	}
	/**
	 * Same close-and-scan as pauseNRC, but it waits 800 ms and reopens the handles in place,
	 * keeping the existing EvtMgr objects rather than rebuilding them as init does.
	 */
	public synchronized void scanScsiBus(){
		for (int i=0;i<Agent.numOfController;i++){
			if(Agent.controller[i] > 0){
			    int rc = Agent.nrc.NrcCloseComm_rw(Agent.handler[i]);
			    Agent.handler[i] = -1;
			    log.debug("scanScsiBus->"+Agent.controller[i]+":close handler rc:"+rc);
			}
		}

		Agent.nrc.ScanScsiBus_rw();

		try{
			Thread.currentThread().sleep(800);
		}catch(Exception e){

		}
		
		for (int i=0;i<Agent.numOfController;i++){
			if(Agent.controller[i] > 0){
			    Agent.handler[i] = Agent.nrc.NrcOpenComm_rw(1,Agent.controller[i],0);
			    log.debug("scanScsiBus->"+Agent.controller[i]+":open handler:"+Agent.handler[i]);
			}
		}	
	}
	
	/**
	 * Closes only handles greater than zero; the handler values themselves are left in the array.
	 */
	public synchronized void closeAllNRC(){
		for (int i=0;i<Agent.numOfController;i++){
			if (Agent.handler[i] > 0){
				int rc = Agent.nrc.NrcCloseComm_rw(Agent.handler[i]);
				log.debug(Agent.controller[i]+":close handler rc:"+rc);
			}
		}
	}
	
	/**
	 * Sends a 60-byte block that starts with 0xFA 0xAE and carries an 8-byte payload at offsets 48
	 * to 55, with the CRC written into bytes 56 to 59. The controller supports agent pass-through
	 * only if its reply starts with the same two marker bytes.
	 */
	public boolean testAgentPassThru(int sn){
		byte []cmd_block1 = new byte[60];
		int []rc = new int[1];
		
		cmd_block1[0] = (byte)0xFA;cmd_block1[1] = (byte)0xAE;
		Tool.setValue(cmd_block1,40,2,2);//SegmentOps
		Tool.setValue(cmd_block1,4,4,2);//Segment Length = 4 block
		Tool.setValue(cmd_block1,1,12,4);//NicNumber=1
		Tool.setValue(cmd_block1,108,16,4);//OpCode
		Tool.setValue(cmd_block1,16,20,4);
		Tool.setValue(cmd_block1,sn,40,4);//SN
		Tool.setValue(cmd_block1,8,44,2);//length
		cmd_block1[48] = 0x00;cmd_block1[49] = 0x01;cmd_block1[50] = 0x01;cmd_block1[51] = 0x00;
		cmd_block1[52] = 0x00;cmd_block1[53] = 0x01;cmd_block1[54] = 0x00;cmd_block1[55] = 0x00;
	
		setCRC(cmd_block1);		
		//test agent support
		byte []rs = AgentPassThru(cmd_block1,sn,rc,0);	
		if ((rs!= null) && (rs[0]==(byte)0xFA)&&(rs[1] == (byte)0xAE))					
			return true;
		else
			return false;						
	}
	/**
	 * Places buf after an 8-byte header whose bytes 2 and 3 hold 65534. The response length is the
	 * 4-byte value at offset 16 of buf plus 44 plus 8. Example: 100 gives 152, 0 gives 52 plus 256
	 * = 308, and 5000 is capped at 4096.
	 */
	public byte[] AgentPassThru(byte []buf,int sn,int []rc,int s){
		byte []vds_buf = new byte[buf.length+8];
		int len = Tool.getInt(buf,4*4,4)+44+8;
		if (len==(44+8)) //test agent
			len +=256;		
		else if (len>4096)
			len = 4096;
		
		Tool.setValue(vds_buf, 65534, 2, 2);
		System.arraycopy(buf,0, vds_buf, 8, buf.length);	
		
		byte []NdPassThrous = NdPassThrough_gate(vds_buf, len, sn, rc, 0);
		if ((NdPassThrous != null ) && (NdPassThrous.length > 8)){
			// Drops the 8-byte header and trims the reply to 44 plus the 4-byte length at offset
			// 20 of the inner block; Math.min keeps a declared length larger than what arrived
			// from overrunning the copy.
			byte []vds_ret = new byte[Math.min(NdPassThrous.length-8, 44+Tool.getInt(NdPassThrous,8+20,4))];
			System.arraycopy(NdPassThrous, 8, vds_ret, 0, vds_ret.length);								    	    
			return vds_ret;
		}else
			return null;
	}

	// stores the CRC32 of the leading bytes in the last 4 bytes, low byte first
	private void setCRC(byte []data){
		// data must hold at least 4 bytes; for the 60-byte block the CRC covers bytes 0 to 55.
		int pos = data.length - 4;
		CRC32 crc = new CRC32();
		crc.update(data,0,pos);		
		long value = crc.getValue();
		for (int i=0;i<4;i++){
			data[pos+i]= (byte)(value & 0xFF);
			value >>= 8;
		}		
	}	
	
	/**
	 * Every controller command built in this class goes through here. It needs the serial number
	 * in the controller list, a handle of at least 0 and a present EvtMgr. Otherwise it returns
	 * null and leaves rc untouched, which callers treat as a pass-through error.
	 */
	public byte[] NdPassThrough_gate(byte[] what,int len,int sn,int []rc,int flags){
		int index = getControllerIndexBySn(sn);
		byte []cmd = null;
		if((index !=-1)&&(Agent.handler[index] >= 0) && (Agent.evtMgr[index]!=null)){
			cmd = Agent.evtMgr[index].NdPassThrough(what,len,index,rc,flags);		
		}else
			log.debug("ControllerMgr->NdPassThrough_gate failed: handler < 0");
		return cmd;
	}
	/**
	 * Scans the whole evtMgr array by each manager's serialNum, not the controller array, and
	 * returns null if none matches.
	 */
	public EvtMgr getEvtMgrBySn(int sn){
		EvtMgr m = null;
		for (int i=0;i<Agent.evtMgr.length;i++){			
			if ((Agent.evtMgr[i]!=null)&&Agent.evtMgr[i].serialNum == sn){
				m = Agent.evtMgr[i];
				break;
			}
		}	
		return m;
	}
	/**
	 * Linear scan of the first numOfController entries; the first match wins, and an unknown
	 * serial number gives -1.
	 */
	public int getControllerIndexBySn(int sn){
		int index = -1;
		for (int i=0;i<Agent.numOfController;i++){
			if (Agent.controller[i] == sn){
				index = i;
				break;
			}
		}	
		return index;
	}
	/**
	 * Equivalent to getControllerIndexBySn returning something other than -1.
	 */
	public boolean isGoodDeviceId(int serialNum){
		boolean isgood = false;
		for (int i=0;i<Agent.numOfController;i++){									
			if (serialNum == Agent.controller[i]){
				isgood = true;
				break;
			}
		}			
		return isgood;
	}
	/**
	 * Builds the message once and writes it to each live client registered for sn. It skips
	 * clients with getEvtFromPrimary, which get events through notifyDataUpdate instead. Dead
	 * handlers are removed through the iterator while the map lock is held. A write failure is
	 * only logged and keeps the client registered.
	 */
	public void notifyNewEvent(long idx,int sn){		

		synchronized(registeredController){			
			Integer S = new Integer(sn);
			Vector v = (Vector)registeredController.get(S);
			log.debug(sn+":"+"Notify new events idx:"+idx);	
			if (v != null){			
				byte []data = MessageMgr.createEventNotificationMsg(idx,sn);
				Iterator it = v.iterator();
				while(it.hasNext()){
					ClientHandler ch = (ClientHandler)it.next();
					if (ch.isAlive()){
						try{
							if (ch.getEvtFromPrimary)
								continue;
							ch.out.write(data);
							ch.out.flush();
							log.debug(sn+":"+"Notify new events idx:"+idx+" to ip:"+ch.so.getInetAddress().getHostAddress());
						}catch(IOException e){
							log.debug("",e);
						}
					}else
						it.remove();
				}
			}
		}
		
	}
	
	/**
	 * Only false is written into agent.active; a true notice leaves the flag as it was. Every live
	 * registered client gets the message, whatever its getEvtFromPrimary setting.
	 */
	public void notifyAgentInit(int serialNum,boolean active){		
		synchronized(registeredController){			
			Integer S = new Integer(serialNum);
			int index = getControllerIndexBySn(serialNum);
			if (!active)					
				agent.active[index] = active;								
			log.debug(serialNum+":"+"Notify notifyAgentInit active:"+active);			
			Vector v = (Vector)registeredController.get(S);			
			if (v != null){			
				byte []data = MessageMgr.createActiveNotificationMsg(active,serialNum);
				Iterator it = v.iterator();			
				while(it.hasNext()){
					ClientHandler ch = (ClientHandler)it.next();
					if (ch.isAlive()){
						try{
							ch.out.write(data);
							ch.out.flush();
						}catch(IOException e){
							log.debug("",e);
						}
					}else
						it.remove();
				}
			}
		}
		
	}
	/**
	 * Closes each live client's socket and removes it from the list. If close throws, continue
	 * skips the removal, so that entry stays. Dead handlers are removed without closing.
	 */
	public void closeClientsOnSn(int sn){
		synchronized(registeredController){
			Vector v = (Vector)registeredController.get(new Integer(sn));
			if (v != null){
				Iterator it = v.iterator();
				while(it.hasNext()){
					ClientHandler ch = (ClientHandler)it.next();
					if (ch.isAlive()){									

						try{
							ch.so.close();
						}catch(IOException e){
							log.debug("",e);
							continue;
						}							
					}
					it.remove();
				}
			}	
		}
	}
	/**
	 * Broadcast to VDS clients with serial number 0 in the message; it locks this manager rather
	 * than registeredController.
	 */
	public synchronized void notifyNewEvent(long eventIndex){	
		if (registeredVds.size()==0)
			return;
		byte []data = MessageMgr.createEventNotificationMsg(eventIndex,0);
		Iterator iter = registeredVds.iterator();
		while(iter.hasNext()){
			ClientHandler ch = (ClientHandler)iter.next();
			if (ch.isAlive()){
				try{
					ch.out.write(data);
					ch.out.flush();
					log.debug("Vds Notify new events");
				}catch(IOException e){
					log.debug("",e);
				}
			}else
				iter.remove();
		}		
		
	}
	/**
	 * Owner has the form clientIP:clientPort. Only the first matching handler is sent the message,
	 * which is built with that client's protocol major and minor versions; the loop stops after
	 * the first match even if the write fails.
	 */
	public synchronized void notifyLockHolderChange(String Owner,String hostname,int State){
		// activeCount is an estimate, so the loop trusts the count that enumerate returns rather
		// than the array length.
		Thread threadLists[] = new Thread[clientThreads.activeCount()];
		int sum = clientThreads.enumerate(threadLists);		
		for (int i = 0; i < sum; i++){
			if (threadLists[i] instanceof newagent.ClientHandler){
				ClientHandler ch = (ClientHandler)threadLists[i];
				String ipOwner = ch.clientIP+":"+ch.clientPort;
				if (Owner.equals(ipOwner)){
					try{
						byte[] data = MessageMgr.createLockHolderChangeMsg(hostname,State,ch.proMaj,ch.proMin);
						ch.out.write(data);
						ch.out.flush();
						break;
					}catch(IOException e){
						log.debug("",e);
						break;
					}
				}
			}	
		}
	}

	/**
	 * VDS clients go into registeredVds and sn is ignored for them. Other clients go into a
	 * per-serial Vector created on first use. Registering the same client twice adds it once.
	 */
	public void registerEvents(ClientHandler ch,int sn){
		
		if (ch.clientID==Code.VDS){
			if (!registeredVds.contains(ch)){
				registeredVds.add(ch);
			}
		}else {
			synchronized(registeredController){
				Integer S = new Integer(sn);
				Vector v = (Vector)registeredController.get(S);
				if (v == null){
					v = new Vector();				
					registeredController.put(S,v);
				}
				if(!v.contains(ch))
					v.addElement(ch);	
			}	
		}		
	}
	public void unRegisterEvents(ClientHandler ch,int sn){
		if (ch.clientID==Code.VDS){
			registeredVds.remove(ch);
		}else {
			Integer S = new Integer(sn);
			synchronized(registeredController){
				Vector v = (Vector)registeredController.get(S);
				if (v != null){
					if (v.contains(ch))
						v.remove(ch);
					
				}
			}
		}

	}
	/**
	 * Removes a non-VDS client from the Vector of every serial number, not just one.
	 */
	public void releaseAllRegister(ClientHandler ch){
		if (ch.clientID==Code.VDS){
			registeredVds.remove(ch);
		}else {
			synchronized(registeredController){
				Iterator it = registeredController.values().iterator();
				while(it.hasNext()){
					Vector v = (Vector)it.next();
					v.remove(ch);
				}
			}
		}

	}
	/**
	 * Queries the controller in a fixed order: clock tick, controller and model names, slot flags,
	 * current time, notify support and agent pass-through support. start runs last, so the EvtMgr
	 * thread sees every field filled. A null reply to the first, second or time query throws
	 * IOException, which init turns into a closed handle. A failing slot query only leaves the
	 * defaults.
	 */
	public void initEvtMgr(EvtMgr eMgr,int sn,int handler) throws Exception{					
		int []rc = new int[1];
		byte []b = new byte[8];							
		b[0] = (byte)0x00;
		b[1] = (byte)0x01;
		Tool.setValue(b, 1, 2, 2);		
		b[4] = (byte)0x00;b[5] = (byte)0x01;b[6] = (byte)0x00;b[7] = (byte)0x00;		
		byte []NdPassThrous = NdPassThrough_gate(b,136,sn,rc,0);
		if (NdPassThrous == null){
			throw new IOException("PassThrough Error");
		}
		// The 4-byte value at offset 40 is decoded by getClockTickPeriod.
		int tickNum = Tool.getInt(NdPassThrous,40,4);		
		eMgr.setClockTickPeriod(getClockTickPeriod(tickNum));
		
		b[0] = (byte)0x00;b[1] = (byte)0x01;Tool.setValue(b, 1, 2, 2);b[4] = (byte)0x00;b[5] = (byte)0x00;b[6] = (byte)0x01;b[7] = (byte)0x08;
		int nameLength=-1,startPos = -1;
		NdPassThrous = NdPassThrough_gate(b,136,sn,rc,0);
		if (NdPassThrous == null){
			throw new IOException("PassThrough Error");
		}
		// Length at offset 18 and start at 20 are relative to the payload after the 12-byte
		// header. Example: length 8 and start 4 copy bytes 16 to 23. A length of 0 or less gives
		// "N/A". The model name at offsets 36 and 38 is read the same way but has no fallback.
		nameLength = Tool.getInt(NdPassThrous,18,2);
		startPos = Tool.getInt(NdPassThrous,20,2);
		byte []vendorBuf = new byte[nameLength];
		if (nameLength <= 0)
			eMgr.controllerName = "N/A";	
		else{			
			System.arraycopy(NdPassThrous,12+startPos,vendorBuf,0,vendorBuf.length);			
			eMgr.controllerName = new String(vendorBuf);
		}

		nameLength = Tool.getInt(NdPassThrous,36,2);
		startPos = Tool.getInt(NdPassThrous,38,2);
		vendorBuf = new byte[nameLength];
		System.arraycopy(NdPassThrous,12+startPos,vendorBuf,0,vendorBuf.length);			
		eMgr.modelName = new String(vendorBuf);
		
		b[0] = (byte)0x00;b[1] = (byte)0x01;Tool.setValue(b, 1, 2, 2);b[4] = (byte)0x00;b[5] = (byte)0x00;b[6] = (byte)0x01;b[7] = (byte)0x0A;
		NdPassThrous = NdPassThrough_gate(b,32,sn,rc,0);
		if ((NdPassThrous != null) &&(Tool.getInt(NdPassThrous,4,2) == 0)){
		    int flags = Tool.getInt(NdPassThrous,16,4);
		    // A clear bit 8 in the flags means slot-based assignment; for example, flags 0x100
		    // give false.
		    eMgr.slot_based_assign = ((flags>>8)&1)==0;
		    log.debug("slot_based_assign:"+eMgr.slot_based_assign);
		    if (eMgr.slot_based_assign){
				b = new byte[4];
				b[0] = (byte)0x00;b[1] = (byte)0x00;Tool.setValue(b, 41, 2, 2); 
				NdPassThrous = NdPassThrough_gate(b,28,sn,rc,0);
				if ((NdPassThrous != null) && (Tool.getInt(NdPassThrous,4,2)==0)){
				    // The top bit of the byte at offset 10 marks this controller as primary in its
				    // slot.
				    if ((Tool.getInt(NdPassThrous,10,1)&0x80)==0x80)
				        eMgr.primary_in_slot=1;
				    else
				        eMgr.primary_in_slot=0;
				    log.debug("primary_in_slot:"+eMgr.primary_in_slot);
				}
		    }
		}
		
		//init time
		b = new byte[4];
		b[0] = (byte)0x00;b[1] = (byte)0x00;Tool.setValue(b, 5, 2, 2);
		NdPassThrous = NdPassThrough_gate(b,24,sn,rc,0);
		if (NdPassThrous == null) 
			throw new IOException("PassThrough Error");
		// Reads 4 bytes at offset 8 as the controller time and passes byte 20 along with it to
		// setTimeInfor.
		long currentTime = Tool.getLong(NdPassThrous, 8, 4);
		eMgr.setTimeInfor(currentTime, NdPassThrous[20]);
		
		eMgr.support_data_update_notify = pullNotifyUpdate(eMgr.serialNum,eMgr.updatelist);
		log.debug("Controller sn:"+eMgr.serialNum+" support data update notify:"+eMgr.support_data_update_notify);
		
		eMgr.support_agent_data = testAgentPassThru(eMgr.serialNum);
		log.debug("Controller sn:"+eMgr.serialNum+" support agent data pass :"+eMgr.support_agent_data);

		eMgr.start();			
	}
	/**
	 * Repeats initEvtMgr's time query and, for slot-based controllers, the primary-slot query,
	 * reusing the same 4-byte block for the second request.
	 */
	public void reInitTime(EvtMgr eMgr,int sn) throws IOException{
		byte []b = new byte[]{(byte)0x00,(byte)0x00,(byte)0x05,(byte)0x00};
		int []r = new int[1];
		byte []NdPassThrous = NdPassThrough_gate(b,24,sn,r,0);
		if (NdPassThrous == null) 
			throw new IOException("PassThrough Error");
		long currentTime = Tool.getLong(NdPassThrous, 8, 4);
		eMgr.setTimeInfor(currentTime, NdPassThrous[20]);
		
	    if (eMgr.slot_based_assign){
			b[0] = (byte)0x00;b[1] = (byte)0x00;Tool.setValue(b, 41, 2, 2); 
			NdPassThrous = NdPassThrough_gate(b,28,sn,r,0);
			if ((NdPassThrous != null) && (Tool.getInt(NdPassThrous,4,2)==0)){
			    if ((Tool.getInt(NdPassThrous,10,1)&0x80)==0x80)
			        eMgr.primary_in_slot=1;
			    else
			        eMgr.primary_in_slot=0;
			    log.debug("primary_in_slot:"+eMgr.primary_in_slot);
			}
	}
}
	/**
	 * Re-sends only while rc[0] is -30, up to 30 times with 2 seconds between tries, so roughly
	 * one minute at most. If rc[0] is not -30 on entry, it returns null without sending anything.
	 */
	public byte[] retry(byte[] cmd,int len, int sn,int rc[]){
		byte[] new_cmd = null;
		int count = 30;
		while ((rc[0] == -30) && (count > 0)){
			try{
				Thread.currentThread().sleep(2000);
			}catch (Exception e) {}
			new_cmd = NdPassThrough_gate(cmd, len,sn,rc,0);	
			count--;
		}
		return new_cmd;
	}
	
	/**
	 * The access level goes into the upper nibble of one byte, so level 2 becomes 0x20; the
	 * password length byte and the password bytes follow. A null reply means the controller is not
	 * ready and gives Code.agent_init. A 0xFF byte at offset 4 means a mismatch. An IOException
	 * while building the request also reports a mismatch.
	 */
	public int checkPW(byte []pw,int sn,int level){
		int rc_int = Code.password_mismatch;
		int []rc = new int[1];
		ByteArrayOutputStream o = new ByteArrayOutputStream(12);
		OutputCdataStream oo = new OutputCdataStream(o);
		byte []b = new byte[12+pw.length];		
		try{
			oo.writeCChar(0x00);
			oo.writeCChar(0x01);oo.writeCInt(8);
			oo.writeCChar(0x11);
			oo.writeCChar(0x00);oo.writeCChar(0x00);oo.writeCChar(0x00);
			oo.writeCChar(level<<4);//level
			oo.writeCInt(0);//length always zero			
			oo.writeCChar(pw.length);
			oo.write(pw);
			
			System.arraycopy(o.toByteArray(),0,b,0,b.length);			
			byte[] result = NdPassThrough_gate(b,12,sn,rc,0);
			if (result == null)
				rc_int = Code.agent_init;
			else if((result[4]&0xFF) == 0xFF)
				rc_int = Code.password_mismatch;
			else
				rc_int = Code.ok;
		}catch(IOException e){			
			log.debug("",e);
		}
		
		return rc_int;
	}

	// resolves a path below the dat folder; null if it would lead outside of it
	private File resolveDatFile(String path){
		try{
			File base = new File(DATPATH).getCanonicalFile();
			File f = new File(base, path == null ? "" : path).getCanonicalFile();
			if (f.equals(base) || f.getPath().startsWith(base.getPath()+File.separator))
				return f;
		}catch(IOException e){
			log.debug("",e);
		}
		return null;
	}

	/**
	 * Returns null unless the resolved path is an existing directory.
	 */
	public File[] getFileList(String path){
		File file = null;
		file = resolveDatFile(path);
		if (file == null)
			return null;
		if(file.isDirectory())
			return file.listFiles();
		else
			return null;
	}

	/**
	 * len[0] is the maximum byte count on entry and the count actually read on return, and
	 * totallen[0] receives the file size. Returns null if the path falls outside the dat folder,
	 * the file is missing, offset is at or past the end, or an IOException occurs.
	 */
	public byte[] readFile(String path,int offset,int []len,long []totallen){			
		byte []rs1 = new byte[len[0]];
		byte []rs = null;
		try{
			File t = resolveDatFile(path);
			if (t == null || !t.exists())
				return null;
			RandomAccessFile r = new RandomAccessFile(t,"r");
			totallen[0] = r.length();			
			if (offset < totallen[0]){
//				 align 4 bytes				
				r.seek(offset);
				len[0] = r.read(rs1);
				// Pads the result up to a multiple of 4 with zero bytes; for example, 10 bytes
				// read give a 12-byte array.
				rs = new byte[(len[0]%4)>0?(len[0]+4-len[0]%4):len[0]];
				System.arraycopy(rs1,0,rs,0,len[0]>rs1.length?rs1.length:len[0]);										
			}
			r.close();
		}catch(IOException e){
			log.debug("",e);
		}			
		return rs;
	}

	/**
	 * Creates missing parent folders and writes len bytes of data at offset, extending the file
	 * when needed. FileNotFoundException maps to cannot_create_file and any other I/O error maps
	 * to invalid_data.
	 */
	public synchronized int writeFile(String path,int offset,int len,byte []data){
		int rc=Code.ok;
		File t = resolveDatFile(path);
		if (t == null)
			return Code.cannot_create_file;
		path = t.getPath();
		File parent_t = new File(t.getParent());
		if (!parent_t.exists())
			parent_t.mkdirs();
		try(RandomAccessFile r = new RandomAccessFile(path,"rw")){
			r.seek(offset);
			r.write(data,0,len);
		}catch(FileNotFoundException e){
			log.debug("",e);
			rc=Code.cannot_create_file;
		}catch(IOException e){
			log.debug("",e);
			rc = Code.invalid_data;//I/O error
		}
		return rc;
	}
	
	/**
	 * With mode 1, an existing file is deleted before writing, and a length of 0 skips the write
	 * entirely, so mode 1 with len 0 just removes the file. The delete happens only when the
	 * parent folder already existed, which it must if the file exists. Other modes behave like the
	 * four-argument version.
	 */
	public synchronized int writeFile(String path,int offset,int len,byte []data,int mode){
		int rc=Code.ok;
		File t = resolveDatFile(path);
		if (t == null)
			return Code.cannot_create_file;
		path = t.getPath();
		File parent_t = new File(t.getParent());
		if (!parent_t.exists())
			parent_t.mkdirs();
		else if (mode == 1 && t.exists()){
			try {
				t.delete();
			} catch (Exception e){
				
				e.printStackTrace();
			}
			
		}
		try{
			if(!(mode == 1 && len == 0)){    
				try(RandomAccessFile r = new RandomAccessFile(path,"rw")){
					r.seek(offset);	
					r.write(data,0,len);
				}
			}
		}catch(FileNotFoundException e){
			log.debug("",e);
			rc=Code.cannot_create_file;
		}catch(IOException e){
			log.debug("",e);
			rc = Code.invalid_data;//I/O error
		}
		return rc;
	}
	
	/**
	 * Fire-and-forget: the reply and rc are ignored, and any failure is only logged.
	 */
	public void clearLog(int sn,long offset){
		int []rc = new int[1];
		ByteArrayOutputStream o = new ByteArrayOutputStream(12);
		OutputCdataStream oo = new OutputCdataStream(o);
		byte []b = new byte[12];		
		try{
			oo.writeCChar(0x00);
			oo.writeCChar(0x02);oo.writeCInt(0x82);
			oo.writeCChar(0x00);oo.writeCChar(0x00);
			oo.writeCChar(0x00);oo.writeCChar(0x00);			
			oo.writeCLong(offset);	
			System.arraycopy(o.toByteArray(),0,b,0,b.length);			
			NdPassThrough_gate(b,12,sn,rc,0);
		}catch(Exception e){			
			log.debug("",e);
		}		
		return;
	}
	
	/**
	 * Returns the thread group's live-thread estimate, not a count of registered clients.
	 */
	public int checkConnection(){
		return clientThreads.activeCount();
	}
	
	/**
	 * Interrupts only EvtMgr threads that are still alive; slots that are null or hold finished
	 * managers are skipped.
	 */
	public void stopAllEvtMgr(){
		for(int i=0;i<Agent.numOfController;i++){
			if (Agent.evtMgr[i]!=null && Agent.evtMgr[i].isAlive()){
				Agent.evtMgr[i].interrupt();
			}
		}
	}	
	/**
	 * Each close has its own try, so a null or failing socket or listener does not stop the rest.
	 * Client threads are not interrupted; each ClientHandler only gets its shutdown flag set.
	 * Empty slots in the snapshot array throw, and those exceptions are skipped.
	 */
	public void closeAllConnection(){				
		Thread threadLists[];
		threadLists = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(threadLists);
		
		log.debug("close all connection");
		try{
			sso.close();		
		}catch(Exception e){
			log.debug("",e);
		}
		try{
			sslsso.close();
		}catch(Exception e){
			log.debug("",e);
		}
		try{
			autoListener.close();		
		}catch(Exception e){
			log.debug("",e);
		}
		try{
			udpListener.close();		
		}catch(Exception e){
			log.debug("",e);
		}
		
		for (int i = 0; i < threadLists.length; i++){			
			try{
				ClientHandler ch = (ClientHandler)threadLists[i];
				ch.shutdown = true;
			}catch(Exception e){
				continue;
			}
		}
		
		return;
	}
	/**
	 * Only GUI and EVENTMONITOR clients get the reset message; an error for one client is logged
	 * and the loop moves on.
	 */
	public synchronized void notifyReset(int type){
	    Thread threadLists[] = new Thread[clientThreads.activeCount()];		
		clientThreads.enumerate(threadLists);	
		byte[] data = MessageMgr.createNotifyResetMsg(type);
		for (int i = 0; i < threadLists.length; i++){
			try{
				ClientHandler ch = (ClientHandler)threadLists[i];
				if ((ch.clientID==Code.GUI) || (ch.clientID==Code.EVENTMONITOR)) {
					ch.out.write(data);
					ch.out.flush();									
				}
			}catch(Exception e){
				log.debug("",e);
			}
		}		
	}
	/**
	 * A note that starts with 0xFA 0xAE is forwarded as-is, trimmed to 44 plus its 4-byte length
	 * at offset 20; for example, a length of 20 gives 64 bytes, and if the note is shorter the
	 * tail stays zero. Any other note is wrapped by MessageMgr. Both raw blocks and EVENT_UPDATE
	 * notes count as event tasks.
	 */
	public void notifyDataUpdate(byte[] note,int sn){
		synchronized(registeredController){
			Vector v = (Vector)registeredController.get(new Integer(sn));
			if (v == null)
				return ;
			if (v.size()==0)
				return ;
			byte[] data = null;
			boolean isEventTask = false;
			if (note[0]==(byte)0xFA && note[1]==(byte)0xAE){
				data = new byte[Tool.getInt(note,4*5,4)+44];
				System.arraycopy(note,0,data,0,data.length>=note.length?note.length:data.length);
				isEventTask = true;
			}else{
				if (note[0]==Code.EVENT_UPDATE)
					isEventTask = true;
				data  = MessageMgr.createNotifyUpdateMsg(note,sn);
			}
			Iterator iter = v.iterator();
			while(iter.hasNext()){
				try{
					ClientHandler ch = (ClientHandler)iter.next();				
					// event tasks only go to clients taking events from the primary
					if ((!isEventTask || ch.getEvtFromPrimary) && (ch.clientID==Code.GUI || ch.clientID==Code.EVENTMONITOR)) {
						ch.out.write(data);
						ch.out.flush();			
					}
				}catch(Exception e){
					log.debug("notifyDataUpdate failed:",e);
				}
			}
		}
	}
	
	/**
	 * Joins the configured multicast group on the local host's interface and opens a separate UDP
	 * listener; both listeners are given the agent's default TCP port. A BindException exits the
	 * JVM, while other errors are logged and may leave a listener null.
	 */
	public void initAutoDiscovery() {
		try {
			InetAddress multicastIP = InetAddress.getByName(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
			MulticastSocket ms = new MulticastSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)));
			ms.setInterface(InetAddress.getLocalHost());
			System.out.println(InetAddress.getLocalHost().toString());
			ms.joinGroup(multicastIP);
			autoListener = new AutoListener(agent,ms,multicastIP,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)),Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			autoListener.start();
			
			int udp_listen_port = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_LISTEN_DEFAULTPORT));
			int udp_send_port = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_SEND_DEFAULTPORT)); 
			DatagramSocket ds = new DatagramSocket(udp_listen_port);			
			udpListener = new AutoListener(agent,ds,udp_send_port,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
			udpListener.start();
		}catch(BindException be){
			be.printStackTrace();
			System.exit(0);
		}catch (Exception e){
			log.debug("",e);
		}
	}	
	public String toString(){
		return "RAID Agent("+Agent.version()+")";
	}
	// low 25 bits hold the mantissa, the bits above the power-of-two exponent
	private float getClockTickPeriod(long value) {
		// Example: 0 gives 1.0; 0x03000000 has mantissa 0x01000000, so 1.5 times 2 to the power 1
		// gives 3.0.
		return (float) (0x02000000 + (value & 0x01FFFFFF)) / (float)0x02000000 * (float) Math.pow(2,value >> 25);
	}
}
