/*
 * Runs a listener thread that reads UDP datagrams from a multicast or a plain UDP socket and
 * answers requests whose first two bytes are 0xFA 0xAE. An 8-byte request with third byte 0 gets
 * one of two replies: an 8-byte agent record sent to the group when no controller is alive, or
 * otherwise one record per alive controller that echoes the request's bytes 4 to 7. A 4-byte
 * request with third byte 1 on the multicast socket opens a TCP connection back to the sender on
 * port 58630. That connection streams an agent record, then one record per HBA, then one per port.
 * close() interrupts the thread and closes the socket, which unblocks receive and ends run().
 */
package newagent.autodiscovery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

import newagent.Agent;

import tool.Tool;

/**
 * Exactly one of mso and dso is set, depending on the constructor used, and every send and receive
 * branches on which one is non-null.
 */
public class AutoListener extends Thread{
	public MulticastSocket mso;
	public DatagramSocket dso;
	int udpPort = 0;
	int agentPort;
	InetAddress multiAddress;
	int multiPort;
	Agent agent;
	
	HashMap client;
	InetAddress clientAddr;	

	/**
	 * Multicast mode: dso stays null, so replies go to multiAddress:multiPort and the TCP HBA
	 * discovery branch is enabled.
	 */
	public AutoListener(Agent agent, MulticastSocket mso, InetAddress multiAddress, int multiPort, int agentPort){
		this.mso = mso;
		this.multiPort = multiPort;
		this.agentPort = agentPort;
		this.multiAddress = multiAddress;
        this.agent = agent;
	}

	/**
	 * Plain UDP mode: mso stays null, so 4-byte HBA requests are ignored, sendAgentInfor() sends
	 * nothing, and controller replies go back to the requester on udpPort.
	 */
	public AutoListener(Agent agent, DatagramSocket dso, int udpPort, int agentPort){
		this.agent = agent;
		this.dso = dso;
		this.udpPort = udpPort;
		this.agentPort = agentPort;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw; run() then sees the socket closed and
	 * breaks out of its loop.
	 */
	public void close()
	{
		try
		{
			super.interrupt();
			if(mso != null)
			{
				mso.leaveGroup(multiAddress);
				mso.close();
			}
			else if(dso != null){
				dso.close();
			}
			
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public void run() {
		// The 1024-byte buffer is reused for every datagram; bytes past 1024 in a longer datagram
		// are dropped by the receive.
		byte[] buf = new byte[1024];		
		
		// The static interrupted() call clears the interrupt flag as it reads it.
		while(!(Thread.currentThread().interrupted())){
			try {				
				// A fresh packet each pass resets the receivable length to the full buffer; a
				// reused packet would keep the previous datagram's shorter length.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				if(mso != null) mso.receive(packet);
				else dso.receive(packet);

				clientAddr = packet.getAddress();
		
				if(packet.getLength() == 8) {
					if(buf[0] == (byte)0xFA && buf[1] == (byte)0xAE && buf[2] == 0){//my protocol : auto discovery request
						if(Agent.getAliveCountOfController() == 0){//No controller : send back Agent Information
							sendAgentInfor();
						}
						else{//There're controllers. Render All controllers information
							int[] cIdx = Agent.getAliveControllerIndex();
													
							byte[] key = new byte[4];
							// Bytes 4 to 7 of the request act as a request key, copied into bytes
							// 2 to 5 of each controller reply so the client can match answers to
							// its request.
							System.arraycopy(packet.getData(), 4, key, 0, 4);

							for(int i = 0; i<cIdx.length; i++){
								// The controller's serialNum is passed as the index argument,
								// which sendDeviceInfor writes twice into the reply.
								sendDeviceInfor(key, clientAddr,Agent.evtMgr[cIdx[i]].serialNum, Agent.evtMgr[cIdx[i]].controllerName, Agent.evtMgr[cIdx[i]].modelName);
							}
						}
					}
				}
				
				//Discovery to HTTPR
				if(mso != null && packet.getLength() == 4) {
					if(buf[0] == (byte)0xFA && buf[1] == (byte)0xAE && buf[2] == 1) {
						if(agent.isHBAFound){
							// Try-with-resources closes the TCP socket after the exchange; a
							// SocketException is handled here, while other IOExceptions reach the
							// outer catch.
							try (Socket socket = new Socket(clientAddr, 58630)) {
								sendAgentInfor(socket.getOutputStream());
								for(int i=0; i<agent.numberofHba; i++){
									sendHbaInfor(socket.getOutputStream(), i);
								}
								for(int i=0; i<agent.numberofHba; i++){
									for(int j=0; j<agent.hbacard[i].numberofPorts; j++){
										sendPortInfor(socket.getOutputStream(), i, j);
									}
								}
								// Reads and discards input until the peer closes its side, so the
								// socket stays open until the client has finished reading the
								// records.
								while(socket.getInputStream().read() != -1) {							
								}
							} catch (SocketException e) {
								e.printStackTrace();
							}

							
						}
					}
				}
				
			} 
			catch(Exception e){
				// only a closed socket ends the listener; a failed request leaves it listening
				if(mso != null ? mso.isClosed() : dso.isClosed())
					break;
				e.printStackTrace();
			}
		}
		System.out.println("Auto discovery had been interrupted "+this);
	}	
	
	// writes a 2-byte length followed by the bytes of target into source at offset
	private int fillStringToProtocol(byte[] target, byte[] source, int offset) {
		// Example: a 5-byte string at offset 10 puts its length at 10 to 11 and its bytes at 12 to
		// 16, and the method returns 17.
		Tool.setValue(source, target.length, offset, 2); offset += 2;
		System.arraycopy(target, 0, source, offset, target.length);offset += target.length;
		return offset;
	}
	
	private void sendHbaInfor(OutputStream os, int index) {

		// A fixed 512-byte buffer: the strings, each with its 2-byte prefix, must fit in it, or
		// arraycopy throws.
		byte[] buf = new byte[512]; 

		buf[0] = (byte)0xFA;
		buf[1] = (byte)0xAE;
		
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getLocalHost();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.arraycopy(myAddress.getAddress(),0, buf, 2, 4);

    	// Writes the port little-endian into bytes 6 and 7, e.g. 8080 = 0x1F90 gives buf[6]=0x90,
    	// buf[7]=0x1F.
    	int tmpNumber = agentPort;
    	for(int i = 6; i<8; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

    	// Record type byte: 0 is the agent record, 1 an HBA record, 2 a port record.
    	buf[8] = 1;
    	buf[9] = (byte)(index & 0xFF);
    	
    	int offset = 10;
    	offset = fillStringToProtocol(agent.hbacard[index].Manufacturer.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].SerialNumber.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].Model.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].ModelDesc.getBytes(), buf, offset);
    	System.arraycopy(agent.hbacard[index].NodeWWN, 0, buf, offset, 8);
    	offset += 8;
    	offset = fillStringToProtocol(agent.hbacard[index].NodeSymName.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].HardwareVersion.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].DriverVersion.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].OptionROMVersion.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].FirmwareVersion.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].VendorSpecificID.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[index].DriverName.getBytes(), buf, offset);

		try {
			os.write(buf, 0, offset);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
	}
	
	private void sendPortInfor(OutputStream os, int hbaIndex, int portIndex) {
		
		// Port record layout: a 9-byte header (marker, address, port, type), then the HBA index,
		// the port index, two 8-byte WWNs, strings, and two fixed 32-byte FC-4 type fields.
		byte[] buf = new byte[512]; 

		buf[0] = (byte)0xFA;
		buf[1] = (byte)0xAE;
		
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getLocalHost();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.arraycopy(myAddress.getAddress(),0, buf, 2, 4);

    	int tmpNumber = agentPort;
    	for(int i = 6; i<8; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

    	buf[8] = 2;
    	buf[9] = (byte)(hbaIndex & 0xFF);
    	buf[10] = (byte)(portIndex & 0xFF);
    	
    	// The data starts at offset 11 because byte 10 holds the port index.
    	int offset = 11;
    	System.arraycopy(agent.hbacard[hbaIndex].hbaport[portIndex].NodeWWN, 0, buf, offset, 8);
    	offset += 8;
    	System.arraycopy(agent.hbacard[hbaIndex].hbaport[portIndex].PortWWN, 0, buf, offset, 8);
    	offset += 8;
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortFcId.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortType.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortState.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortSupportedClassofService.getBytes(), buf, offset);
    	System.arraycopy(agent.hbacard[hbaIndex].hbaport[portIndex].PortSupportedFc4Types, 0, buf, offset,32);
    	offset += 32;
    	System.arraycopy(agent.hbacard[hbaIndex].hbaport[portIndex].PortActiveFc4Types, 0, buf, offset,32);
    	offset += 32;
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortSymbolicName.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].OSDeviceName.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortSupportedSpeed.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortSpeed.getBytes(), buf, offset);
    	offset = fillStringToProtocol(agent.hbacard[hbaIndex].hbaport[portIndex].PortMaxFrameSize.getBytes(), buf, offset);
    	System.arraycopy(agent.hbacard[hbaIndex].hbaport[portIndex].FabricName, 0, buf, offset, 8);
    	offset += 8;
		
		try {
			os.write(buf, 0, offset);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}		

	}
	
	private void sendAgentInfor(OutputStream os) {
		
		// Size is 9 header bytes, 2 length bytes, 1 HBA count byte, plus the hostname bytes and
		// one port count byte per HBA. Example: hostname "srv1" and 2 HBAs give 18 bytes, with the
		// count at 15 and the port counts at 16 and 17.
		byte[] buf = new byte[12 + agent.hostname.getBytes().length + agent.numberofHba]; 

		buf[0] = (byte)0xFA;
		buf[1] = (byte)0xAE;
		
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getLocalHost();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.arraycopy(myAddress.getAddress(),0, buf, 2, 4);

    	int tmpNumber = agentPort;
    	for(int i = 6; i<8; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

    	buf[8] = 0;
    	int offset=9;
    	offset = fillStringToProtocol(agent.hostname.getBytes(), buf, offset);
    	// The HBA count and each port count are cast to one byte each.
    	buf[offset++] = (byte)agent.numberofHba;
    	for(int i=0; i<agent.numberofHba; i++){
    		buf[offset+i] = (byte)agent.hbacard[i].numberofPorts;
    	}
    	offset += agent.numberofHba;
		
		try {
			os.write(buf, 0, offset);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}		

	}
	private void sendAgentInfor() {		
		
		// Only multicast mode answers this way; in plain UDP mode no reply is sent when no
		// controller is alive.
		if(mso == null)
			return;
			
		byte[] buf = new byte[8]; 

		buf[0] = (byte)0xFA;
		buf[1] = (byte)0xAE;
		
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getLocalHost();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.arraycopy(myAddress.getAddress(),0, buf, 2, 4);

    	int tmpNumber = agentPort;
    	for(int i = 6; i<8; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

		// Sent to the multicast group, not to the requester, so every listener in the group
		// receives it.
		DatagramPacket packet = new DatagramPacket(buf, buf.length, multiAddress, multiPort);    		
		
		try {
			mso.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
	}
	
	private void sendDeviceInfor(byte[] requestID, InetAddress ip, int index, String cName, String modelName) {
		
		byte[] cHostNameByte = cName.getBytes();
		byte[] modelByte = modelName.getBytes();
		// The buffer is at least 108 bytes, but only the first 22+name+model bytes are sent.
		// Example: a 5-byte name and a 3-byte model send 30 bytes.
		byte[] buf = new byte[Math.max(104+4, 22+cHostNameByte.length+modelByte.length)]; 
		
		buf[0] = (byte)0xFA;
		buf[1] = (byte)0xAE;
		
		System.arraycopy(requestID, 0, buf, 2, 4);
		
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getLocalHost();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.arraycopy(myAddress.getAddress(),0, buf, 6, 4);

    	int tmpNumber = agentPort;
    	for(int i = 10; i<12; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

    	// The index is written little-endian into bytes 12 to 15 and again into bytes 16 to 19.
    	tmpNumber = index;
    	for(int i = 12; i<16; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}
    	
    	tmpNumber = index;
    	for(int i = 16; i<20; i++) {
    		buf[i] = (byte)(tmpNumber & 0xFF);
    		tmpNumber = tmpNumber >> 8;
    	}

    	// Each string length is stored in a single byte, followed directly by that string's bytes.
    	buf[20] = (byte)cHostNameByte.length;
    	System.arraycopy(cHostNameByte, 0, buf, 21,cHostNameByte.length);
    	
    	buf[21+cHostNameByte.length] = (byte)modelByte.length;
    	System.arraycopy(modelByte, 0, buf, 22+cHostNameByte.length, modelByte.length);

		DatagramPacket packet = null;

    	int offset = 22+cHostNameByte.length+modelByte.length;
    	
		try {
			// Multicast replies go to the group; plain UDP replies go to the requester's address
			// on udpPort.
			if(mso != null) {
				packet = new DatagramPacket(buf, offset, multiAddress, multiPort);
				Tool.printHexBytes(packet.getData(),"send packet");
				mso.send(packet);
			}
			else if(dso != null) {
				packet = new DatagramPacket(buf, offset, ip, udpPort);
				Tool.printHexBytes(packet.getData(),"send packet");
				dso.send(packet);
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
