/*
 * Builds the agent's binary protocol frames as byte arrays: replies to a received Message and
 * notifications sent without one. Each frame is a 40-byte header, then a payload starting at
 * offset 40, then a 4-byte CRC trailer, so each result array is BASESIZE plus the payload length.
 * Replies copy the request's header through setHeader(byte[], byte[], int, int), while
 * notifications build a header from a command code; both store the status at 16 and the payload
 * length at 20. Every builder fills the header and payload first and calls setCRC last, because
 * the checksum covers all bytes before the trailer. Version 4 and above selects layouts with a
 * length-prefixed address, while older versions get a 4-byte address from getIpByteIn4.
 */
package newagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

public class MessageMgr {
	
	static boolean SSLENABLE = false;
	/**
	 * Fixed frame overhead: the 40 header bytes that setHeader copies or writes, plus the 4 CRC
	 * bytes that setCRC places at the end.
	 */
	static int BASESIZE = 44;
	/**
	 * Bit flags tested against the type mask of createAgentGetHostDirView: 1 lists directories, 2
	 * lists other entries and 3 lists both.
	 */
	final static int FILE_TYPE_DIR = 1;
	final static int FILE_TYPE_FILE = 2;

	
	/**
	 * Login reply of 60 bytes: a 16-byte payload at 40..55 holding protocol, agent version and
	 * platform bytes, then the CRC at 56..59.
	 */
	public static byte[] createLoginMsg(Message msg, byte version, byte cipher) {
		byte[] buf = new byte[16+BASESIZE];
		setHeader(msg.msg, buf, Code.ok, 16);

		int ofs = 40;
		buf[ofs++] = Agent.PRO_MAJOR;
		buf[ofs++] = Agent.PRO_MINOR;
		buf[ofs++] = 0x61;
		ofs++;	//byte 43 stays zero

		buf[ofs++] = Agent.VER_MAJOR;
		buf[ofs++] = Agent.VER_MINOR;
		buf[ofs++] = Agent.VER_ENG;

		// After seven writes and one skip, ofs is 47, so the platform byte lands at 47 and the
		// constant 1 at 48; bytes 49..55 stay zero.
		buf[ofs] = Agent.PLATFORM;

		buf[ofs+1] = 1;

		setCRC(buf);

		return buf;
	}
	
	public static byte[] createLogoutMsg(Message msg) {
		byte[] buf = new byte[BASESIZE];
		setHeader(msg.msg, buf, Code.ok, 0);

		setCRC(buf);
		
		return buf;		
	}

	public static byte[] createOkMsg(Message msg) {
		byte[] buf = new byte[BASESIZE];
		setHeader(msg.msg, buf, Code.ok, 0);

		setCRC(buf);

		return buf;
	}
	
	/**
	 * Header-only reply with payload length 0: the copied header carries the given error as its
	 * status, and the CRC fills bytes 40..43.
	 */
	public static byte[] createErrorMsg(Message msg, int error) {
		byte[] buf = new byte[BASESIZE];
		setHeader(msg.msg, buf, error, 0);

		setCRC(buf);

		return buf;
	}

	/**
	 * Version 4+ uses a 24-byte payload (40..63) with a 2-byte address length at 44 and the
	 * address at 48, which leaves room for a 16-byte IPv6 address; older versions use 12 bytes
	 * with a 4-byte address at 44.
	 */
	public static byte[] createQueryMsg(Message msg, int version, int cipher) {
		int addrlist_size = (version >= 4) ? 24 : 12;
		byte[] buf = new byte[BASESIZE + addrlist_size];
		setHeader(msg.msg, buf, Code.ok, addrlist_size);

		buf[40] = 1;
		buf[41] = 1;

		byte[] ip = Agent.ip;
		if(version >= 4) {
			//address length followed by the full address
			Tool.setValue(buf, ip.length, 44, 2);
			System.arraycopy(ip, 0, buf, 48, ip.length);
		} else {
			// Older peers get only 4 address bytes; for a 16-byte address, getIpByteIn4 keeps the
			// last four.
			System.arraycopy(getIpByteIn4(ip), 0, buf, 44, 4);
		}
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * Reply with one record per index from Agent.getAliveController(): 64 bytes each for version
	 * 4+ and 48 otherwise, both starting with bytes 1 and 3 and holding the index at +4. With no
	 * controllers the frame is 44 bytes with payload length 0.
	 */
	public static byte[] createGetAllCommMsg(Message msg, int version, int cipher) {
		int[] indexes = Agent.getAliveController();
		byte[] buf = null;
		if(version >= 4) {
			buf = new byte[BASESIZE+64*indexes.length];
			setHeader(msg.msg, buf, Code.ok, 64*indexes.length);
			for(int i = 0; i < indexes.length; i++) {					
				int ofs = 40 + 64*i;
				buf[ofs] = 1;
				buf[ofs+1] = 3;
				Tool.setValue(buf, indexes[i], ofs+4, 4);
				//Address length
				Tool.setValue(buf, Agent.ip.length, ofs+8, 2);
				//Address IP
				System.arraycopy(Agent.ip, 0, buf, ofs+12, Agent.ip.length);
				// The index is written a second time at record offset +52, after the address area
				// +12..+51; for i = 1 the record starts at 104, so the index lands at 108 and
				// again at 156.
				Tool.setValue(buf, indexes[i], ofs+52, 4);
			}			
		}
		else {			
			buf = new byte[BASESIZE+48*indexes.length];
			setHeader(msg.msg, buf, Code.ok, 48*indexes.length);
			for(int i = 0; i < indexes.length; i++) {
				int ofs = 40 + 48*i;
				buf[ofs++] = 1;
				buf[ofs++] = 3;
				// Bytes +2 and +3 stay zero, and ofs is now +4, where the index goes.
				ofs += 2;

				Tool.setValue(buf, indexes[i], ofs, 4);
				ofs += 4;
				
				//Address IP
				System.arraycopy(getIpByteIn4(Agent.ip), 0, buf, ofs, 4);
				// ofs moves from +8 past the 4-byte address and 24 zero bytes to +36, so the
				// second copy of the index fills +36..+39 and bytes +40..+47 stay zero.
				ofs += 4*7;
				Tool.setValue(buf, indexes[i], ofs, 4);
			}			
		}
		
		setCRC(buf);

		return buf;
	}
	
	public static byte[] createGetAllCommCountMsg(Message msg) {	
		int count = Agent.getAliveCountOfController();
		byte[] buf = new byte[BASESIZE+4+8];
		setHeader(msg.msg, buf, Code.ok, 12);
		// The count sits at payload offset 8 (BASESIZE + 4 = 48), and payload bytes 40..47 stay
		// zero.
		Tool.setValue(buf, count, BASESIZE + 4, 4);
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * Wraps data unchanged as the payload at 40, so the payload length equals data.length.
	 */
	public static byte[] createNdPassThroughMsg(Message msg, byte[] data) {
		byte[] buf = new byte[BASESIZE+data.length];
		setHeader(msg.msg, buf, Code.ok, data.length);
		System.arraycopy(data, 0, buf, 40, data.length);
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * Payload is the count at 40, range[0] at 44 and the event bytes from 48. A null event gives
	 * an 8-byte payload, and range needs at least one element.
	 */
	public static byte[] createGetEventMsg(Message msg, byte[] event, long[] range, int count) {
		int event_len = 0;
		if(event != null)
			event_len = event.length;
			
		byte[] buf = new byte[BASESIZE+event_len+8];
		setHeader(msg.msg, buf, Code.ok, event_len + 8);
		Tool.setValue(buf, count, 40, 4);
		Tool.setValue(buf, range[0], 44, 4);

		if(event != null)
			System.arraycopy(event, 0, buf, 48, event.length);
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * No request header exists to copy, so the header is built from the EventNotification command;
	 * type goes at 40 and id at 44.
	 */
	public static byte[] createEventNotificationMsg(long id, int type) {
		byte[] buf = new byte[BASESIZE+8];
		setHeader(buf, Code.EventNotification, Code.ok, 8);
		Tool.setValue(buf, type, 40, 4);
		Tool.setValue(buf, id, 44, 4);
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * The alive flag selects the command field at offset 4: Code.ok when alive and
	 * Code.agent_not_in_active_mode otherwise, while the status stays Code.ok. The controller
	 * index goes at 40.
	 */
	public static byte[] createActiveNotificationMsg(boolean isAlived, int controllerindex) {
		byte[] buf = new byte[BASESIZE+8];
		if(isAlived)
			setHeader(buf, Code.ok, Code.ok, 8);
		else
			setHeader(buf, Code.agent_not_in_active_mode, Code.ok, 8);
		Tool.setValue(buf, controllerindex, 40, 4);
		
		setCRC(buf);

		return buf;
	}
	
	/**
	 * Type goes at 40, followed by the holder's address taken from client, which must be in
	 * host:port form for toIPByte. Version 4+ uses a length at 44 and the address at 48 in a
	 * 24-byte payload; older versions use 4 bytes at 44 in an 8-byte payload.
	 */
	public static byte[] createLockHolderChangeMsg(String client, int type, int version, int cipher) {
		int addrlist_size = (version >= 4) ? 24 : 8;
		byte[] buf = new byte[BASESIZE+addrlist_size];
		setHeader(buf, Code.LockHolderChange, Code.ok, addrlist_size);

		byte[] ip = toIPByte(client); 

		Tool.setValue(buf, type, 40, 4);
		if(version >= 4) {
			Tool.setValue(buf, ip.length, 44, 2);
			System.arraycopy(ip, 0, buf, 48, ip.length);
		} else {
			System.arraycopy(getIpByteIn4(ip), 0, buf, 44, 4);
		}
		
		setCRC(buf);

		return buf;
	}
	
	public static byte[] createNotifyResetMsg(int count) {
		byte[] buf = new byte[BASESIZE+4];
		setHeader(buf, Code.Agent_Reset_Shutdown_Notify, Code.ok, 4);
		// Only two bytes are written for the count, so payload bytes 42..43 stay zero.
		Tool.setValue(buf, count, 40, 2);
		
		setCRC(buf);

		return buf;
	}
	
  public static byte[] createNotifyUpdateMsg(byte[] SN, int count) {
	  byte[] buf = new byte[BASESIZE+4+16];
	  setHeader(buf, Code.Agent_Data_Update_Notify, Code.ok, 20);
	  Tool.setValue(buf, count, 40, 4);
	  // SN must hold at least 16 bytes; only the first 16 are copied, to 44..59.
	  System.arraycopy(SN, 0, buf, 44, 16);
		
	  setCRC(buf);
		
	  return buf;
  }


	/**
	 * The 24-byte payload holds event_count at 40, followed by four 4-byte fields at 44, 48, 52
	 * and 56; bytes 60..63 stay zero.
	 */
	public static byte[] createRegisterMsg(Message msg, long disk_event_mask, long disk_event_bulk, long comm_event_mask, long comm_event_bulk, int event_count) {
		byte[] buf = new byte[BASESIZE+24];
		setHeader(msg.msg, buf, Code.ok, 24);
		
		Tool.setValue(buf, event_count, 40, 4);
		Tool.setValue(buf, disk_event_mask, 40 + 4, 4);
		Tool.setValue(buf, disk_event_bulk, 40 + 4 + 4, 4);
		Tool.setValue(buf, comm_event_mask, 40 + 4 + 4 + 4, 4);
		Tool.setValue(buf, comm_event_bulk, 40 + 4 + 4 + 4 + 4, 4);
		
		setCRC(buf);
		
		return buf;		
	}

	/**
	 * Each element must be a byte[] of at least 24 bytes, and element i is copied, in order, to 40
	 * + 24*i. An empty vector yields a header-only frame.
	 */
	public static byte[] createRegisterMsg(Message msg, Vector register_vector) {
		byte[] buf = new byte[BASESIZE+24*register_vector.size()];
		setHeader(msg.msg, buf, Code.ok, 24*register_vector.size());
		
		for(int i = 0; i < register_vector.size(); i++) {
			byte data[] = (byte[])register_vector.elementAt(i);
			System.arraycopy(data, 0, buf, 40 + 24*i, 24);
		}
			
		setCRC(buf);
		
		return buf;		
	}
	/**
	 * Like the 24-byte variant, but each element contributes its first 12 bytes, placed at 40 +
	 * 12*i.
	 */
	public static byte[] createNewRegisterMsg(Message msg, Vector register_vector) {
		byte[] buf = new byte[BASESIZE+12*register_vector.size()];
		setHeader(msg.msg, buf, Code.ok, 12*register_vector.size());
		
		for(int i = 0; i < register_vector.size(); i++) {
			byte data[] = (byte[])register_vector.elementAt(i);
			System.arraycopy(data, 0, buf, 40 + 12*i, 12);
		}		
		
		setCRC(buf);
		
		return buf;		
	}
	/**
	 * Same layout as createUnRegisterMsg(Message, Vector): the first 4 bytes of each element are
	 * packed back to back from 40.
	 */
	public static byte[] createNewUnRegisterMsg(Message msg, Vector register_vector) {
		byte[] buf = new byte[BASESIZE+4*register_vector.size()];
		setHeader(msg.msg, buf, Code.ok, 4*register_vector.size());
		
		for(int i = 0; i < register_vector.size(); i++) {
			byte data[] = (byte[])register_vector.elementAt(i);
			System.arraycopy(data, 0, buf, 40 + 4*i, 4);
		}				
		setCRC(buf);
		
		return buf;		
	}
	
	public static byte[] createUnRegisterMsg(Message msg, Vector unregister_vector) { 
		byte[] buf = new byte[BASESIZE+4*unregister_vector.size()];
		setHeader(msg.msg, buf, Code.ok, 4*unregister_vector.size());

		for(int i = 0; i < unregister_vector.size(); i++) {
			byte data[] = (byte[])unregister_vector.elementAt(i);
			System.arraycopy(data, 0, buf, 40 + 4*i, 4);
		}		
		
		setCRC(buf);
		
		return buf;		
	}


	public static byte[] createUnRegisterMsg(Message msg, int location) {
		byte[] buf = new byte[BASESIZE+4];
		setHeader(msg.msg, buf, Code.ok, 4);
		Tool.setValue(buf, location, 40, 4);
		
		setCRC(buf);
		
		return buf;		
	}
		
	
	public static byte[] createAgentSetConfigMsg(Message msg) {
		byte[] buf = new byte[BASESIZE];
		setHeader(msg.msg, buf, Code.ok, 0);

		setCRC(buf);

		return buf;
	}
	
	/**
	 * Falls back to "Unknown" when the local host name cannot be obtained. The payload is a 2-byte
	 * length at 40 followed by the name from 42.
	 */
	public static byte[] createAgentGetHostName(Message msg) {
		String hostname = "Unknown";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			hostname = "Unknown";
		}
		
		byte[] buf = new byte[BASESIZE+2+hostname.length()];
		setHeader(msg.msg, buf, Code.ok, 2 + hostname.length());
		Tool.setValue(buf, hostname.length(), 40, 2);
		System.arraycopy(hostname.getBytes(), 0, buf, 42, hostname.length());
		
		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * Each element must be a SCSIDevice. The count is written in 2 bytes at 40, so 42..43 stay
	 * zero. One 4-byte record per device follows from 44, holding path, id and lun each narrowed
	 * to a byte, with the fourth byte zero.
	 */
	public static byte[] createAgentGetHostDeviceList(Message msg, ArrayList deviceList) {
		byte[] buf = new byte[BASESIZE+4+4*deviceList.size()];
		setHeader(msg.msg, buf, Code.ok, 4 + 4*deviceList.size());
		Tool.setValue(buf, deviceList.size(), 40, 2);
		int ofs = 44;
		for(int i = 0; i < deviceList.size(); i++, ofs += 4) {
			buf[ofs+0] = (byte)((SCSIDevice)deviceList.get(i)).path;
			buf[ofs+1] = (byte)((SCSIDevice)deviceList.get(i)).id;
			buf[ofs+2] = (byte)((SCSIDevice)deviceList.get(i)).lun;
		}
		
		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * getQueryData() must return at least 256 bytes; exactly 256 of them are copied as the
	 * payload.
	 */
	public static byte[] createAgentGetHostDeviceInfor(Message msg, SCSIDevice device) {
		byte[] buf = new byte[BASESIZE+256];
		setHeader(msg.msg, buf, Code.ok, 256);
		System.arraycopy(device.getQueryData(), 0, buf, 40, 256);
		
		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * An empty or null path lists the filesystem roots by absolute path; otherwise it lists the
	 * non-hidden entries of path by plain name. The type mask picks directories (bit 1) and other
	 * entries (bit 2). Returns null when path is not an existing directory or when any exception
	 * occurs.
	 */
	public static byte[] createAgentGetHostDirView(Message msg, String path, int type) {
		byte[] buf = null;
		String[] paths = null;
		Vector v = new Vector();
		ByteArrayOutputStream barr = null;
		
		try {			
			if(path == null || path.length() == 0) {
				File[] roots = File.listRoots();
			
				for(int i = 0; i < roots.length; i++) {
					String rootName = roots[i].getAbsolutePath();
					//floppy drives are skipped
					if(rootName.indexOf("A:") < 0 && rootName.indexOf("a:") < 0 &&
							rootName.indexOf("B:") < 0 && rootName.indexOf("b:") < 0) {
						if(roots[i].isDirectory() && (type&FILE_TYPE_DIR) > 0)
							v.add(rootName);
						else if(!roots[i].isDirectory() && (type&FILE_TYPE_FILE) > 0)
							v.add(rootName);
					}
				}
			} else {			
				File folder = new File(path);
				if(folder.exists() == false || folder.isDirectory() == false)
					return null;
				
				File[] files = folder.listFiles();
				for(int i = 0; i < files.length; i++) {
					String fileName = files[i].getAbsolutePath();
					// The drive-letter test runs on the absolute path, so every entry under a path
					// that contains A:, a:, B: or b: anywhere is skipped too.
					if(fileName.indexOf("A:") < 0 && fileName.indexOf("a:") < 0 &&
							fileName.indexOf("B:") < 0 && fileName.indexOf("b:") < 0 &&
							files[i].isHidden() == false) {					
						if(files[i].isDirectory() && (type&FILE_TYPE_DIR) > 0)
							v.add(files[i].getName());
						else if(!files[i].isDirectory() && (type&FILE_TYPE_FILE) > 0)
							v.add(files[i].getName());
					}
				}	
			}
			
			// The payload is a 4-byte entry count, then for each name a 2-byte byte length and the
			// name's bytes in the default charset; for the two roots C:\ and D:\ that is 4 + 5 + 5
			// = 14 bytes.
			paths = new String[v.size()];
			v.toArray(paths);
			
			barr = new ByteArrayOutputStream();
			byte[] ary = new byte[4];
			Tool.setValue(ary, paths.length, 0, 4);
			barr.write(ary);
			for(int i = 0; i < paths.length; i++) {
				ary = new byte[2];
				byte[] name = paths[i].getBytes();
				Tool.setValue(ary, name.length, 0, 2);
				barr.write(ary);
				barr.write(name);
			}
			
			barr.flush();
			barr.close();			
			
			// Copying the payload before setHeader works because setHeader touches only bytes
			// 0..23; setCRC still has to come last.
			buf = new byte[BASESIZE+barr.size()];
			System.arraycopy(barr.toByteArray(), 0, buf, 40, barr.size());
			setHeader(msg.msg, buf, Code.ok, barr.size());			
			setCRC(buf);
		} catch(Exception e) {
			buf = null;
		}
		
		return buf;
	}
	
	/**
	 * Config reply: SSL flag (1 byte) at 40, default port at 42, listen address from 44, then
	 * listen port, pull time and one 8-byte record per alive controller. Version 4+ puts these
	 * after a 28-byte block, with records from 68; older versions put them after 12 bytes, with
	 * records from 52. eventCount must be at least the number of alive controller indexes so that
	 * every record fits before the CRC.
	 */
	public static byte[] createAgentGetConfigMsg(Message msg, EvtMgr[] evtMgrList, int eventCount, int version, int cipher) {
		int addrlist_size = (version >= 4) ? 28 : 12;
		byte[] buf = new byte[BASESIZE+addrlist_size+eventCount*8];
		setHeader(msg.msg, buf, Code.ok, addrlist_size+eventCount*8);
		Tool.setValue(buf, Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue() ? 1 : 0, 40, 1);
		Tool.setValue(buf, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)), 42, 2);
		String ip = AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP);
		if(version >= 4) {
			InetAddress inetAddr;
			try {
				inetAddr = InetAddress.getByName(ip);
				byte[] parsedAddr = inetAddr.getAddress();
				// The address length goes at 44 and the address bytes from 48; a 16-byte address
				// ends at 63, just before the port at 64.
				int ofs = 44;
				Tool.setValue(buf, parsedAddr.length, ofs, 2);
				
				ofs += 4;
				System.arraycopy(parsedAddr, 0, buf, ofs, parsedAddr.length);
			} catch(Exception e) {			
				// A failed lookup leaves the address bytes zero, and the rest of the frame is
				// still filled.
				e.printStackTrace();
			}
			
			Tool.setValue(buf, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)), 64, 2);
			Tool.setValue(buf, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 66, 2);
			int[] indexList = Agent.getAliveControllerIndex();
			for(int i = 0; i < indexList.length; i++) {
		  		// Record i holds serialNum (4 bytes) at 68 + 8i and pullPeriod (2 bytes) at 72 +
		  		// 8i, so for i = 1 they land at 76 and 80.
		  		Tool.setValue(buf, evtMgrList[indexList[i]].serialNum, i*8+68, 4);
				Tool.setValue(buf, evtMgrList[indexList[i]].pullPeriod, i*8+72, 2);
			}
		} else {
			InetAddress inetAddr;
			try {
				inetAddr = InetAddress.getByName(ip);
				byte[] bINIP = getIpByteIn4(inetAddr.getAddress());
				System.arraycopy(bINIP, 0, buf, 44, 4);
			} catch(Exception e) {			
				e.printStackTrace();
			}
			
			Tool.setValue(buf, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)), 48, 2);
			Tool.setValue(buf, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 50, 2);
			int[] indexList = Agent.getAliveControllerIndex();
			for(int i = 0; i < indexList.length; i++) {
		  		// Same records shifted to 52 + 8i and 56 + 8i, after the 4-byte address at 44 and
		  		// the 2-byte fields at 48 and 50.
		  		Tool.setValue(buf, evtMgrList[indexList[i]].serialNum, i*8+52, 4);
				Tool.setValue(buf, evtMgrList[indexList[i]].pullPeriod, i*8+56, 2);
			}
		}
		
		setCRC(buf);

		return buf;
	}
	
	public static byte[] createAuthenticateMsg(Message msg, int level) {
		byte[] buf = new byte[BASESIZE+4];
		setHeader(msg.msg, buf, Code.ok, 4);
		Tool.setValue(buf, level, 40, 4);

		setCRC(buf);

		return buf;			
	}
	
	/**
	 * Payload: controller index at 40, bottom at 44, top at 48.
	 */
	public static byte[] createClearLogMsg(Message msg, long bottom, long top, int controller_index) {
		byte[] buf = new byte[BASESIZE+4+8];
		setHeader(msg.msg, buf, Code.ok, 12);
		Tool.setValue(buf, controller_index, 40, 4);
		Tool.setValue(buf, bottom, 44, 4);
		Tool.setValue(buf, top, 48, 4);

		setCRC(buf);

		return buf;			
	}
	
	/**
	 * The index goes at 40. A null client yields status Code.ok with zero address bytes; otherwise
	 * the status is Code.locked and the holder's address comes from the host:port string, laid out
	 * as in createLockHolderChangeMsg.
	 */
	public static byte[] createLockMsg(Message msg, int index, String client, int version, int cipher) {
		int addrlist_size = (version >= 4) ? 24 : 8;
		byte[] buf = new byte[BASESIZE+addrlist_size];
		// Writing the payload before setHeader is fine, since setHeader only touches bytes 0..23.
		Tool.setValue(buf, index, 40, 4);
		if(client == null) {
			setHeader(msg.msg, buf, Code.ok, addrlist_size);
		} else {
			//already locked: report the current holder
			setHeader(msg.msg, buf, Code.locked, addrlist_size);

			byte[] ip = toIPByte(client); 

			if(version >= 4) {
				Tool.setValue(buf, ip.length, 44, 2);
				System.arraycopy(ip, 0, buf, 48, ip.length);
			} else {
				System.arraycopy(getIpByteIn4(ip), 0, buf, 44, 4);
			}
		}
		

		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * Same layout as createLockMsg, but the status is Code.ok whether or not a client address is
	 * included.
	 */
	public static byte[] createForceLockMsg(Message msg, int index, String client, int version, int cipher) {
		int addrlist_size = (version >= 4) ? 24 : 8;
		byte[] buf = new byte[BASESIZE+addrlist_size];
		Tool.setValue(buf, index, 40, 4);
		if(client == null) {
			setHeader(msg.msg, buf, Code.ok, addrlist_size);
		} else {
			setHeader(msg.msg, buf, Code.ok, addrlist_size);

			byte[] ip = toIPByte(client); 

			if(version >= 4) {
				Tool.setValue(buf, ip.length, 44, 2);
				System.arraycopy(ip, 0, buf, 48, ip.length);
			} else {
				System.arraycopy(getIpByteIn4(ip), 0, buf, 44, 4);
			}
		}
		

		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * Payload: handle at 40, dataBufferSize at 44, the value 12 at 48, and the file name bytes
	 * from 52.
	 */
	public static byte[] createReadFileMsg(Message msg, byte[] file_name, int dataBufferSize, long handle) {
		byte[] buf = new byte[BASESIZE+12+file_name.length];		
		setHeader(msg.msg, buf, Code.ok, 12 + file_name.length);
		Tool.setValue(buf, handle, 40, 4);
		Tool.setValue(buf, dataBufferSize, 44, 4);
		// 12 equals the name's offset within the payload (52 - 40).
		Tool.setValue(buf, 12, 48, 4);
		
		System.arraycopy(file_name, 0, buf, 52, file_name.length);
		
		setCRC(buf);
		
		return buf;
	}
		
	
	public static byte[] createWriteFileMsg(Message msg) {
		byte[] buf = new byte[BASESIZE];
		setHeader(msg.msg, buf, Code.ok, 0);

		setCRC(buf);

		return buf;		
	}
	
	/**
	 * Payload: controller index at 40, event id at 44.
	 */
	public static byte[] createNotificationAckMsg(Message msg, long event_id, int controller_index ) {
		byte[] buf = new byte[BASESIZE + 8];
		setHeader(msg.msg, buf, Code.ok, 8);
		Tool.setValue(buf, controller_index, 40, 4);
		Tool.setValue(buf, event_id, 44, 4);		
		setCRC(buf);
		
		return buf;
	}
	
	/**
	 * Reply header: copies the request's first 40 bytes, so srcHeader needs at least 40. It then
	 * sets byte 8 to 1, clears bytes 18..19, and stores the status (2 bytes at 16) and the payload
	 * length (4 bytes at 20).
	 */
	private static void setHeader(byte[] srcHeader, byte[] buf, int status, int addrlist_size) {
		System.arraycopy(srcHeader, 0, buf, 0, 40);	//copy message's 40 byte
		buf[8] = 1;
		buf[18] = 0;
		buf[19] = 0;
		Tool.setValue(buf, status, 16, 2);

		Tool.setValue(buf, addrlist_size, 20, 4);
	}
	
	/**
	 * Notification header built on a zeroed buffer: Code.Magic_Code at 0, the value 40 at 2 and
	 * the command at 4, then byte 8, the status and the payload length as in the reply form.
	 */
	private static void setHeader(byte[] buf, int cmd, int status, int addrlist_size) {
		Tool.setValue(buf, Code.Magic_Code, 0, 2);
		Tool.setValue(buf, 40, 2, 2);
		Tool.setValue(buf, cmd, 4, 2);
		buf[8] = 1;

		Tool.setValue(buf, status, 16, 2);
		Tool.setValue(buf, addrlist_size, 20, 4);
	}
	
	public static byte[] createUnLockMsg(Message msg, int index) {
		byte[] buf = new byte[BASESIZE+4];
		setHeader(msg.msg, buf, Code.ok, 4);
		Tool.setValue(buf, index, 40, 4);
		
		
		setCRC(buf);
		
		return buf;		
	}
		
	/**
	 * Must run after all other writes, since the CRC32 covers every byte before the 4-byte
	 * trailer; with SSL on, the trailer is left zero.
	 */
	private static void setCRC(byte[] buf) {
		//CRC is only written when SSL is off
		if(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue())
			return;
		
		// For a 44-byte frame, the checksum covers bytes 0..39 and is stored in 40..43.
		int ofs = buf.length - 4;
		CRC32 crc32 = new CRC32();
		crc32.update(buf, 0, ofs);
		long crc = crc32.getValue();
		
		// Least significant byte first: the low 8 bits go to ofs, the next 8 to ofs+1, and so on.
		for(int i = 0; i < 4; crc >>= 8, i++)
			buf[ofs+i] = (byte)(crc & 0xff);
	}
	
	/**
	 * Resolves the host part of a host:port string to its address bytes; on lookup failure, the
	 * stack trace is printed and 4 zero bytes are returned.
	 */
	private static byte[] toIPByte(String hostName) {
		byte[] ip = new byte[4];
		String host = hostName.substring(0, hostName.lastIndexOf(':'));
		try {
			ip = InetAddress.getByName(host).getAddress();
		} catch(Exception e){
			e.printStackTrace();
		}
		return ip;
	}
	
	/**
	 * Returns a 4-byte array unchanged. Otherwise it copies the last four bytes right-aligned, so
	 * a 16-byte address yields bytes 12..15 and an array shorter than 4 is zero-padded in front.
	 */
	private static byte[] getIpByteIn4(byte[] ary) {
		if(ary.length == 4)
			return ary;
		
		byte[] ret = new byte[4];
		
		//keep the last four bytes of the address
		for(int src = ary.length - 1, dest = 3; dest >= 0 && src >= 0; )
			ret[dest--] = ary[src--];
		
		return ret;
		
	}
	
	/**
	 * The scratch buffer of dataBufferSize bytes needs at least 8 so that the count at 6..7 fits.
	 * Entries start at 8, each made of a 2-byte entry length (6 + name length), a 2-byte name
	 * length, a 2-byte attribute (1 for a directory, else 0) and the name. Bytes 0..5 stay zero.
	 */
	public static byte[] createGetFileListMsg(Message msg, File[] file_list, int dataBufferSize) {
		byte[] buf = new byte[dataBufferSize];
		int ofs = 8;
		int file_count = 0;
		
				
		for(int i = 0; i < file_list.length; i++) {
			File file = file_list[i];
			byte[] file_name = file.getName().getBytes();
			int file_name_len = file_name.length;
			// Stops at the first entry that does not fit, dropping it and all later files. With
			// dataBufferSize 20, a 5-byte name ends at 19, and a next name of any length would
			// need more than 20.
			if(ofs + 2 + 2 + 2 + file_name_len > buf.length)
				break;
			
			int file_attr = (file.isDirectory() ? 1 : 0);
			
			Tool.setValue(buf, 2+2+2+file_name_len, ofs, 2);
			Tool.setValue(buf, file_name_len, ofs+2, 2);
			Tool.setValue(buf, file_attr, ofs+4, 2);
			System.arraycopy(file_name, 0, buf, ofs + 6, file_name_len);
			ofs += 2+2+2+file_name_len;
			file_count++;
		}
		
		// file_count counts only the entries actually written, so it can be less than
		// file_list.length.
		Tool.setValue(buf, file_count, 6, 2);
	
		// Only the used ofs bytes of the scratch buffer become the payload, so the payload length
		// is ofs.
		byte[] ret = new byte[BASESIZE + ofs];
		System.arraycopy(buf, 0, ret, 40, ofs);
		setHeader(msg.msg, ret, Code.ok, ofs);
		
		setCRC(ret);

		return ret;
	}

}
