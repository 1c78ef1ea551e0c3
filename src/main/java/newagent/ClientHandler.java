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

	final int VDS_CODE = 0x90;
	final int SNAPSHOT_AGENT_MAGIC_CODE = 0xFDFA;
	
	byte[] buf = new byte[0x101c];

	Message inMsg;

	boolean isLogin = false;
	boolean isPWOK = false;

	String clientIP;
	int clientPort;

	ControllerMgr server;
	BufferedInputStream in;
	BufferedOutputStream out;
	byte[] outMsgBytes;

	int clientID;
	long[] ackIndex;
	byte[] leftbytes = null;
	int readbytes;
	int bufPos = 0;
	byte proMaj, proMin;

	boolean notifyUpdate = false;
	byte[] notifyUpdateData;
	int notifyUpdateID = 0;

	boolean shutdown = false;
	int shutdownop = 0; // 0:do nothing, 1:shutdown, 2:restart

	boolean isAgentAuthenticate = false;
	boolean asGuest = false;
	ArrayList<SCSIDevice> scsiDevices = new ArrayList<SCSIDevice>();
	boolean isProxyAuthenticate = false;
	boolean useSSL = false;
	boolean VDSINIT = false;
	OutputCdataStream oms = null;
	boolean getEvtFromPrimary = false;
	
	public ClientHandler(Socket so, ControllerMgr server, ThreadGroup group,
			boolean useSSL) {
		super(group, so.getInetAddress().toString());
		this.so = so;
		this.server = server;
		this.useSSL = useSSL;
	}

	public void run() {
		try {
			in = new BufferedInputStream(so.getInputStream());
			out = new BufferedOutputStream(so.getOutputStream());
			while (shutdown != true) {
				readbytes = in.read(buf);// this read is block

				if (readbytes != -1) {
					bufPos = 0;
					while (handleInput()) {
						outMsgBytes = null;
						int status;
						if (this.useSSL == true) {
							status = 350;
						} else {
							status = inMsg.checkHeaderCRC();
						}
						int packetCode = inMsg.getValue(8);

						Tool.printHexBytes(inMsg.msg, "Packet("
								+ packetCode + ")IN:      ");

						if (status == 350) {
							int sn = inMsg.getValue(512);

							EvtMgr ctlrEvtMgr;

							if (Tool.getInt(inMsg.msg, 0x27, 1) != 0) {
								if (Tool.getInt(inMsg.msg, 0x20, 4) > 0) {
									sn = Tool.getInt(inMsg.msg, 0x20, 4);
								}
							}
							ctlrEvtMgr = server.getEvtMgrBySn(sn);
							if (Tool.getInt(inMsg.msg, 0x27, 1) != 0
									&& ctlrEvtMgr != null
									&& ctlrEvtMgr.support_agent_data == true) {
								status = handleNdPassThrough(true);
							} else {
								switch (inMsg.getValue(2)) {
								case 50:
									status = handleLogin();
									break;
								case 51:
									status = handleLogout();
									break;
								case 54:
									status = handleLock();
									break;
								case 55:
									status = handleUnLock();
									break;
								case 75:
									status = handleLockAnyway();
									break;
								case 8:
									status = handleRegister();
									break;
								case 63:
									status = handleNewRegister();
									break;
								case 11:
									status = handleUnRegister();
									break;
								case 64:
									status = handleNewUnRegister();
									break;
								case 2007:
									status = handleSyncSMP();
									break;
								case 9:
									status = handleGetEvent();
									break;
								case 71:
									status = handleGetEventIdx();
									break;
								case 5:
									status = handleGetAllComm();
									break;
								case 10:
									status = handleGetAllCommCount();
									break;
								case 4:
									status = handleNdPassThrough(false);
									break;
								case 3:
									status = handleNdPassThrough(true);
									break;
								case 53:
									// no response is sent for this opcode
									bufPos += inMsg.msg.length;
									continue;
								case 60:
									status = handleQueryMode();
									break;
								case 72:
									status = handleAuthenticate();
									break;
								case 62:
									status = handleNotificationAck();
									break;
								case 58:
									status = handleForceLock();
									break;
								case 56:
									status = handleReadFile();
									break;
								case 57:
									status = handleWriteFile();
									break;
								case 301:
									status = handleReadFileExt();
									break;
								case 302:
									status = handleWriteFileExt();
									break;
								case 73:
									status = handleClearLog();
									break;
								case 104:
									status = handleAgentAuthenticate();
									break;
								case 105:
									status = handleAgentSetPWD();
									break;
								case 98:
									status = handleSSL();
									break;
								case 99:
									status = handlePort();
									break;
								case 100:
									status = handleAutoDiscovery();
									break;
								case 102:
									status = handleGetConfigInfor();
									break;
								case 103:
									status = handleSaveConfigInfor();
									break;
								case 101:
									status = handlePullPeriod();
									break;
								case 97:
									status = handleResetShutdown();
									break;
								case 129:
									status = handleGetHostDeviceList();
									break;
								case 130:
									status = handleGetHostDeviceInfor();
									break;

								case 77:
									status = handleScanScsiBus();
									break;
								case 2010:
									status = handleCheckLinkStatus();
									break;
								case 145:
									status = handlePauseScanScsi();
									break;
								case 133:
									status = handleVDSSupport();
									break;
								case 134:
									status = handlePauseNRC();
									break;
								case 135:
									status = handleStartNRC();
									break;
								case 3000:
									status = handleEonPathCmd();
									break;
								case 117:
									status = handleProxyKeyAuthenticate();
									break;
								case 131:
									status = handleGetHostName();
									break;
								case 118:
									status = handleGetHostDirView();
									break;
								case 2009:
									status = handleGetFileList();
									break;
								case 78:	
									status = handleRegister_primary();
									break;
								default:
									status = 348;
									break;
								}
							}
						}
						if ((status != 350)
								|| (outMsgBytes == null))
							outMsgBytes = MessageMgr.createErrorMsg(inMsg,
									status);

						Tool.printHexBytes(outMsgBytes, "Packet("
								+ packetCode + ")OUT("+status+"):");

						out.write(outMsgBytes);
						out.flush();
						bufPos += inMsg.msg.length;
					}
					if (notifyUpdate) {
						server.notityDataUpdate(notifyUpdateData,
								notifyUpdateID);
						notifyUpdate = false;
						notifyUpdateData = null;
						notifyUpdateID = 0;
					}
				} else {// read error
					log.debug("Client finish");
					releaseLocker();
					server.releaseAllRegister(this);
					so.close();
					break;
				}
			}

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
		boolean ret = false;
		int msgLen;

		if (leftbytes != null) {
			log.debug("client handleInput has left");
			byte[] tmp = new byte[readbytes];
			System.arraycopy(buf, 0, tmp, 0, tmp.length);

			if (readbytes + leftbytes.length > buf.length) {
				buf = new byte[readbytes + leftbytes.length];
			}
			System.arraycopy(leftbytes, 0, buf, 0, leftbytes.length);
			System.arraycopy(tmp, 0, buf, 0 + leftbytes.length, tmp.length);
			readbytes += leftbytes.length;
			leftbytes = null;
			tmp = null;
		}

		for (; bufPos < readbytes; bufPos++) {
			if (Tool.getInt(buf, bufPos, 2) == 0xAEFA) {
				// a message not read whole yet is kept from its header on
				if ((readbytes - bufPos) <= 40)
					break;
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

		if (bufPos < readbytes) {
			// save left bytes for next time
			leftbytes = new byte[readbytes - bufPos];
			System.arraycopy(buf, bufPos, leftbytes, 0, leftbytes.length);
		} else if (bufPos == readbytes) {
			leftbytes = null;
		}

		return ret;
	}

	private int handleVDSSupport() {
		int status = 350;
		if (server.agent.isSupportVDS == false)
			status = 371;
		return status;
	}

	// 1. authenticate login message
	// 2. create proper login response message
	private int handleLogin() {
		int status = 350;
		proMaj = inMsg.msg[42];
		proMin = inMsg.msg[43];

		if (proMaj > 4 || (proMaj == 4 && proMin > 0))
			return 347;

		clientID = inMsg.msg[40];

		if (clientID == 8) {
			isProxyAuthenticate = true;
		}
		setClientIP();// set client IP and port.
		isLogin = true;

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
		int status = 350;

		if (!isLogin)
			return 353; // not login

		outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
		isLogin = false;
		return status;
	}

	private int handleLock() {
		int status = 350;

		Object obj;

		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

		if (!server.isGoodDeviceId(sn)) {
			return 349;
		}

		obj = server.Locker.get(new Integer(sn));

		if (obj != null) // locked
		{
			outMsgBytes = MessageMgr.createLockMsg(inMsg, sn, obj.toString(),
					proMaj, proMin);
			return status;
		}

		int nPWLen = inMsg.getValue(2048);

		int seed = Tool.getInt(inMsg.msg, 44, 4);
		byte[] pw = new byte[nPWLen];

		if (nPWLen != 0)
			System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW
		String spw = new String(pw);
		if (spw.equalsIgnoreCase("guest") == true) {
			asGuest = true;
		} else {
			status = server.checkPW(pw, sn, seed);

			if (status != 350)
				return status;
			isPWOK = true;
		}

		server.Locker.put(new Integer(sn), clientIP + ":" + clientPort);

		outMsgBytes = MessageMgr.createLockMsg(inMsg, sn, null, proMaj, proMin);

		return status;
	}

	private int handleForceLock() {
		int status = 350;

		Object obj;
		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

		if (!server.isGoodDeviceId(sn))
			return 349;

		int nPWLen = inMsg.getValue(2048);

		int seed = Tool.getInt(inMsg.msg, 44, 4);
		byte[] pw = new byte[nPWLen];

		if (nPWLen != 0)
			System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW

		if ((status = server.checkPW(pw, sn, seed)) != 350)
			return status;

		isPWOK = true;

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

	private int handleLockAnyway() {
		int status = 350;

		Object obj;
		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);
		if (!server.isGoodDeviceId(sn))
			return 349;

		// carries no password, so the client must have given one before
		if (!isPWOK)
			return 346;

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
		int status = 350;

		if (!isLogin)
			return 353; // not login

		new ScanThread(server.agent);

		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	private int handlePauseNRC() {
		int status = 350;

		if (!isLogin) {
			return 353; // not login
		}
		int sn = Tool.getInt(inMsg.msg, 40, 2);
		server.pauseNRC(sn);
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	private int handleStartNRC() {
		int status = 350;

		if (!isLogin) {
			return 353; // not login
		}
		server.startNRC();
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, status);

		return status;
	}

	private int handleUnLock() {
		int status = 350;

		Object obj;
		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);
		if (!server.isGoodDeviceId(sn))
			return 349;

		obj = server.Locker.get(new Integer(sn));

		if (obj == null) // not locked
			return 360; // not locked

		if (!obj.equals(clientIP + ":" + clientPort)) // not locker
			return 361; // locker is not you

		isPWOK = false;
		asGuest = false;
		server.Locker.remove(new Integer(sn));

		outMsgBytes = MessageMgr.createUnLockMsg(inMsg, sn);

		return status;
	}

	private int handleQueryMode() {
		int status = 350;
		if (!isLogin)
			return 353; // not login

		outMsgBytes = MessageMgr.createQueryMsg(inMsg, proMaj, proMin);

		return status;
	}

	private int handleGetAllComm() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		synchronized(server){
			outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg, proMaj, proMin);
			
		}
		
		return status;
	}

	private int handleGetAllCommCount() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);
		return status;
	}

	private int handleSyncSMP() {
		int status = 350;
		byte[] rtMsg = null;
		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);
		EvtMgr ctlrEvtMgr = server.getEvtMgrBySn(sn);
		if (ctlrEvtMgr == null
				|| ctlrEvtMgr.support_agent_data == false) {
			return 348;
		}

		final int[] code = new int[1];
		// retry until a response arrives or the connection is closed
		while (!so.isClosed() && !isPeerClosed()) {
			rtMsg = server.AgentPassThru(inMsg.msg, sn, code, 0);
			if (rtMsg != null) {
				break;
			}
			if (code[0] == -30 || code[0] == -28) {
				return 355;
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

	private int handleNdPassThrough(boolean need_password) {
		int status = 350;
		boolean is_sas_local = false;
		if (!isLogin)
			return 353; // not login
			
		int sn = inMsg.getValue(512);
		if (Tool.getInt(inMsg.msg, 39, 1) != 0) {
			if (Tool.getInt(inMsg.msg, 32, 4) > 0) {
				sn = Tool.getInt(inMsg.msg, 32, 4);
				is_sas_local = true;
			}
		}

		if ((Tool.getInt(inMsg.msg, 50, 2)) == SNAPSHOT_AGENT_MAGIC_CODE) {
			if (server.agent.isSupportSnapshotAgt == false) {
				return 371;
			} else {
				int scsiLen = inMsg.getValue(32) - 8;
				int seqNo = inMsg.getValue(16);
				byte[] scsiCmd = new byte[scsiLen];
				System.arraycopy(inMsg.msg, 48, scsiCmd,
						0, scsiLen);

				byte[] rtMsg = server.sendSnapshotCfgCmd(scsiCmd, scsiLen);

				outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
				return status;
			}
		} else if (sn == 0 && (Tool.getInt(inMsg.msg, 50, 2)) > VDS_CODE) {
			if(server.agent.isSupportVDS == false){
				return 371;
			}
			
			int scsiLen = inMsg.getValue(32) - 8;
			int seqNo = inMsg.getValue(16);
			byte[] scsiCmd = new byte[scsiLen];
			System.arraycopy(inMsg.msg, 48, scsiCmd, 0, scsiLen);
			
			byte[] rtMsg = server.sendVDSCmd(scsiCmd, scsiLen);
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
			return status;
		}

		if (!server.isGoodDeviceId(sn))
			return 349;

		if (isProxyAuthenticate) {
			need_password = false;
		}

		if (is_sas_local == false && need_password && !isPWOK)
			return 360;

		int scsiLen = inMsg.getValue(32) - 8;
		int seqNo = inMsg.getValue(16);
		byte[] scsiCmd = null;
		if (is_sas_local == false) {
			scsiCmd = new byte[scsiLen];
			System.arraycopy(inMsg.msg, 48, scsiCmd, 0,
					scsiLen);
		}

		final int[] code = new int[1];
		byte[] rtMsg = null;
		
		EvtMgr ctlrEvtMgr = server.getEvtMgrBySn(sn);

		if (is_sas_local == true
				|| Tool.getInt(inMsg.msg, 50, 2) != 8
				|| !(Tool.getInt(inMsg.msg, 52, 1) == 1 && (Tool
						.getInt(inMsg.msg, 56, 1) == 0 || Tool
						.getInt(inMsg.msg, 56, 1) == 2))) {
	
			// retry until a response arrives or the connection is closed
			while (!so.isClosed() && !isPeerClosed()) {
				if ((Tool.getInt(inMsg.msg, 39, 1) == 0 && Tool.getInt(inMsg.msg, 46, 1) != 2)
						|| ctlrEvtMgr == null || ctlrEvtMgr.support_agent_data == false) {
					rtMsg = server.NdPassThrough_gate(scsiCmd, seqNo, sn, code, 0);
				} else {
					rtMsg = server.AgentPassThru(inMsg.msg, sn, code, 0);
					is_sas_local = true;
				}
				if (rtMsg != null) {
					break;
				}
				if (code[0] == -30 || code[0] == -28) {
					return 355;
				}
				log.debug("agent no response, in retry block until connection broken");
				try{
					Thread.sleep(6000);
				} catch(Exception e)
				{
				}
			}
		} else {
			rtMsg = server.NdPassThrough_gate(scsiCmd, seqNo, sn, code, 2);
			if (rtMsg == null) {
				if (code[0] != -30
						&& code[0] != -28) {
					log.debug("agent_not_in_active_mode");
					return 362;
				} else {
					return 355;
				}
			}
		}
		if (rtMsg == null) {
			return 362;
		}

		if (ctlrEvtMgr != null
				&& ctlrEvtMgr.support_data_update_notify == false) {
			if (needNotifyUpdate(inMsg.msg)) {
				notifyUpdate = true;
				notifyUpdateID = sn;
			}
		}

		if (is_sas_local == true) {
			outMsgBytes = rtMsg;
		} else {
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, rtMsg);
		}
		return status;
	}

	private void sendEventClearUpdate(long index, int sn){
		byte[] data = new byte[16];
		data[0] = 8;
		Tool.setValue(data, index, 2, 4);
		server.notityDataUpdate(data, sn);
	}
	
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
			case 0x01:
				if (scsiCmd[54] == 1 && scsiCmd[55] == 1
						&& (scsiCmd[59] == 0x2b || scsiCmd[59] == 0x2d)) {
					ret = true;
					opcode = 0;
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
					opcode = 10;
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
					opcode = 0;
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
				opcode = 2;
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
				opcode = 2;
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
					opcode = 5;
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
				opcode = 5;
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
					opcode = 7;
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
				opcode = 1;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCChar(scsiCmd[52]);
				oms.writeCChar(scsiCmd[53]);
				oms.writeCLong(0);
				oms.writeCLong(0);

				break;
			case 0x42:
				ret = true;
				opcode = 3;
				oms.writeCChar(opcode);
				oms.writeCChar(0);
				oms.writeCLong(Tool.getLong(scsiCmd, 52, 4));
				oms.writeCInt(0);
				oms.writeCLong(0);

				break;
			case 0x23:
				if (Tool.getInt(scsiCmd, 56, 2) != 0) {
					ret = true;
					opcode = 5;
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
				opcode = 11;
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
				opcode = 4;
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

	private int handleReadFile() {
		int status = 350;

		int sn;

		if (!isLogin)
			return 353; // not login

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return 346;
		}

		byte[] name = new byte[12];
		System.arraycopy(inMsg.msg, 40, name, 0, 12);

		sn = inMsg.getValue(4096);

		int[] code = new int[1];
		long[] offset = new long[1];
		code[0] = inMsg.getValue(8192);

		byte[] sysFile = server.readFile((new String(name)).trim(), sn, code,
				offset);

		if (sysFile == null)
			return 358;

		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, sysFile, code[0],
				offset[0]);
		return status;
	}

	private int handleWriteFile() {
		int status = 350;

		int sn;

		if (!isLogin)
			return 353; // not login

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return 346;
		}

		byte[] name = new byte[12];
		System.arraycopy(inMsg.msg, 40, name, 0, 12);

		sn = inMsg.getValue(4096);

		int dataLen = inMsg.getValue(8192);

		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 64, data, 0, data.length);

		int control = Tool.getInt(inMsg.msg, 60, 1);

		status = server.writeFile((new String(name)).trim(), sn, dataLen, data,control);

		if (status != 350)
			return 358;

		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
		return status;
	}

	private int handleReadFileExt() {
		int status = 350;

		int sn;

		if (!isLogin)
			return 353; // not login

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return 346;
		}
		int nameLen = Tool.getInt(inMsg.msg, 40, 2);
		String name = new String(inMsg.msg, 52, nameLen);
		sn = Tool.getInt(inMsg.msg, 44, 4);
		int[] code = new int[1];
		long[] offset = new long[1];

		code[0] = Tool.getInt(inMsg.msg, 48, 4);

		byte[] sysFile = server.readFile(name, sn, code, offset);

		if (sysFile == null)
			return 358;

		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, sysFile, code[0],
				offset[0]);
		return status;
	}

	private int handleWriteFileExt() {
		int status = 350;
		int sn;

		if (!isLogin)
			return 353; // not login

		if (!isPWOK) {// cmd not trigger by lock command to verify pw
			return 346;
		}

		int nameLen = Tool.getInt(inMsg.msg, 40, 2);
		String name = new String(inMsg.msg, 58, nameLen);
		sn = Tool.getInt(inMsg.msg, 44, 4);
		int dataLen = Tool.getInt(inMsg.msg, 48, 4);
		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 58 + nameLen, data, 0, data.length);

		int control = Tool.getInt(inMsg.msg, 54, 1);

		status = server.writeFile(name, sn, dataLen, data, control);

		if (status != 350)
			return 358;

		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
		return status;
	}

	private int handleCheckLinkStatus() {
		int sn = inMsg.getValue(512);

		return passAgentThru(inMsg, sn);
	}
	
	private int handleGetEvent() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (clientID == 7) {
			long[] newIndex = new long[1];
			long index;
			int maxCount = ((inMsg.getValue(16) - 8) / 152);
			index = inMsg.getValueL(1024);

			byte[] evtsData = server.agent.vdsEvtMgr.passEvents(index, maxCount,
					newIndex);

			outMsgBytes = MessageMgr
					.createGetEventMsg(inMsg, evtsData, newIndex, 0);
		} else {
			int sn = inMsg.getValue(512);
			if (!server.isGoodDeviceId(sn)) {
				return 349;
			}
			if (getEvtFromPrimary == true) {
				return passAgentThru(inMsg, sn);
			}
			long[] newIndex = new long[1];
			long index;
			int maxCount = ((inMsg.getValue(16) - 8) / 152);
			index = inMsg.getValueL(1024);
			int controlnum = server.getControllerIndexBySn(sn);

			EvtMgr evtMgr = Agent.evtMgr[controlnum];

			if ((evtMgr == null) || (Agent.active[controlnum] != true)) {
				log.debug("sn:" + sn + " EvtMgr not ready");
				return 355;
			}
			byte[] evtsData = evtMgr.passEvents(index, maxCount, newIndex,
					proMaj,proMin);

			outMsgBytes = MessageMgr
					.createGetEventMsg(inMsg, evtsData, newIndex, sn);
		}
		return status;
	}

	private int handleNotificationAck() {
		int status = 350;
		long index;

		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

		if (!server.isGoodDeviceId(sn)) {
			return 349;
		}

		if (clientID != 3)
			return 352;

		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if (evtMgr == null) {
			log.debug("agent_not_in_active_mode 3");
			return 362;
		}

		int controlnum = server.getControllerIndexBySn(sn);
		index = inMsg.getValueL(16384);
		if (index > evtMgr.agentIndex || index < ackIndex[controlnum]) {
			return 357;
		}

		ackIndex[controlnum] = index;

		outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg,
				ackIndex[controlnum], sn);

		return status;
	}
	

	private int handleRegister_primary() {
		if (!isLogin)
			return 353; // not login
		int sn = inMsg.getValue(512);
		
		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if(evtMgr == null || evtMgr.support_agent_data == false){
			return 348;
		}
		
		if(!server.isGoodDeviceId(sn)){
			return 349;
		}
		getEvtFromPrimary = true;
		server.registerEvents(this,sn);
		Tool.setValue(inMsg.msg, 8, 4, 2);
		return passAgentThru(inMsg, sn);
	}
	
	private int passAgentThru(Message message, int sn){
		final int[] code = new int[1];
		int status = 350;
		
		byte[] rtMsg = null;
		// retry until a response arrives or the connection is closed
		while (!so.isClosed() && !isPeerClosed()) {
			rtMsg = server.AgentPassThru(message.msg, sn, code, 0);
			if(rtMsg != null){
				break;
			}
			if(code[0] == -30 || code[0] == -28){
				return 355;
			}
			log.debug("agent no response, in retry block until connection broken");
			try{
				Thread.sleep(6000);
			} catch(Exception e)
			{
			}
		}
		
		if(rtMsg == null){
			status = 362;
		}
		
		outMsgBytes = rtMsg;
		return status;
	}

	private int handleRegister() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (clientID == 7) {
			// register vds event
			outMsgBytes = MessageMgr.createRegisterMsg(inMsg,
					server.agent.vdsEvtMgr.agentIndex, 0,
					server.agent.vdsEvtMgr.agentSIndex,
					server.agent.vdsEvtMgr.agentLogIndex, 0);
			server.registerEvents(this, 0);
		} else {
			int sn = inMsg.getValue(512);
			if ((sn & 0xFFFFFFFF) == 0xFFFFFFFF) {// all controller
				Vector vt = new Vector();
				int[] workingController = Agent.getAliveControllerIndex();
				for (int i = 0; i < workingController.length; i++) {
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
					return 349;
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

	private int handleNewRegister() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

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

	private int handleNewUnRegister() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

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

	private int handleUnRegister() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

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
				return 349;
			}
			outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, sn);
			server.unRegisterEvents(this, sn);
		}
		return status;
	}

	private int handleAuthenticate() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

		if (!server.isGoodDeviceId(sn)) {
			return 349;
		}

		int nPWLen = inMsg.getValue(2048);
		byte[] pw = new byte[nPWLen];

		int seed = Tool.getInt(inMsg.msg, 44, 4);

		System.arraycopy(inMsg.msg, 52, pw, 0, nPWLen); // copy PW

		status = server.checkPW(pw, sn, seed);

		if (status != 350) {
			return 345; // PW not correct
		}
		isPWOK = true;

		outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg, sn);

		return status;

	}

	private int handleAgentAuthenticate() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		int nLen = inMsg.msg[40];
		byte[] agentPW = new byte[nLen];
		System.arraycopy(inMsg.msg, 40 + 1, agentPW,
				0, nLen);
		String pw = AgentProperty.getValue(AgentProperty.AGENT_PASSWD);
		String inputPW = new String(agentPW);

		if (!pw.equals(inputPW)) {
			return 345;
		}

		isAgentAuthenticate = true;
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handleAgentSetPWD() {
		int status = 350;

		if (!isLogin)
			return 353; // not login
		if (isAgentAuthenticate != true)
			return 370;

		int nLen = inMsg.msg[40];
		byte[] agentPW = new byte[nLen];
		System.arraycopy(inMsg.msg, 40 + 1, agentPW,
				0, nLen);
		String inputPW = new String(agentPW);

		AgentProperty.setValue(AgentProperty.AGENT_PASSWD, inputPW);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handleGetEventIdx() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);

		if (!server.isGoodDeviceId(sn)) {
			return 349;
		}
		if (getEvtFromPrimary == true) {
			return passAgentThru(inMsg, sn);
		}
		int controlnum = server.getControllerIndexBySn(sn);
		EvtMgr evtMgr = Agent.evtMgr[controlnum];

		if ((evtMgr == null) || (Agent.active[controlnum] != true)) {
			return 355;
		}

		outMsgBytes = MessageMgr.createRegisterMsg(inMsg, evtMgr.agentIndex,
				ackIndex[controlnum], evtMgr.agentSIndex,
				evtMgr.agentLogIndex, sn);

		return status;

	}

	private int handleClearLog() {

		int status = 350;
		long logIndex;
		if (!isLogin)
			return 353; // not login

		int sn = inMsg.getValue(512);
		if (!server.isGoodDeviceId(sn)) {
			return 349;
		}
		if (!isPWOK) {
			return 346;
		}

		if (getEvtFromPrimary == true) {
			return passAgentThru(inMsg, sn);
		}
		
		
		EvtMgr evtMgr = server.getEvtMgrBySn(sn);
		if (evtMgr == null)
			return 362;
		logIndex = inMsg.getValueL(1024);
		if (!(logIndex == 0 || (logIndex > evtMgr.agentLogIndex && logIndex < evtMgr.agentIndex))) {
			return 357;
		}

		evtMgr.clearLog(logIndex);
		outMsgBytes = MessageMgr.createClearLogMsg(inMsg, evtMgr.agentIndex,
				logIndex, sn);

		// notify all event register;
		sendEventClearUpdate(logIndex, sn);

		return status;

	}

	private int handleResetShutdown() {
		int status = 350;

		if (!isLogin)
			return 353; // not login
		if (isAgentAuthenticate != true)
			return 370;

		shutdownop = Tool.getInt(inMsg.msg, 40, 2);

		if (shutdownop != 1 && shutdownop != 2) {
			shutdownop = 0;
			return 348;
		}

		shutdown = true;
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return status;
	}

	private int handleSSL() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (isAgentAuthenticate != true)
			return 370;

		boolean isEnable = (Tool.getInt(inMsg.msg, 40, 1) & 1) == 1;

		AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, isEnable);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handlePort() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (isAgentAuthenticate != true)
			return 370;
		int port = Tool.getInt(inMsg.msg, 40, 2);

		AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, port);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handleAutoDiscovery() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (isAgentAuthenticate != true)
			return 370;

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
			ip = InetAddress.getByAddress(ipb).getHostAddress();

		} catch (Exception e) {
			log.debug("", e);
			return 357;
		}

		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ip);
		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, port);

		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handlePullPeriod() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (isAgentAuthenticate != true)
			return 370;
		EvtMgr evtMgr;
		int sn = inMsg.getValue(512);
		int pullPeriod = Tool.getInt(inMsg.msg, 44, 2);

		if (sn != 0) {
			if (!server.isGoodDeviceId(sn)) {
				return 349;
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
		int status = 350;

		if (!isLogin)
			return 353; // not login

		outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg, Agent.evtMgr,
				Agent.getAliveCountOfController(), proMaj, proMin);

		return status;
	}

	private int handleGetHostDeviceInfor() {
		int status = 350;
		SCSIDevice dev = null;
		if (!isLogin)
			return 353; // not login

		if (scsiDevices.size() == 0)
			getHostSCSIDeviceList();

		int pathId = Tool.getInt(inMsg.msg, 40, 1);
		int busId = Tool.getInt(inMsg.msg, 40 + 1, 1);
		int lunId = Tool.getInt(inMsg.msg, 40 + 2, 1);

		if ((dev = getHostSCSIDevice(pathId, busId, lunId)) == null) {
			return 357;
		}
		outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg, dev);

		return status;
	}

	/**
	 * Gets host scsi device list.
	 */
	public void getHostSCSIDeviceList() {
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
		int status = 350;

		if (!isLogin)
			return 353; // not login

		scsiDevices.clear();
		getHostSCSIDeviceList();
		outMsgBytes = MessageMgr
				.createAgentGetHostDeviceList(inMsg, scsiDevices);

		return status;
	}

	private int handleSaveConfigInfor() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

		if (isAgentAuthenticate != true)
			return 370;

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
			return 357;
		}

		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ip);
		AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT, port);
		AgentProperty.setValue(
				AgentProperty.AGENT_DEFAULTEVTPULLTIME, pollPeriod);

		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);

		return status;
	}

	private int handleProxyKeyAuthenticate() {
		int status = 350;

		if (!isLogin)
			return 353; // not login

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
			return 345;
		}
		
		return status;
	}
	
	private int handleGetHostDirView() {
		int status = 350;

		if (!isLogin)
			return 353; // not login
		
		int nLen = Tool.getInt(inMsg.msg, 40, 2);
		int flag = Tool.getInt(inMsg.msg, 42, 1);
		String path = new String(Tool.getByte(inMsg.msg, 44, nLen));
		
		outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg, path, flag);

		if(outMsgBytes == null){
			status = 357;
		}
		return status;
	}
	
	private int handleGetHostName() {
		int status = 350;

		if (!isLogin)
			return 353; // not login
		
		outMsgBytes = MessageMgr.createAgentGetHostName(inMsg);

		if(outMsgBytes == null){
			status = 357;
		}
		return status;
	}
	
	private int handlePauseScanScsi() {
		int status = 350;

		if (!isLogin)
			return 353; // not login
		
		int pausetime = Tool.getInt(inMsg.msg, 40, 4);
		
		server.agent.scanController.setPauseTime(pausetime);

		outMsgBytes = MessageMgr.createOkMsg(inMsg);

		return status;
	}
	
	private int handleEonPathCmd() {
		int status = 350;
		return status;
	}

	private boolean isGoodStatus(byte[] data) {
		boolean ret = true;

		if ((data[4] & 0xff) == 0xff)
			ret = false;

		return ret;
	}

	private void setClientIP() {
		InetAddress clientInet = so.getInetAddress();
		clientIP = clientInet.getHostAddress();
		clientPort = so.getPort();
	}

	// true once the client has closed its end; a byte that has come stays in the input buffer
	private boolean isPeerClosed() {
		try {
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
				so.setSoTimeout(0);
			} catch (IOException e) {
			}
		}
	}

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
	
	private int handleGetFileList(){
		int status = 350;
		
		if (!isLogin)
			return 353; // not login
		
		int msgLen = inMsg.getValue(32);
		int count = inMsg.getValue(16);
		
		if(msgLen < 8 || count < 8){
			return 351;
		}
		
		int nLen = Tool.getInt(inMsg.msg, 44, 4);
		
		if(msgLen < 8+nLen)
		{
			return 351;
		}
		 
		try {
			byte[] nameb = Tool.getByte(inMsg.msg, 48, nLen);
			String name = new String(nameb);
			File[] fileLst = server.getFileList(name);
			
			if(fileLst != null){
				outMsgBytes = MessageMgr.createGetFileListMsg(inMsg, fileLst, count);
			} else {
				status = 358;
			}
		} catch (Exception e) {
			status = 358;
		}
		
		return status;
	}
}
