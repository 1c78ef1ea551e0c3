/*
 * Runs one client session of the agent on its own thread. It reads framed requests from the
 * socket, cuts them out of the byte stream and dispatches each one by opcode to a handler. Each
 * handler checks the session state and leaves the reply bytes in outMsgBytes. That state covers
 * login, the device password, agent authentication and event registration, and the handlers share
 * it through fields. Device locks live in the server's shared Locker map, keyed by device serial
 * number with the value "ip:port". After each read batch the thread may send a data-update notice,
 * and when the session ends it frees the client's locks and registrations and may stop or restart
 * the agent.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import tool.Tool;

public class ClientHandler extends Thread {

	static Logger log = Logger.getLogger("agent_log");
	
	Socket so;

	/**
	 * When a pass-through request has device id 0 and a SCSI code above this value, it goes to the
	 * VDS path instead of a controller.
	 */
	final int VDS_CODE = 0x90;
	/**
	 * A pass-through request whose 16-bit SCSI code at offset 50 equals this value goes to the
	 * snapshot agent.
	 */
	final int SNAPSHOT_AGENT_MAGIC_CODE = 0xFDFA;
	
	/**
	 * Receive buffer. handleInput replaces it with a larger array when carried-over bytes plus a
	 * new read would not fit.
	 */
	byte[] buf = new byte[0x101c];

	/**
	 * The request currently being handled. handleInput sets it, and every handler reads its
	 * fields.
	 */
	Message inMsg;

	/**
	 * isLogin is set by Login and cleared by Logout. isPWOK is set once a device password has
	 * passed checkPW, and UnLock clears it.
	 */
	boolean isLogin = false;
	boolean isPWOK = false;

	String clientIP;
	int clientPort;

	ControllerMgr server;
	BufferedInputStream in;
	BufferedOutputStream out;
	byte[] outMsgBytes;

	int clientID;
	/**
	 * Last event index acknowledged by this client, one slot per controller index. Login sets it
	 * up, and NotificationAck moves it forward.
	 */
	long[] ackIndex;
	/**
	 * Tail of a read that did not hold a whole message. handleInput puts it in front of the next
	 * read.
	 */
	byte[] leftbytes = null;
	int readbytes;
	/**
	 * Offset in buf of the next byte to scan. It is reset to 0 for each read and moved past every
	 * message once that message is answered.
	 */
	int bufPos = 0;
	byte proMaj, proMin;

	/**
	 * Set by a pass-through whose command changes controller data. run sends the notice once the
	 * whole read batch is answered, then clears these fields.
	 */
	boolean notifyUpdate = false;
	byte[] notifyUpdateData;
	int notifyUpdateID = 0;

	boolean shutdown = false;
	int shutdownop = 0; // 0:do nothing, 1:shutdown, 2:restart

	/**
	 * isAgentAuthenticate gates the agent configuration commands. It is set by the agent password
	 * or by the proxy key check.
	 */
	boolean isAgentAuthenticate = false;
	boolean asGuest = false;
	ArrayList<SCSIDevice> scsiDevices = new ArrayList<SCSIDevice>();
	boolean isProxyAuthenticate = false;
	boolean useSSL = false;
	boolean VDSINIT = false;
	OutputCdataStream oms = null;
	/**
	 * Once set by Register_Primary, event queries and log clearing are forwarded to the controller
	 * instead of being served from the local event manager.
	 */
	boolean getEvtFromPrimary = false;
	
	/**
	 * Names the thread after the peer address and puts it in the given group. Streams are opened
	 * only when run starts.
	 */
	public ClientHandler(Socket so, ControllerMgr server, ThreadGroup group,
			boolean useSSL) {
		super(group, so.getInetAddress().toString());
		this.so = so;
		this.server = server;
		this.useSSL = useSSL;
	}

	/**
	 * Main session loop. It runs until a shutdown request, end of stream, or an exception. An
	 * exception releases the locks and registrations the same way as a normal disconnect.
	 */
	public void run() {
		try {
			in = new BufferedInputStream(so.getInputStream());
			out = new BufferedOutputStream(so.getOutputStream());
			// The loop does not end for the request that sets shutdown until the rest of that read
			// batch has been answered.
			while (shutdown != true) {
				readbytes = in.read(buf);// this read is block

				if (readbytes != -1) {
					// Each read is scanned from the start. Carried-over bytes are merged in at the
					// front inside handleInput.
					bufPos = 0;
					// handleInput returns true once per whole message found, so one read that
					// holds several requests is answered in order.
					while (handleInput()) {
						outMsgBytes = null;
						int status;
						// Over SSL the header CRC is not checked, and the request is treated as
						// valid.
						if (this.useSSL == true) {
							status = Code.ok;
						} else {
							status = inMsg.checkHeaderCRC();
						}
						int packetCode = inMsg.getValue(inMsg.FD_REQUESTID);

						Tool.printHexBytes(inMsg.msg, "Packet("
								+ packetCode + ")IN:      ");

						if (status == Code.ok) {
							int sn = inMsg.getValue(inMsg.FD_DEVICEID);

							EvtMgr ctlrEvtMgr;

							// If flag byte 0x27 (39) is nonzero, a positive 4-byte serial at 0x20
							// (32) takes the place of the header device id. handleNdPassThrough
							// reads the same two fields.
							if (Tool.getInt(inMsg.msg, 0x27, 1) != 0) {
								if (Tool.getInt(inMsg.msg, 0x20, 4) > 0) {
									sn = Tool.getInt(inMsg.msg, 0x20, 4);
								}
							}
							ctlrEvtMgr = server.getEvtMgrBySn(sn);
							// For a flagged request whose controller takes agent data, the whole
							// message is forwarded, whatever its opcode.
							if (Tool.getInt(inMsg.msg, 0x27, 1) != 0
									&& ctlrEvtMgr != null
									&& ctlrEvtMgr.support_agent_data == true) {
								status = handleNdPassThrough(true);
							} else {
								switch (inMsg.getValue(inMsg.FD_OPCODE)) {
								case Code.LogIn:
									status = handleLogin();
									break;
								case Code.LogOut:
									status = handleLogout();
									break;
								case Code.Lock:
									status = handleLock();
									break;
								case Code.UnLock:
									status = handleUnLock();
									break;
								case Code.LockAnyway:
									status = handleLockAnyway();
									break;
								case Code.Register:
									status = handleRegister();
									break;
								case Code.NewRegister:
									status = handleNewRegister();
									break;
								case Code.UnRegister:
									status = handleUnRegister();
									break;
								case Code.NewUnRegister:
									status = handleNewUnRegister();
									break;
								case Code.Sync_SMP:
									status = handleSyncSMP();
									break;
								case Code.GetEvent:
									status = handleGetEvent();
									break;
								case Code.GetEventIdx:
									status = handleGetEventIdx();
									break;
								case Code.GetAllComm:
									status = handleGetAllComm();
									break;
								case Code.GetAllCommCount:
									status = handleGetAllCommCount();
									break;
								case Code.NdPassThrough:
									status = handleNdPassThrough(false);
									break;
								case Code.PassThrough:
									status = handleNdPassThrough(true);
									break;
								case Code.Alive:
									// no response is sent for this opcode
									bufPos += inMsg.msg.length;
									continue;
								case Code.QueryMode:
									status = handleQueryMode();
									break;
								case Code.Authenticate:
									status = handleAuthenticate();
									break;
								case Code.NotificationAck:
									status = handleNotificationAck();
									break;
								case Code.ForceLock:
									status = handleForceLock();
									break;
								case Code.ReadFile:
									status = handleReadFile();
									break;
								case Code.WriteFile:
									status = handleWriteFile();
									break;
								case Code.ReadFileExt:
									status = handleReadFileExt();
									break;
								case Code.WriteFileExt:
									status = handleWriteFileExt();
									break;
								case Code.ClearLog:
									status = handleClearLog();
									break;
								case Code.Agent_Authenticate:
									status = handleAgentAuthenticate();
									break;
								case Code.Agent_Set_Password:
									status = handleAgentSetPWD();
									break;
								case Code.Agent_SSL:
									status = handleSSL();
									break;
								case Code.Agent_PORT:
									status = handlePort();
									break;
								case Code.Agent_AutoDiscovery_IP_Port:
									status = handleAutoDiscovery();
									break;
								case Code.Agent_Get_Config_Infor:
									status = handleGetConfigInfor();
									break;
								case Code.Agent_Save_Config_Infor:
									status = handleSaveConfigInfor();
									break;
								case Code.Agent_Pull_Event_Period:
									status = handlePullPeriod();
									break;
								case Code.Agent_Reset_Shutdown:
									status = handleResetShutdown();
									break;
								case Code.Agent_Get_Host_Device_List:
									status = handleGetHostDeviceList();
									break;
								case Code.Agent_Get_Host_Device_Infor:
									status = handleGetHostDeviceInfor();
									break;

								case Code.SCANSCSIBUS:
									status = handleScanScsiBus();
									break;
								case Code.CheckLinkStatus:
									status = handleCheckLinkStatus();
									break;
								case Code.Agent_PAUSE_SCANSCSI:
									status = handlePauseScanScsi();
									break;
								case Code.Agent_VDS_Support:
									status = handleVDSSupport();
									break;
								case Code.Agent_PAUSE_NRC:
									status = handlePauseNRC();
									break;
								case Code.Agent_START_NRC:
									status = handleStartNRC();
									break;
								case Code.EonPath_Command:
									status = handleEonPathCmd();
									break;
								case Code.Agent_Proxy_Key_Authenticate:
									status = handleProxyKeyAuthenticate();
									break;
								case Code.Agent_Get_Host_Name:
									status = handleGetHostName();
									break;
								case Code.Agent_Get_Host_Directory_View:
									status = handleGetHostDirView();
									break;
								case Code.GetFileList:
									status = handleGetFileList();
									break;
								case Code.Register_Primary:	
									status = handleRegister_primary();
									break;
								default:
									status = Code.invalid_command;
									break;
								}
							}
						}
						// A failing handler, or one that left no reply bytes, gets a generic reply
						// carrying the status. So a handler that only returns Code.ok still
						// answers with an ok status message.
						if ((status != Code.ok)
								|| (outMsgBytes == null))
							outMsgBytes = MessageMgr.createErrorMsg(inMsg,
									status);

						Tool.printHexBytes(outMsgBytes, "Packet("
								+ packetCode + ")OUT("+status+"):");

						out.write(outMsgBytes);
						out.flush();
						// The scan moves on only after the reply is sent. Each message is
						// inMsg.msg.length bytes, which is msgLen + 44.
						bufPos += inMsg.msg.length;
					}
					// This is sent once per read, after all its messages. If several requests in
					// the batch set it, only the data and id from the last one are sent.
					if (notifyUpdate) {
						server.notifyDataUpdate(notifyUpdateData,
								notifyUpdateID);
						notifyUpdate = false;
						notifyUpdateData = null;
						notifyUpdateID = 0;
					}
				} else {// read error
					// End of stream: frees every lock this client holds and every event
					// registration, then closes the socket.
					log.debug("Client finish");
					releaseLocker();
					server.releaseAllRegister(this);
					so.close();
					break;
				}
			}

			// Set by Agent_Reset_Shutdown. Value 1 exits the agent and value 2 resets it, after
			// all event managers stop and all connections close.
			if (shutdownop != 0) {
				server.stopAllEvtMgr();
				server.notifyReset(shutdownop);
				server.closeAllConnection();
				
				if(shutdownop == 1){
					server.agent.exit();
				} else if(shutdownop == 2){
					server.agent.reset();
				}
			}
		} catch (Exception e) {
			log.debug("client stop", e);
			releaseLocker();
			server.releaseAllRegister(this);
			try {
				so.close();
			} catch (IOException e1) {
			}
		}
		log.debug("client session stop");
	}

	// return true : a suecess message found
	// return false : no need to handle back message
	private boolean handleInput() {
		// Finds the next whole message from bufPos. A message starts with the 2-byte magic code,
		// has a 44-byte header and a 4-byte body length at header offset 20. For example, with
		// readbytes 100 and magic at 0 with length 40, the message needs 84 bytes and is returned.
		// With length 80 it needs 124 bytes, so the 100 bytes from bufPos on are kept for the next
		// read.
		boolean ret = false;
		int msgLen;

		// Carried-over bytes go first and the new read follows them. For example, 10 kept bytes
		// and a 50-byte read give a 60-byte buffer with readbytes 60.
		if (leftbytes != null) {
			log.debug("client handleInput has left");
			byte[] tmp = new byte[readbytes];
			System.arraycopy(buf, 0, tmp, 0, tmp.length);

			// If the buffer grows, the new array holds every byte. It is also the array that later
			// reads fill.
			if (readbytes + leftbytes.length > buf.length) {
				buf = new byte[readbytes + leftbytes.length];
			}
			System.arraycopy(leftbytes, 0, buf, 0, leftbytes.length);
			System.arraycopy(tmp, 0, buf, 0 + leftbytes.length, tmp.length);
			readbytes += leftbytes.length;
			leftbytes = null;
			tmp = null;
		}

		// the last byte is kept, as it may start a header
		for (; bufPos < readbytes - 1; bufPos++) {
			// The scan stops one byte early because the magic code is two bytes wide.
			if (Tool.getInt(buf, bufPos, 2) == Code.Magic_Code) {
				// a message not read whole yet is kept from its header on
				if ((readbytes - bufPos) <= 40)
					break;
				// The length field starts 20 bytes into the header. The full message size is this
				// length plus the 44-byte header.
				msgLen = Tool.getInt(buf, bufPos + 20, 4);

				if ((readbytes - bufPos) < (msgLen + 44))
					break;
				else {
					byte[] msgBytes = new byte[msgLen + 44];
					System.arraycopy(buf, bufPos, msgBytes, 0, msgBytes.length);
					inMsg = new Message(msgBytes);

					return true;
				}
			}
		}

		// Bytes from the first unfinished header, or the last unscanned byte, are saved. When the
		// scan reached the end exactly, nothing is carried over.
		if (bufPos < readbytes) {
			// save left bytes for next time
			leftbytes = new byte[readbytes - bufPos];
			System.arraycopy(buf, bufPos, leftbytes, 0, leftbytes.length);
		} else if (bufPos == readbytes) {
			leftbytes = null;
		}

		return ret;
	}

	/**
	 * Gives no reply body. run turns the status into the reply, which is ok when the agent
	 * supports VDS.
	 */
	private int handleVDSSupport() {
		int status = Code.ok;
		if (server.agent.isSupportVDS == false)
			status = Code.not_supported_platform;
		return status;
	}

	// 1. authenticate login message
	// 2. create proper login response message
	private int handleLogin() {
		int status = Code.ok;
		// Protocol major and minor come from bytes 42 and 43. They stay for the session and pick
		// reply formats in later handlers.
		proMaj = inMsg.msg[42];
		proMin = inMsg.msg[43];

		// The client is refused when its version is newer than the agent's. For example, with the
		// agent at 4.2, a 4.3 or 5.0 client gets unsupported_protocol_version, while 4.1 and 3.9
		// are accepted.
		if (proMaj > Agent.PRO_MAJOR || (proMaj == Agent.PRO_MAJOR && proMin > Agent.PRO_MINOR))
			return Code.unsupported_protocol_version;

		clientID = inMsg.msg[40];

		// A client that identifies as SUPER counts as proxy-authenticated. Pass-through then needs
		// no device password.
		if (clientID == Code.SUPER) {
			isProxyAuthenticate = true;
		}
		setClientIP();// set client IP and port.
		isLogin = true;

		// Each controller's acknowledged index starts at its event manager's current index. Slots
		// for dead or missing managers start at 0, so earlier events count as acknowledged.
		ackIndex = new long[Agent.numOfController];
		for (int i = 0; i < ackIndex.length; i++) {
			if (Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive() == true) {
				ackIndex[i] = Agent.evtMgr[i].agentIndex;
			} else
				ackIndex[i] = 0;
		}

		outMsgBytes = MessageMgr.createLoginMsg(inMsg, proMaj, proMin);

		return status;
	}

	private int handleLogout() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
		isLogin = false;
		return status;
	}

	/**
	 * Takes the device lock for this client. If another entry already holds it, the reply names
	 * the holder and the status is still ok. Otherwise the password at offset 52, with its seed at
	 * 44, must pass checkPW. The exception is "guest" in any case, which locks without a password
	 * check and without setting isPWOK.
	 */
	private int handleLock() {
		int status = Code.ok;

		Object obj;

		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if (!server.isGoodDeviceId(sn)) {
			return Code.invalid_device_id;
		}

		obj = server.Locker.get(new Integer(sn));

		// The existing holder may be this same client. The reply then reports it as the holder and
		// the lock is unchanged.
		if (obj != null) // locked
		{
			outMsgBytes = MessageMgr.createLockMsg(inMsg, sn, obj.toString(),
					proMaj, proMin);
			return status;
		}

		int nPWLen = inMsg.getValue(inMsg.FD_PWDLEN);

		int seed = Tool.getInt(inMsg.msg, 44, 4);
		byte[] pw = new byte[nPWLen];

		if (nPWLen != 0)
			System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW
		String spw = new String(pw);
		if (spw.equalsIgnoreCase("guest") == true) {
			asGuest = true;
		} else {
			status = server.checkPW(pw, sn, seed);

			if (status != Code.ok)
				return status;
			isPWOK = true;
		}

		// The lock value is this client's "ip:port". UnLock, ForceLock and releaseLocker compare
		// against that same string.
		server.Locker.put(new Integer(sn), clientIP + ":" + clientPort);

		outMsgBytes = MessageMgr.createLockMsg(inMsg, sn, null, proMaj, proMin);

		return status;
	}

	/**
	 * Like Lock, but the password is always checked and the lock is taken even when someone else
	 * holds it. The previous holder is notified, and the reply names them.
	 */
	private int handleForceLock() {
		int status = Code.ok;

		Object obj;
		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if (!server.isGoodDeviceId(sn))
			return Code.invalid_device_id;

		int nPWLen = inMsg.getValue(inMsg.FD_PWDLEN);

		int seed = Tool.getInt(inMsg.msg, 44, 4);
		byte[] pw = new byte[nPWLen];

		if (nPWLen != 0)
			System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW

		if ((status = server.checkPW(pw, sn, seed)) != Code.ok)
			return status;

		isPWOK = true;

		obj = server.Locker.get(new Integer(sn));

		// No change notice is sent when the lock was free or already held by this client.
		if ((obj != null) && (!obj.equals(clientIP + ":" + clientPort))) // change
																			// locker
		{
			server.notifyLockHolderChange(obj.toString(), clientIP + ":"
					+ clientPort, sn);
		}

		server.Locker.put(new Integer(sn), clientIP + ":" + clientPort);

		outMsgBytes = MessageMgr.createForceLockMsg(inMsg, sn,
				obj == null ? null : obj.toString(), proMaj, proMin);

		return status;
	}

	/**
	 * Takes over the lock with no password in the request. A password must already have passed in
	 * this session through Lock, ForceLock or Authenticate.
	 */
	private int handleLockAnyway() {
		int status = Code.ok;

		Object obj;
		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		if (!server.isGoodDeviceId(sn))
			return Code.invalid_device_id;

		// carries no password, so the client must have given one before
		if (!isPWOK)
			return Code.not_authenticated;

		obj = server.Locker.get(new Integer(sn));

		if ((obj != null) && (!obj.equals(clientIP + ":" + clientPort))) // change
																			// locker
		{
			server.notifyLockHolderChange(obj.toString(), clientIP + ":"
					+ clientPort, sn);
		}

		server.Locker.put(new Integer(sn), clientIP + ":" + clientPort);

		outMsgBytes = MessageMgr.createForceLockMsg(inMsg, sn,
				obj == null ? null : obj.toString(), proMaj, proMin);

		return status;
	}

	private int handleScanScsiBus() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		// Constructs a ScanThread for the agent and answers at once with a status-only reply.
		new ScanThread(server.agent);

		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	private int handlePauseNRC() {
		int status = Code.ok;

		if (!isLogin) {
			return Code.not_logged_in;
		}
		// The device serial here is a 2-byte field at offset 40, not the header device id.
		int sn = Tool.getInt(inMsg.msg, 40, 2);
		server.pauseNRC(sn);
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	private int handleStartNRC() {
		int status = Code.ok;

		if (!isLogin) {
			return Code.not_logged_in;
		}
		server.startNRC();
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	/**
	 * Only the current holder can unlock. Unlocking also drops the password and guest state, so
	 * file and LockAnyway commands need a new password check.
	 */
	private int handleUnLock() {
		int status = Code.ok;

		Object obj;
		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		if (!server.isGoodDeviceId(sn))
			return Code.invalid_device_id;

		obj = server.Locker.get(new Integer(sn));

		if (obj == null)
			return Code.not_locked;

		if (!obj.equals(clientIP + ":" + clientPort)) // not locker
			return Code.not_lock_holder;

		isPWOK = false;
		asGuest = false;
		server.Locker.remove(new Integer(sn));

		outMsgBytes = MessageMgr.createUnLockMsg(inMsg, sn);

		return status;
	}

	private int handleQueryMode() {
		int status = Code.ok;
		if (!isLogin)
			return Code.not_logged_in;

		outMsgBytes = MessageMgr.createQueryMsg(inMsg, proMaj, proMin);

		return status;
	}

	private int handleGetAllComm() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		// The reply is built while holding the server's monitor, so other threads that lock on the
		// server cannot change its data meanwhile.
		synchronized(server){
			outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg, proMaj, proMin);
			
		}
		
		return status;
	}

	private int handleGetAllCommCount() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);
		return status;
	}

	/**
	 * Forwards the whole request to the controller's agent-data path. It is allowed only when that
	 * controller supports agent data.
	 */
	private int handleSyncSMP() {
		int status = Code.ok;
		byte[] rtMsg = null;
		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		EvtMgr ctlrEvtMgr = server.getEvtMgrBySn(sn);
		if (ctlrEvtMgr == null
				|| ctlrEvtMgr.support_agent_data == false) {
			return Code.invalid_command;
		}

		// Single-element array that AgentPassThru fills with its result code.
		final int[] code = new int[1];
		// retry until a response arrives or the connection is closed
		while (!so.isClosed() && !isPeerClosed()) {
			rtMsg = server.AgentPassThru(inMsg.msg, sn, code, 0);
			if (rtMsg != null) {
				break;
			}
			// Codes -30 and -28 end the wait at once with agent_busy. Any other failure waits 6
			// seconds and tries again until the socket or the peer closes.
			if (code[0] == -30 || code[0] == -28) {
				return Code.agent_busy;
			}
			log.debug("handleSyncSMP->agent no response, in retry block until connection broken");
			try{
				Thread.sleep(6000);
			} catch(Exception e)
			{
			}
		}
		outMsgBytes = rtMsg;

		return status;
	}

	/**
	 * Sends a SCSI pass-through request to one of four places: the snapshot agent, the VDS path, a
	 * controller's agent-data path, or the plain controller gate. A controller command is the
	 * bytes from offset 48, and its length is the input size minus 8. A typical case uses the
	 * password checked by Lock, which is needed when need_password is set.
	 */
	private int handleNdPassThrough(boolean need_password) {
		int status = Code.ok;
		boolean is_sas_local = false;
		if (!isLogin)
			return Code.not_logged_in;
			
		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		// Flag byte 39 with a positive serial at 32 marks a local request. Such requests skip the
		// password check and get the controller's reply forwarded unwrapped.
		if (Tool.getInt(inMsg.msg, 39, 1) != 0) {
			if (Tool.getInt(inMsg.msg, 32, 4) > 0) {
				sn = Tool.getInt(inMsg.msg, 32, 4);
				is_sas_local = true;
			}
		}

		// Snapshot and VDS commands are served before device-id and password checks.
		if ((Tool.getInt(inMsg.msg, 50, 2)) == SNAPSHOT_AGENT_MAGIC_CODE) {
			if (server.agent.isSupportSnapshotAgt == false) {
				return Code.not_supported_platform;
			} else {
				int scsiLen = inMsg.getValue(inMsg.FD_INPUTSIZE) - 8;
				byte[] scsiCmd = new byte[scsiLen];
				System.arraycopy(inMsg.msg, 48, scsiCmd,
						0, scsiLen);

				byte[] rtMsg = server.sendSnapshotCfgCmd(scsiCmd, scsiLen);

				outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
				return status;
			}
		} else if (sn == 0 && (Tool.getInt(inMsg.msg, 50, 2)) > VDS_CODE) {
			if(server.agent.isSupportVDS == false){
				return Code.not_supported_platform;
			}
			
			int scsiLen = inMsg.getValue(inMsg.FD_INPUTSIZE) - 8;
			byte[] scsiCmd = new byte[scsiLen];
			System.arraycopy(inMsg.msg, 48, scsiCmd, 0, scsiLen);
			
			byte[] rtMsg = server.sendVDSCmd(scsiCmd, scsiLen);
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
			return status;
		}

		if (!server.isGoodDeviceId(sn))
			return Code.invalid_device_id;

		// Proxy-authenticated sessions skip the device password.
		if (isProxyAuthenticate) {
			need_password = false;
		}

		// Without a password this reports not_locked. Guest locks also end here, because they
		// never set isPWOK.
		if (is_sas_local == false && need_password && !isPWOK)
			return Code.not_locked;

		int scsiLen = inMsg.getValue(inMsg.FD_INPUTSIZE) - 8;
		int outputSize = inMsg.getValue(inMsg.FD_OUTPUTSIZE);
		byte[] scsiCmd = null;
		if (is_sas_local == false) {
			scsiCmd = new byte[scsiLen];
			System.arraycopy(inMsg.msg, 48, scsiCmd, 0,
					scsiLen);
		}

		final int[] code = new int[1];
		byte[] rtMsg = null;
		
		EvtMgr ctlrEvtMgr = server.getEvtMgrBySn(sn);

		// Only SCSI code 8 with byte 52 equal to 1 and byte 56 equal to 0 or 2 takes the
		// single-attempt gate call with mode 2. Everything else, including all local requests,
		// uses the retry loop below.
		if (is_sas_local == true
				|| Tool.getInt(inMsg.msg, 50, 2) != 8
				|| !(Tool.getInt(inMsg.msg, 52, 1) == 1 && (Tool
						.getInt(inMsg.msg, 56, 1) == 0 || Tool
						.getInt(inMsg.msg, 56, 1) == 2))) {
	
			// retry until a response arrives or the connection is closed
			while (!so.isClosed() && !isPeerClosed()) {
				// The plain gate is used unless the request is flagged (byte 39, or byte 46 equal
				// to 2) and the controller supports agent data. In that case the raw message is
				// forwarded and the raw reply is kept.
				if ((Tool.getInt(inMsg.msg, 39, 1) == 0 && Tool.getInt(inMsg.msg, 46, 1) != 2)
						|| ctlrEvtMgr == null || ctlrEvtMgr.support_agent_data == false) {
					rtMsg = server.NdPassThrough_gate(scsiCmd, outputSize, sn, code, 0);
				} else {
					rtMsg = server.AgentPassThru(inMsg.msg, sn, code, 0);
					is_sas_local = true;
				}
				if (rtMsg != null) {
					break;
				}
				if (code[0] == -30 || code[0] == -28) {
					return Code.agent_busy;
				}
				log.debug("agent no response, in retry block until connection broken");
				try{
					Thread.sleep(6000);
				} catch(Exception e)
				{
				}
			}
		} else {
			// The mode-2 call is tried once. Failure reports agent_busy for codes -30 and -28, and
			// agent_not_in_active_mode for anything else.
			rtMsg = server.NdPassThrough_gate(scsiCmd, outputSize, sn, code, 2);
			if (rtMsg == null) {
				if (code[0] != -30
						&& code[0] != -28) {
					log.debug("agent_not_in_active_mode");
					return Code.agent_not_in_active_mode;
				} else {
					return Code.agent_busy;
				}
			}
		}
		if (rtMsg == null) {
			return Code.agent_not_in_active_mode;
		}

		// The agent builds its own change notice only for controllers that do not send data-update
		// notices themselves.
		if (ctlrEvtMgr != null
				&& ctlrEvtMgr.support_data_update_notify == false) {
			if (needNotifyUpdate(inMsg.msg)) {
				notifyUpdate = true;
				notifyUpdateID = sn;
			}
		}

		// Raw agent-data replies are already whole messages. Gate replies are wrapped in a
		// pass-through response.
		if (is_sas_local == true) {
			outMsgBytes = rtMsg;
		} else {
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
		}
		return status;
	}

	/**
	 * Builds a 16-byte EVENT_UPDATE notice carrying the cleared log index and sends it to the
	 * device's registered clients at once.
	 */
	private void sendEventClearUpdate(long index, int sn){
		byte[] data = new byte[16];
		data[0] = Code.EVENT_UPDATE;
		Tool.setValue(data, index, 2, 4);
		server.notifyDataUpdate(data, sn);
	}
	
	/**
	 * Decides from the SCSI code at offset 50, and sub-fields after it, whether the request
	 * changes controller data. If so, it stores a 16-byte notice for run to send: an update
	 * opcode, a 0 byte, then fields copied from the request. The notice buffer is rebuilt on every
	 * call.
	 */
	private boolean needNotifyUpdate(byte[] scsiCmd) {
		boolean ret = false;
		int int_buf_len;
		byte[] buf = null;

		if (proMaj >= 4) {
			int_buf_len = 28;
		} else {
			int_buf_len = 16;
		}
		buf = new byte[int_buf_len];
		ByteArrayOutputStream tmpMemOutputStream = new ByteArrayOutputStream(16);
		oms = new OutputCdataStream(tmpMemOutputStream);
		int scsiCode = Tool.getInt(scsiCmd, 50, 2);
		int opcode = 0;

		try {
			switch (scsiCode) {
			// Code 1 produces a notice for a page write when bytes 54 and 55 are both 1 and byte
			// 59 is 0x2b or 0x2d. It produces a data-service notice when byte 64 is one of the
			// listed service types, copying eight id bytes whose offset depends on bytes 64 and
			// 65.
			case 0x01:
				if (scsiCmd[54] == 1 && scsiCmd[55] == 1
						&& (scsiCmd[59] == 0x2b || scsiCmd[59] == 0x2d)) {
					ret = true;
					opcode = Code.PAGE_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[54]);
					oms.writeCChar(scsiCmd[55]);
					oms.writeCLong(0);
					oms.writeCLong(0);
				} else if (scsiCmd[54] == 1 && scsiCmd[55] == 2
						&& Tool.getInt(scsiCmd, 62, 2) == 1
						&& (scsiCmd[64] == 0x12 || scsiCmd[64] == 0x14
							|| scsiCmd[64] == 0x21 || scsiCmd[64] == 0x23
							|| scsiCmd[64] == 0x25 || scsiCmd[64] == 0x22
							|| scsiCmd[64] == 0x33 || scsiCmd[64] == 0x34)) {
					ret = true;
					opcode = Code.DATASERVICE_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[64]);
					oms.writeCChar(scsiCmd[65]);
					if(scsiCmd[65] == 0x01){
						if (scsiCmd[64] == 0x21) { // 33
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[72 + ii]);
							}
						} else if (scsiCmd[64] == 0x22) { // 34
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[68 + ii]);
							}
						} else {
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[68 + ii]);
							}
						}
					} else if(scsiCmd[65] == 0x02){
						for (int ii = 0; ii < 8; ii++) {
							oms.writeCChar(scsiCmd[76 + ii]);
						}
					} else if(scsiCmd[65] == 0x11){
						if (scsiCmd[64] == 0x21) { // 33
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[72 + ii]);
							}
						} else if (scsiCmd[64] == 0x22) { // 34
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[68 + ii]);
							}
						} else {
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[76 + ii]);
							}
						}
					} else if(scsiCmd[65] == 0x12){
						if (scsiCmd[64] == 0x21) { // 33
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[80 + ii]);
							}
						} else if (scsiCmd[64] == 0x22) { // 34
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[76 + ii]);
							}
						} else if(scsiCmd[64] == 0x25){ // 37
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[80 + ii]);
							}
						} else {
							for (int ii = 0; ii < 8; ii++) {
								oms.writeCChar(scsiCmd[84 + ii]);
							}
						}
					} else {
						for (int ii = 0; ii < 8; ii++) {
							oms.writeCChar(0);
						}
					}
				}
				break;
			case 0x02:
				if (Tool.getInt(scsiCmd, 56, 2) != 0 || (scsiCmd[54] == 2 && scsiCmd[55] == 1)) {
					ret = true;
					opcode = Code.PAGE_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[54]);
					oms.writeCChar(scsiCmd[55]);
					oms.writeCLong(0);
					oms.writeCLong(0);
				}
				break;
			case 0x33:
			case 0x34:
			case 0x37:
				ret = true;
				opcode = Code.LDLV_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCLong(Tool.getLong(scsiCmd, 52, 4));
				oms.writeCInt(0);
				oms.writeCLong(0);
				break;
			case 0x63:
			case 0x64:
			case 0x65:
			case 0x66: // 102
				ret = true;
				opcode = Code.LDLV_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCLong(Tool.getLong(scsiCmd, 52, 4));
				oms.writeCInt(2);
				oms.writeCLong(0);
				break;
			case 0x24:
				if (scsiCmd[56] == 0 || scsiCmd[56] == 5
						|| (scsiCmd[56] == 9 && (scsiCmd[58] == 1 || scsiCmd[58] == 0x10
								|| scsiCmd[58] == 0x11 || scsiCmd[58] == 0x14 || scsiCmd[58] == 0x17))) {
					ret = true;
					opcode = Code.DISK_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[52]);
					oms.writeCChar(scsiCmd[53]);
					oms.writeCChar(scsiCmd[56]);
					oms.writeCChar(scsiCmd[58]);
					oms.writeCChar(0);
					oms.writeCChar(0);
					oms.writeCLong(0);
				}
				break;
			case 0x35:
				ret = true;
				opcode = Code.DISK_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCChar(scsiCmd[52]);
				oms.writeCChar(scsiCmd[53]);
				oms.writeCLong(0);
				oms.writeCLong(0);
				break;
			case 0x08:
				if (scsiCmd[52] != 2 && scsiCmd[52] != 3
						&& scsiCmd[52] != 0x11 && scsiCmd[52] != 0x13
						&& scsiCmd[52] != 0x21 && scsiCmd[52] != (byte) 0x82
						&& (scsiCmd[52] != 0x14 || (scsiCmd[56] != 0 && scsiCmd[56] != 2))
						&& (scsiCmd[52] != (byte) 0x84 || scsiCmd[56] != 0x21)
						&& scsiCmd[52] == (byte) 0x84
						&& (scsiCmd[56] == 0x11 || scsiCmd[56] == 0x12 || scsiCmd[56] == 2)
						&& (scsiCmd[52] != (byte) 0x87 || scsiCmd[56] == 4)) {
					ret = true;
					opcode = Code.MISCCMD_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[52]);
					oms.writeCChar(scsiCmd[56]);
					if ((scsiCmd[52] == 0x14)
							&& (scsiCmd[56] == 1 || scsiCmd[56] == 3)) {
						oms.writeCLong(Tool.getInt(scsiCmd, 60, 4));
						oms.writeCLong(Tool.getInt(scsiCmd, 64, 4));
					} else {
						oms.writeCLong(0);
						oms.writeCLong(0);
					}
				}
				break;
			case 0x12:
				ret = true;
				opcode = Code.CHANNEL_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCChar(scsiCmd[52]);
				oms.writeCChar(scsiCmd[53]);
				oms.writeCLong(0);
				oms.writeCLong(0);

				break;
			case 0x42:
				ret = true;
				opcode = Code.PARTITION_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCLong(Tool.getLong(scsiCmd, 52, 4));
				oms.writeCInt(0);
				oms.writeCLong(0);

				break;
			case 0x23:
				if (Tool.getInt(scsiCmd, 56, 2) != 0) {
					ret = true;
					opcode = Code.DISK_UPDATE;
					oms.writeCChar(opcode);
					oms.writeCChar(0);
					oms.writeCChar(scsiCmd[52]);
					oms.writeCChar(scsiCmd[53]);
					oms.writeCLong(0);
					oms.writeCLong(0);
				}
				break;
			case 0x8a:
				ret = true;
				opcode = Code.STATISTICS_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCChar(scsiCmd[52]);
				oms.writeCChar(scsiCmd[53]);
				oms.writeCLong(0);
				oms.writeCLong(0);

				break;
			case 0x52:
			case 0x53:
				ret = true;
				opcode = Code.MAPPING_UPDATE;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCChar(scsiCmd[52]);
				oms.writeCChar(scsiCmd[53] & 0x0F);
				oms.writeCChar(scsiCmd[54]);
				oms.writeCChar(0);
				oms.writeCInt(0);
				oms.writeCLong(0);

				break;
			default:
				tmpMemOutputStream = null;
			}
			if (out != null) {
				oms.writeCInt(scsiCode);
				if (scsiCode == 0x23) {
					oms.writeCInt(scsiCmd[60]);
				} else {
					oms.writeCInt(0);
				}
			}

			// Only the first 16 bytes of the built record become the notice.
			if (ret == true) {
				notifyUpdateData = new byte[16];
				System.arraycopy(tmpMemOutputStream.toByteArray(), 0,
						notifyUpdateData, 0, 16);
			}

		} catch (IOException e) {
			log.debug(e);
		}

		return ret;
	}

	private boolean isGuestPermit(byte[] scsiCmd) {

		boolean ret = true;
		int scsiCode = Tool.getInt(scsiCmd, 50, 2);

		switch (scsiCode) {
		case 0x2:
			if (Tool.getInt(scsiCmd, 56, 2) != 0)
				ret = false;
			break;
		case 0x6:
			ret = false;
			break;
		case 0x8:
		case 0x12:
			ret = false;
			break;
		case 0x23:
		case 0x35:
			if (scsiCode == 0x35 || Tool.getInt(scsiCmd, 56, 2) != 0)
				ret = false;
			break;
		case 0x33:
		case 0x34:
		case 0x37:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
			ret = false;
			break;
		case 0x42:
			ret = false;
			break;
		case 0x52:
		case 0x53:
			ret = false;
			break;
		default:
			ret = true;
			break;
		}

		return ret;
	}

	/**
	 * Reads a controller file named by 12 space-padded bytes at offset 40, and needs the device
	 * password. The code and offset arrays let server.readFile return the actual length and
	 * position for the reply.
	 */
	private int handleReadFile() {
		int status = Code.ok;

		int sn;

		if (!isLogin)
			return Code.not_logged_in;

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return Code.not_authenticated;
		}

		byte[] name = new byte[12];
		System.arraycopy(inMsg.msg, 40, name, 0, 12);

		// The device serial is taken from the file-position header field.
		sn = inMsg.getValue(inMsg.FD_FILEPOS);

		int[] code = new int[1];
		long[] offset = new long[1];
		// In: the requested data length. Out: whatever readFile leaves there for the reply.
		code[0] = inMsg.getValue(inMsg.FD_DATALEN);

		byte[] sysFile = server.readFile((new String(name)).trim(), sn, code,
				offset);

		if (sysFile == null)
			return Code.file_not_exist;

		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, sysFile, code[0],
				offset[0]);
		return status;
	}

	/**
	 * The data follows the header at offset 64, and its length comes from the data-length field.
	 * The control byte is at offset 60, and any write failure is reported as file_not_exist.
	 */
	private int handleWriteFile() {
		int status = Code.ok;

		int sn;

		if (!isLogin)
			return Code.not_logged_in;

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return Code.not_authenticated;
		}

		byte[] name = new byte[12];
		System.arraycopy(inMsg.msg, 40, name, 0, 12);

		sn = inMsg.getValue(inMsg.FD_FILEPOS);

		int dataLen = inMsg.getValue(inMsg.FD_DATALEN);

		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 64, data, 0, data.length);

		int control = Tool.getInt(inMsg.msg, 60, 1);

		status = server.writeFile((new String(name)).trim(), sn, dataLen, data,control);

		if (status != Code.ok)
			return Code.file_not_exist;

		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
		return status;
	}

	/**
	 * The extended form has a variable-length name: length at 40, serial at 44, requested length
	 * at 48, name bytes from 52.
	 */
	private int handleReadFileExt() {
		int status = Code.ok;

		int sn;

		if (!isLogin)
			return Code.not_logged_in;

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return Code.not_authenticated;
		}
		int nameLen = Tool.getInt(inMsg.msg, 40, 2);
		String name = new String(inMsg.msg, 52, nameLen);
		sn = Tool.getInt(inMsg.msg, 44, 4);
		int[] code = new int[1];
		long[] offset = new long[1];

		code[0] = Tool.getInt(inMsg.msg, 48, 4);

		byte[] sysFile = server.readFile(name, sn, code, offset);

		if (sysFile == null)
			return Code.file_not_exist;

		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, sysFile, code[0],
				offset[0]);
		return status;
	}

	/**
	 * For extended writes the name starts at 58 and the data comes right after it. For example, a
	 * 10-byte name puts the data at offset 68. The data length is at 48 and the control byte at
	 * 54.
	 */
	private int handleWriteFileExt() {
		int status = Code.ok;
		int sn;

		if (!isLogin)
			return Code.not_logged_in;

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return Code.not_authenticated;
		}

		int nameLen = Tool.getInt(inMsg.msg, 40, 2);
		String name = new String(inMsg.msg, 58, nameLen);
		sn = Tool.getInt(inMsg.msg, 44, 4);
		int dataLen = Tool.getInt(inMsg.msg, 48, 4);
		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 58 + nameLen, data, 0, data.length);

		int control = Tool.getInt(inMsg.msg, 54, 1);

		status = server.writeFile(name, sn, dataLen, data, control);

		if (status != Code.ok)
			return Code.file_not_exist;

		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
		return status;
	}

	/**
	 * Forwarded to the controller's agent-data path with no login check.
	 */
	private int handleCheckLinkStatus() {
		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		return passAgentThru(inMsg, sn);
	}
	
	/**
	 * A VDS client reads from the agent's VDS event store. Others read the controller's events, or
	 * forward the query once Register_Primary has been used. The reply holds (output size − 8) /
	 * 152 events, so an output size of 1528 allows 10.
	 */
	private int handleGetEvent() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (clientID == Code.VDS) {
			long[] newIndex = new long[1];
			long index;
			int maxCount = ((inMsg.getValue(inMsg.FD_OUTPUTSIZE) - 8) / 152);
			index = inMsg.getValueL(inMsg.FD_SINDEX);

			byte[] evtsData = server.agent.vdsEvtMgr.passEvents(index, maxCount,
					newIndex);

			outMsgBytes = MessageMgr
					.createGetEventMsg(inMsg, evtsData, newIndex, 0);
		} else {
			int sn = inMsg.getValue(inMsg.FD_DEVICEID);
			if (!server.isGoodDeviceId(sn)) {
				return Code.invalid_device_id;
			}
			if (getEvtFromPrimary == true) {
				return passAgentThru(inMsg, sn);
			}
			long[] newIndex = new long[1];
			long index;
			int maxCount = ((inMsg.getValue(inMsg.FD_OUTPUTSIZE) - 8) / 152);
			index = inMsg.getValueL(inMsg.FD_SINDEX);
			int controlnum = server.getControllerIndexBySn(sn);

			EvtMgr evtMgr = Agent.evtMgr[controlnum];

			// The event manager must exist and its controller must be marked active, or the client
			// is told the agent is busy.
			if ((evtMgr == null) || (Agent.active[controlnum] != true)) {
				log.debug("sn:" + sn + " EvtMgr not ready");
				return Code.agent_busy;
			}
			byte[] evtsData = evtMgr.passEvents(index, maxCount, newIndex,
					proMaj,proMin);

			outMsgBytes = MessageMgr
					.createGetEventMsg(inMsg, evtsData, newIndex, sn);
		}
		return status;
	}

	/**
	 * Only NPC clients can acknowledge. The index may not go back or past what the event manager
	 * has produced. For example, with ack 5 and agentIndex 12, index 3 or 13 is rejected and 9 is
	 * stored.
	 */
	private int handleNotificationAck() {
		int status = Code.ok;
		long index;

		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if (!server.isGoodDeviceId(sn)) {
			return Code.invalid_device_id;
		}

		if (clientID != Code.NPC)
			return Code.invalid_client;

		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if (evtMgr == null) {
			log.debug("agent_not_in_active_mode 3");
			return Code.agent_not_in_active_mode;
		}

		int controlnum = server.getControllerIndexBySn(sn);
		index = inMsg.getValueL(inMsg.FD_ACKINDEX);
		if (index > evtMgr.agentIndex || index < ackIndex[controlnum]) {
			return Code.invalid_data;
		}

		ackIndex[controlnum] = index;

		outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg,
				ackIndex[controlnum], sn);

		return status;
	}
	

	/**
	 * Switches this session to getting events from the controller, and the controller must support
	 * agent data. The client is registered for the device, a header field is rewritten, and the
	 * request is forwarded.
	 */
	private int handleRegister_primary() {
		if (!isLogin)
			return Code.not_logged_in;
		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		
		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if(evtMgr == null || evtMgr.support_agent_data == false){
			return Code.invalid_command;
		}
		
		if(!server.isGoodDeviceId(sn)){
			return Code.invalid_device_id;
		}
		getEvtFromPrimary = true;
		server.registerEvents(this,sn);
		// The header field is overwritten with 8 before forwarding, using the same value, offset,
		// length argument order as the register records below.
		Tool.setValue(inMsg.msg, 8, 4, 2);
		return passAgentThru(inMsg, sn);
	}
	
	/**
	 * Forwards a message to the controller's agent-data path and stores the raw reply as the
	 * response. Codes -30 and -28 give agent_busy at once, and other failures retry every 6
	 * seconds until the connection closes.
	 */
	private int passAgentThru(Message message, int sn){
		final int[] code = new int[1];
		int status = Code.ok;
		
		byte[] rtMsg = null;
		// retry until a response arrives or the connection is closed
		while (!so.isClosed() && !isPeerClosed()) {
			rtMsg = server.AgentPassThru(message.msg, sn, code, 0);
			if(rtMsg != null){
				break;
			}
			if(code[0] == -30 || code[0] == -28){
				return Code.agent_busy;
			}
			log.debug("agent no response, in retry block until connection broken");
			try{
				Thread.sleep(6000);
			} catch(Exception e)
			{
			}
		}
		
		// Reached with no reply only when the socket or the peer closed during the retries.
		if(rtMsg == null){
			status = Code.agent_not_in_active_mode;
		}
		
		outMsgBytes = rtMsg;
		return status;
	}

	/**
	 * Registers the client for event notices. A VDS client registers for device 0. A device id of
	 * all ones (-1) registers every live controller, and any other id registers that one device.
	 * The reply carries each controller's event indexes.
	 */
	private int handleRegister() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (clientID == Code.VDS) {
			// register vds event
			outMsgBytes = MessageMgr.createRegisterMsg(inMsg,
					server.agent.vdsEvtMgr.agentIndex, 0,
					server.agent.vdsEvtMgr.agentSIndex,
					server.agent.vdsEvtMgr.agentLogIndex, 0);
			server.registerEvents(this, 0);
		} else {
			int sn = inMsg.getValue(inMsg.FD_DEVICEID);
			if ((sn & 0xFFFFFFFF) == 0xFFFFFFFF) {// all controller
				Vector vt = new Vector();
				int[] workingController = Agent.getAliveControllerIndex();
				for (int i = 0; i < workingController.length; i++) {
					// Per-controller record: serial, current index, this client's acknowledged
					// index, agentSIndex and agentLogIndex, each in 4 bytes at offsets 0, 4, 8, 12
					// and 16.
					byte[] data = new byte[24];
					EvtMgr evtMgr = Agent.evtMgr[workingController[i]];
					server.registerEvents(this, evtMgr.serialNum);

					Tool.setValue(data, evtMgr.serialNum, 0, 4);
					Tool.setValue(data, evtMgr.agentIndex, 4, 4);
					Tool.setValue(data, ackIndex[workingController[i]], 8, 4);
					Tool.setValue(data, evtMgr.agentSIndex, 12, 4);
					Tool.setValue(data, evtMgr.agentLogIndex, 16, 4);
					vt.addElement(data);
				}
				outMsgBytes = MessageMgr.createRegisterMsg(inMsg, vt);
			} else {
				if (!server.isGoodDeviceId(sn)) {
					return Code.invalid_device_id;
				}
				EvtMgr evtMgr = server.getEvtMgrBySn(sn);
				int controlnum = server.getControllerIndexBySn(sn);
				outMsgBytes = MessageMgr.createRegisterMsg(inMsg,
						evtMgr.agentIndex, ackIndex[controlnum],
						evtMgr.agentSIndex, evtMgr.agentLogIndex, sn);
				server.registerEvents(this, sn);
			}
		}
		return status;
	}

	/**
	 * Registers for every live controller, whatever device id is given. Each 12-byte record holds
	 * serial, acknowledged index and current index.
	 */
	private int handleNewRegister() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		Vector vt = new Vector();
		int[] workingController = Agent.getAliveControllerIndex();
		for (int i = 0; i < workingController.length; i++) {
			byte[] data = new byte[12];
			EvtMgr evtMgr = Agent.evtMgr[workingController[i]];
			server.registerEvents(this, evtMgr.serialNum);

			Tool.setValue(data, evtMgr.serialNum, 0, 4);
			Tool.setValue(data, ackIndex[workingController[i]], 4, 4);
			Tool.setValue(data, evtMgr.agentIndex, 8, 4);
			vt.addElement(data);
		}
		outMsgBytes = MessageMgr.createNewRegisterMsg(inMsg, vt);

		return status;
	}

	/**
	 * Unregisters from every live controller and switches event queries back to the local event
	 * managers.
	 */
	private int handleNewUnRegister() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		Vector vt = new Vector();
		int[] workingController = Agent.getAliveControllerIndex();
		for (int i = 0; i < workingController.length; i++) {
			byte[] data = new byte[4];
			EvtMgr evtMgr = Agent.evtMgr[workingController[i]];
			server.unRegisterEvents(this, evtMgr.serialNum);
			Tool.setValue(data, evtMgr.serialNum, 0, 4);
			vt.addElement(data);
		}
		getEvtFromPrimary = false;
		outMsgBytes = MessageMgr.createNewUnRegisterMsg(inMsg, vt);

		return status;
	}

	/**
	 * All ones unregisters every live controller, and any other valid id unregisters that one
	 * device.
	 */
	private int handleUnRegister() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if ((sn & 0xFFFFFFFF) == 0xFFFFFFFF) {// all controller
			Vector vt = new Vector();
			int[] workingController = Agent.getAliveControllerIndex();
			for (int i = 0; i < workingController.length; i++) {
				byte[] data = new byte[4];
				EvtMgr evtMgr = Agent.evtMgr[workingController[i]];
				server.unRegisterEvents(this, evtMgr.serialNum);
				Tool.setValue(data, evtMgr.serialNum, 0, 4);
				vt.addElement(data);
			}
			outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, vt);
		} else {
			if (!server.isGoodDeviceId(sn)) {
				return Code.invalid_device_id;
			}
			outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, sn);
			server.unRegisterEvents(this, sn);
		}
		return status;
	}

	/**
	 * Checks the device password without taking a lock. On success, file access and LockAnyway are
	 * allowed.
	 */
	private int handleAuthenticate() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if (!server.isGoodDeviceId(sn)) {
			return Code.invalid_device_id;
		}

		int nPWLen = inMsg.getValue(inMsg.FD_PWDLEN);
		byte[] pw = new byte[nPWLen];

		int seed = Tool.getInt(inMsg.msg, 44, 4);

		System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW

		status = server.checkPW(pw, sn, seed);

		// Any failure from checkPW is reported as password_mismatch.
		if (status != Code.ok) {
			return Code.password_mismatch;
		}
		isPWOK = true;

		outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg, sn);

		return status;

	}

	/**
	 * Compares a length-prefixed string with the stored agent password. The length is byte 40,
	 * read as signed, and the text starts at 41. Success enables the agent configuration commands.
	 */
	private int handleAgentAuthenticate() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		int nLen = inMsg.msg[40];
		byte[] agentPW = new byte[nLen];
		System.arraycopy(inMsg.msg, 40 + 1, agentPW,
				0, nLen);
		String pw = AgentProperty.getValue(AgentProperty.AGENT_PASSWD);
		String inputPW = new String(agentPW);

		if (!pw.equals(inputPW)) {
			return Code.password_mismatch;
		}

		isAgentAuthenticate = true;
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	/**
	 * Replaces the stored agent password. It is allowed only after agent authentication, and uses
	 * the same length-prefixed layout as the check.
	 */
	private int handleAgentSetPWD() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;
		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;

		int nLen = inMsg.msg[40];
		byte[] agentPW = new byte[nLen];
		System.arraycopy(inMsg.msg, 40 + 1, agentPW,
				0, nLen);
		String inputPW = new String(agentPW);

		AgentProperty.setValue(AgentProperty.AGENT_PASSWD, inputPW);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	/**
	 * Reports the device's current, acknowledged, start and log indexes in the Register reply
	 * format, without registering. It is forwarded instead once Register_Primary is in effect.
	 */
	private int handleGetEventIdx() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);

		if (!server.isGoodDeviceId(sn)) {
			return Code.invalid_device_id;
		}
		if (getEvtFromPrimary == true) {
			return passAgentThru(inMsg, sn);
		}
		int controlnum = server.getControllerIndexBySn(sn);
		EvtMgr evtMgr = Agent.evtMgr[controlnum];

		if ((evtMgr == null) || (Agent.active[controlnum] != true)) {
			return Code.agent_busy;
		}

		outMsgBytes = MessageMgr.createRegisterMsg(inMsg, evtMgr.agentIndex,
				ackIndex[controlnum], evtMgr.agentSIndex,
				evtMgr.agentLogIndex, sn);

		return status;

	}

	/**
	 * Clears the event log up to an index. It needs the device password, and is forwarded once
	 * Register_Primary is in effect.
	 */
	private int handleClearLog() {

		int status = Code.ok;
		long logIndex;
		if (!isLogin)
			return Code.not_logged_in;

		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		if (!server.isGoodDeviceId(sn)) {
			return Code.invalid_device_id;
		}
		if (!isPWOK) {
			return Code.not_authenticated;
		}

		if (getEvtFromPrimary == true) {
			return passAgentThru(inMsg, sn);
		}
		
		
		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if (evtMgr == null)
			return Code.agent_not_in_active_mode;
		logIndex = inMsg.getValueL(inMsg.FD_SINDEX);
		// Allowed values are 0 or an index strictly between the log and current indexes. For
		// example, with agentLogIndex 20 and agentIndex 50, 21 to 49 pass while 20 and 50 fail.
		if (!(logIndex == 0 || (logIndex > evtMgr.agentLogIndex && logIndex < evtMgr.agentIndex))) {
			return Code.invalid_data;
		}

		// After clearing, every client registered for this device gets an EVENT_UPDATE notice with
		// the index.
		evtMgr.clearLog(logIndex);
		outMsgBytes = MessageMgr.createClearLogMsg(inMsg, evtMgr.agentIndex,
				logIndex, sn);

		// notify all event register;
		sendEventClearUpdate(logIndex, sn);

		return status;

	}

	/**
	 * Needs agent authentication. Value 1 asks for shutdown and 2 for restart. The session loop
	 * ends after the current batch, and run then carries out the request.
	 */
	private int handleResetShutdown() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;
		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;

		shutdownop = Tool.getInt(inMsg.msg, 40, 2);

		if (shutdownop != 1 && shutdownop != 2) {
			shutdownop = 0;
			return Code.invalid_command;
		}

		shutdown = true;
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return status;
	}

	private int handleSSL() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;

		// Only the lowest bit of byte 40 enables or disables SSL.
		boolean isEnable = (Tool.getInt(inMsg.msg, 40, 1) & 1) == 1;

		AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, isEnable);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handlePort() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;
		int port = Tool.getInt(inMsg.msg, 40, 2);

		AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, port);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	/**
	 * Stores the auto-discovery address and port. For protocol 4 and later the address length is
	 * at 40, its bytes start at 44 and the port is at 60. Older clients send four address bytes at
	 * 40 and the port at 44.
	 */
	private int handleAutoDiscovery() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;

		byte[] ipb;
		int port = 0;
		String ip = "";
		if (proMaj >= 4) {
			int nLen = Tool.getInt(inMsg.msg, 40, 2);
			ipb = new byte[nLen];
			System.arraycopy(inMsg.msg, 44, ipb,
					0, nLen);
			port = Tool.getInt(inMsg.msg, 60, 2);
		} else {
			ipb = new byte[4];
			System.arraycopy(inMsg.msg, 40, ipb, 0,
					4);
			port = Tool.getInt(inMsg.msg, 44, 2);
		}

		try {
			// InetAddress.getByAddress accepts only 4- or 16-byte addresses, so any other length
			// gives invalid_data.
			ip = InetAddress.getByAddress(ipb).getHostAddress();

		} catch (Exception e) {
			log.debug("", e);
			return Code.invalid_data;
		}

		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ip);
		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, port);

		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	/**
	 * Device id 0 sets the default pull period. A valid device id sets that device's period, and a
	 * period of 0 puts that device back to the stored default.
	 */
	private int handlePullPeriod() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;
		EvtMgr evtMgr;
		int sn = inMsg.getValue(inMsg.FD_DEVICEID);
		int pullPeriod = Tool.getInt(inMsg.msg, 44, 2);

		if (sn != 0) {
			if (!server.isGoodDeviceId(sn)) {
				return Code.invalid_device_id;
			} else {
				evtMgr = server.getEvtMgrBySn(sn);
				if (pullPeriod == 0) {
					evtMgr.pullPeriod = Integer.parseInt(AgentProperty
							.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
				} else {
					evtMgr.pullPeriod = pullPeriod;
				}
			}
		} else {
			AgentProperty.setValue(
					AgentProperty.AGENT_DEFAULTEVTPULLTIME, pullPeriod);
		}

		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handleGetConfigInfor() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg, Agent.evtMgr,
				Agent.getAliveCountOfController(), proMaj, proMin);

		return status;
	}

	/**
	 * Looks up one host SCSI device by path, id and lun, taken from bytes 40 to 42. The device
	 * list is filled first if this session has none yet.
	 */
	private int handleGetHostDeviceInfor() {
		int status = Code.ok;
		SCSIDevice dev = null;
		if (!isLogin)
			return Code.not_logged_in;

		if (scsiDevices.size() == 0)
			getHostSCSIDeviceList();

		int pathId = Tool.getInt(inMsg.msg, 40, 1);
		int busId = Tool.getInt(inMsg.msg, 40 + 1, 1);
		int lunId = Tool.getInt(inMsg.msg, 40 + 2, 1);

		if ((dev = getHostSCSIDevice(pathId, busId, lunId)) == null) {
			return Code.invalid_data;
		}
		outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg, dev);

		return status;
	}

	/**
	 * Gets host scsi device list.
	 */
	public void getHostSCSIDeviceList() {
		// Appends to the cached list without clearing it. handleGetHostDeviceList clears it first
		// so entries are not doubled.
		scsiDevices.addAll(server.getHostSCSIDevice());
	}

	/**
	 * Gets host scsi device object.
	 */
	public SCSIDevice getHostSCSIDevice(int pathId, int busId, int lunId) {
		SCSIDevice ret = null;
		Iterator iter = scsiDevices.iterator();
		while (iter.hasNext()) {
			SCSIDevice dev = (SCSIDevice) iter.next();
			if (dev.path == pathId && dev.id == busId && dev.lun == lunId) {
				ret = dev;
				break;
			}
		}
		return ret;
	}

	private int handleGetHostDeviceList() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		scsiDevices.clear();
		getHostSCSIDeviceList();
		outMsgBytes = MessageMgr
				.createAgentGetHostDeviceList(inMsg, scsiDevices);

		return status;
	}

	/**
	 * Saves SSL, listening port, auto-discovery address and port, and pull period in one request.
	 * The SSL bit is at 40 and the listening port at 42. The later fields use the same
	 * version-dependent layout as auto-discovery.
	 */
	private int handleSaveConfigInfor() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		if (isAgentAuthenticate != true)
			return Code.agent_not_authenticated;

		boolean isEnable = (Tool.getInt(inMsg.msg,
				40, 1) & 1) == 1;
		AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, isEnable);

		int port = Tool.getInt(inMsg.msg, 42, 2);

		AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, port);

		byte[] ipb;
		String ip = "";
		int pollPeriod;
		if (proMaj >= 4) {
			int nLen = Tool.getInt(inMsg.msg, 44, 2);
			ipb = new byte[nLen];
			System.arraycopy(inMsg.msg, 48, ipb,
					0, nLen);
			// The same port variable is reused. The listening port has already been stored, so
			// this value is saved only as the auto-discovery port.
			port = Tool.getInt(inMsg.msg, 64, 2);

			pollPeriod = Tool.getInt(inMsg.msg, 66, 2);
		} else {
			
			ipb = new byte[4];
			
			System.arraycopy(inMsg.msg, 44, ipb, 0,
					4);
			port = Tool.getInt(inMsg.msg, 48, 2);

			pollPeriod = Tool.getInt(inMsg.msg, 50, 2);
		}

		try {
			ip = InetAddress.getByAddress(ipb).getHostAddress();

		} catch (Exception e) {
			log.debug("", e);
			return Code.invalid_data;
		}

		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ip);
		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, port);
		AgentProperty.setValue(
				AgentProperty.AGENT_DEFAULTEVTPULLTIME, pollPeriod);

		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	/**
	 * The key length is byte 40 and the key bytes start at 44. The bytes are reversed into a
	 * BigInteger and decrypted with the server's RSA key. The result must equal the peer's 4
	 * address bytes read as a number, and a failed check also clears agent authentication.
	 */
	private int handleProxyKeyAuthenticate() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;

		int nLen = Tool.getInt(inMsg.msg, 40, 1);
		byte[] keyb = new byte[nLen];
		System.arraycopy(inMsg.msg, 40+4, keyb, 0, keyb.length);
		BigInteger key = new BigInteger(Tool.reverse(keyb));
		BigInteger key2 = server.rsa.decrypt(key);
	
		byte[] ipb = so.getInetAddress().getAddress();
		BigInteger ip = new BigInteger(String.valueOf(Tool.getLong(ipb, 0, 4)));
		if(key2.equals(ip) == true){
			isAgentAuthenticate = true;
			outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		} else {
			isAgentAuthenticate = false;
			return Code.password_mismatch;
		}
		
		return status;
	}
	
	/**
	 * Path length at 40, flag byte at 42, path text from 44. A null reply from the message builder
	 * is reported as invalid_data.
	 */
	private int handleGetHostDirView() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;
		
		int nLen = Tool.getInt(inMsg.msg, 40, 2);
		int flag = Tool.getInt(inMsg.msg, 42, 1);
		String path = new String(Tool.getByte(inMsg.msg, 44, nLen));
		
		outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg, path, flag);

		if(outMsgBytes == null){
			status = Code.invalid_data;
		}
		return status;
	}
	
	private int handleGetHostName() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;
		
		outMsgBytes = MessageMgr.createAgentGetHostName(inMsg);

		if(outMsgBytes == null){
			status = Code.invalid_data;
		}
		return status;
	}
	
	private int handlePauseScanScsi() {
		int status = Code.ok;

		if (!isLogin)
			return Code.not_logged_in;
		
		// 4-byte pause time at offset 40, handed to the agent's scan controller.
		int pausetime = Tool.getInt(inMsg.msg, 40, 4);
		
		server.agent.scanController.setPauseTime(pausetime);

		outMsgBytes = MessageMgr.createOkMsg(inMsg);

		return status;
	}
	
	private int handleEonPathCmd() {
		int status = Code.ok;
		return status;
	}

	private boolean isGoodStatus(byte[] data) {
		boolean ret = true;

		if ((data[4] & 0xff) == 0xff)
			ret = false;

		return ret;
	}

	/**
	 * Lock values and releaseLocker use the address and port cached here at login.
	 */
	private void setClientIP() {
		InetAddress clientInet = so.getInetAddress();
		clientIP = clientInet.getHostAddress();
		clientPort = so.getPort();
	}

	// true once the client has closed its end; a byte that has come stays in the input buffer
	private boolean isPeerClosed() {
		try {
			// A 1 ms timeout turns the read into a quick poll. A timeout means the peer is still
			// open. End of stream or another I/O error means it has closed.
			so.setSoTimeout(1);
			in.mark(1);
			if (in.read() < 0)
				return true;
			in.reset();
			return false;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			return true;
		} finally {
			try {
				// Puts the socket back to blocking reads with no timeout, which the main read loop
				// expects.
				so.setSoTimeout(0);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Frees every device lock whose value matches this client's "ip:port". The values view is
	 * iterated while holding the map's lock, and its iterator removes the matching entries from
	 * the map.
	 */
	private void releaseLocker(){
		Collection all = server.Locker.values();
		synchronized(server.Locker){
			Iterator iter = all.iterator();
			while(iter.hasNext()){
				String fullHost = clientIP + ":" + clientPort;
				if(fullHost.equals(iter.next()) == true){
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Lists files for a name given as a 4-byte length at 44 and bytes from 48. The input size must
	 * cover the 8 fixed bytes plus the name, and both sizes must be at least 8. Any exception from
	 * the lookup or the reply builder becomes file_not_exist.
	 */
	private int handleGetFileList(){
		int status = Code.ok;
		
		if (!isLogin)
			return Code.not_logged_in;
		
		int msgLen = inMsg.getValue(inMsg.FD_INPUTSIZE);
		int count = inMsg.getValue(inMsg.FD_OUTPUTSIZE);
		
		if(msgLen < 8 || count < 8){
			return Code.bad_header;
		}
		
		int nLen = Tool.getInt(inMsg.msg, 44, 4);
		
		if(msgLen < 8+nLen)
		{
			return Code.bad_header;
		}
		 
		try {
			byte[] nameb = Tool.getByte(inMsg.msg, 48, nLen);
			String name = new String(nameb);
			File[] fileLst = server.getFileList(name);
			
			if(fileLst != null){
				outMsgBytes = MessageMgr.createGetFileListMsg(inMsg, fileLst, count);
			} else {
				status = Code.file_not_exist;
			}
		} catch (Exception e) {
			status = Code.file_not_exist;
		}
		
		return status;
	}
}
