/*
 * Keeps a numbered log of VDS events. Raw event byte arrays are stamped with the current time and
 * a running index, held in an in-memory list, and appended to vds/evt.log as fixed 160-byte
 * records, each sealed with a CRC32. On construction, records whose CRC fails are removed from the
 * log, and the first and last stored indices are recovered. Each notifyProcess call starts a
 * thread that, under the list's lock, adds the events, persists them and then announces them to
 * the ControllerMgr. passEvents serves a block of events from a requested index, reading the list
 * when it still holds them and the file otherwise.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import tool.Tool;

public class VdsEvtMgr {
	static Logger log = Logger.getLogger("agent_log") ;
	/**
	 * Cache of Event objects in arrival order; the code that adds, writes and reads it locks on
	 * the list itself, so these steps do not interleave.
	 */
	private List evtList = Collections.synchronizedList(new ArrayList()) ;
	static final int EVTLEN = 128 ;
	static final int AGENTEVTLEN = EVTLEN + 24 ;
	static final int CHECKOFFSET = 156 ;
	static final String LOGPATH = "vds" ;
	/**
	 * A stored record is 160 bytes, and the CRC32 of bytes 0..155 occupies the 4 bytes at offset
	 * 156.
	 */
	static final int EVTSAVESIZE = CHECKOFFSET + 4 ;//存储前进行填充
	static final int CACHESIZE = 100 ;
	CRC32 crc = new CRC32();
	String logFile ;
	ControllerMgr server ;
	int chkTime = 0 ;

	long countInLog = 0 ;//日志文件中存储的事件总数

	long controlIndex = 0 ;
	/**
	 * Index the next added event will receive.
	 */
	long agentIndex = 0 ;
	/**
	 * Index of the first record in the log file.
	 */
	long agentLogIndex = 0 ;
	long agentSIndex = 0 ;
	Event lastEvt = null ;
	/**
	 * Number of cached events already written to the file.
	 */
	int savedPos = 0 ;
	/**
	 * The log is read at once, so indices are restored before any event is added.
	 */
	public VdsEvtMgr(ControllerMgr server) {
		this.server = server ;
		logFile = LOGPATH + File.separator + "evt.log" ;
		readEvents() ;
	}
	/**
	 * 从日志文件中读取最后一个事件,作为当前VDS事件记录的开始值
	 */
	public void readEvents() {
		RandomAccessFile raf = null ;
		try {
			// With no log yet, only its directory is created and numbering starts from 0.
			if(!(new File(logFile).exists())) {
				new File(new File(logFile).getParent()).mkdirs() ;
				return ;
			}
			// Runs before the file is opened, so the count below is taken from a file of whole,
			// CRC-valid records.
			checkLogFile() ;
			File file = new File(logFile) ;
			raf = new RandomAccessFile(file,"r") ;
			if(file.length() == 0) {
				raf.close() ;
				return ;
			}
			byte[] data = new byte[EVTSAVESIZE] ;
			raf.read(data) ;
			Event firstEvt = new Event(data) ;
			agentLogIndex = firstEvt.index ;
			// A 1600-byte file holds 10 records, and the last one is read at offset 9 * 160 =
			// 1440.
			countInLog = file.length() / EVTSAVESIZE ;
			raf.seek((countInLog - 1) * EVTSAVESIZE) ;
			raf.read(data) ;
			lastEvt = new Event(data) ;
			log.debug("Vds Event size in log:" + countInLog) ;
			// Numbering resumes after the last stored event, so a log ending at index 41 makes the
			// next event 42.
			agentIndex = lastEvt.index + 1 ;
			agentSIndex = agentIndex ;
			
			log.debug("last Event:" + lastEvt) ;
			raf.close() ;
		} catch (IOException ex) {
			ex.printStackTrace() ;
			try {
				if(raf != null)
					raf.close() ;
			} catch (IOException e) {
				log.debug("",e) ;
			}
		}
	}
	/**
	 * 检查日志文件中的事件,只保留CRC正确的事件
	 */
	private void checkLogFile(){
		if(new File(logFile).length() > 0){
			try {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(logFile)) ;
				byte data[] = new byte[EVTSAVESIZE] ;
				ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
				// Reading stops at the first short read, so a trailing partial record is dropped
				// along with any record whose CRC does not match.
				while (bis.read(data) == EVTSAVESIZE){
					if(isValidEvent(data))
						baos.write(data) ;
				}
				bis.close() ;
				baos.flush() ;
				// The log is overwritten with only the kept records.
				FileOutputStream fos = new FileOutputStream(logFile) ;
				fos.write(baos.toByteArray()) ;
				fos.close() ;
			} catch (IOException e) {
				e.printStackTrace() ;
			}
		}
	}
	/**
	 * 检查事件的CRC是否正确,返回true--正确(有效),false--错误(无效)
	 * @param data
	 * @return
	 */
	private boolean isValidEvent(byte[] data){
		// Uses the shared crc object, which is reset first; the result is true only when the
		// stored 4-byte value equals a fresh CRC32 over bytes 0..155.
		long value = Tool.getLong(data,CHECKOFFSET,4) ;
		boolean ok = true ;
		crc.reset() ;
		crc.update(data, 0, CHECKOFFSET) ;
		if(crc.getValue() != value){
			ok = false ;
		}
		return ok ;
	}
	/**
	 * 接收从端口上传来的事件
	 * @param events
	 */
	public void addEvents(ArrayList events) {
		for(int i = 0 ; i < events.size() ; i++){
			byte[] evtData = (byte[])events.get(i) ;
    	    // The first 8 bytes and the next 4 are read as two numbers, and events where they are
    	    // 11 and 7 are not recorded.
    	    int d1 = Tool.getInt(evtData,0,8) ;
    	    int d2 = Tool.getInt(evtData,8,4) ;
    	    //跳过该类事件
    	    if(d1 == 11 && d2 == 7){
    	    	continue ;
    	    }
			Calendar c = Calendar.getInstance() ;

			Event evt = new Event() ;

			evt.setProtocol((byte)0,(byte)0) ;
			evt.setSource((short)0) ;
			evt.setSeverity((byte)0) ;
			evt.setControlIndex(agentIndex) ;

			evt.year = (short)c.get(Calendar.YEAR) ;
			evt.month = (byte)(c.get(Calendar.MONTH) + 1) ;//从0开始
			evt.day = (byte)c.get(Calendar.DAY_OF_MONTH) ;
			evt.hour = (byte)c.get(Calendar.HOUR_OF_DAY) ;
			evt.minute = (byte)c.get(Calendar.MINUTE) ;
			evt.second = (byte)c.get(Calendar.SECOND) ;

			// Raw data goes into a zeroed 128-byte buffer, so a shorter event is padded with
			// zeros.
			byte evtd[] = new byte[EVTLEN] ;
			System.arraycopy(evtData,0,evtd,0,evtData.length) ;
			evt.setEventData(evtd) ;

			// The index is taken before the increment, so agentIndex names the next free index.
			evt.index = agentIndex ;
			agentIndex ++ ;
			evtList.add(evt) ;
			log.debug("Add new Event:" + evt) ;
			lastEvt = evt ;
		}
	}
	/**
	 * 将当前缓存中的事件写入到本地文件
	 */
	private void writeEvents() {
		try {
			RandomAccessFile raf = new RandomAccessFile(logFile,"rw") ;
			// Appends after the last stored record, and only cached events from savedPos onward
			// are written, so each is written once.
			raf.seek(countInLog * EVTSAVESIZE) ;
			while(savedPos < evtList.size()){
				byte[] data = ((Event)evtList.get(savedPos)).toSaveBytes() ;
				setCRC(data) ;
				raf.write(data) ;
				countInLog ++ ;
				savedPos ++ ;
			}
			raf.close() ;

			// The cache is emptied only after all of it has been written, and later requests for
			// those events are served from the file.
			if(evtList.size() > CACHESIZE){//超过缓存大小清除
				log.debug("Vds log cache over size, clean it") ;
				evtList.clear() ;
				savedPos = 0 ;
			}
			log.debug("Vds write events") ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}

	/**
	 * Stores the CRC32 of bytes 0..155 in the 4 bytes at offset 156, which is the value
	 * isValidEvent checks on reload.
	 */
	private void setCRC(byte[] data){
		crc.reset() ;
		crc.update(data, 0, CHECKOFFSET) ;
		Tool.setValue(data,crc.getValue(),CHECKOFFSET,4) ;
	}

	/**
	 * Each call starts a new thread, so the caller returns without waiting for the write.
	 */
	public void notifyProcess(ArrayList data){
		NotifyProcess np = new NotifyProcess(data) ;
		np.start() ;
	}

	class NotifyProcess extends Thread{
		ArrayList data ;
		public NotifyProcess(ArrayList data){
			this.data = data ;
		}
		public void run(){
			try{
				if (data.size() > 0) {
					// Holding the list's lock across add, write and notify keeps passEvents from
					// reading a half-updated cache; the notify passes the next free index.
					synchronized(evtList){
						addEvents(data) ;
						writeEvents() ;
						server.notifyNewEvent(agentIndex) ;
					}
				}
			}catch (Exception ex){
				log.debug("VdsEvtMgr Stop, size:" + evtList.size(),ex) ;
			}
		}
	}
	/**
	 * 提供从指定索引开始的事件数据
	 * @param fromIndex  需要数据的索引
	 * @param count      个数，提供Agent服务时，需要根据管理花SNMP允许的数据包长度进行调整
	 * @param readFrom   由于有效数据一般多于请求数据，有效数据的起始索引
	 * @return  有效数据
	 */
	public synchronized byte[] passEvents(long fromIndex,int count,long[] readFrom) {
		ArrayList currEvts = new ArrayList() ;
		
		// No event has been numbered yet, so nothing is returned.
		if(agentIndex == 0) {
			count = 0 ;
		} else {
			// Index 0, or one older than the file's first record, moves to the oldest stored
			// event; an index at or past agentIndex asks for events not yet made, so count becomes
			// 0.
			if(fromIndex == 0 || fromIndex < agentLogIndex) {//第一次请求或者索引太小，返回最早的数据
				fromIndex = agentLogIndex ;
			}else {
				if(fromIndex + 1 > agentIndex) {
					count = 0 ;
				}
			}
		}
		readFrom[0] = fromIndex ;
		// At most (4096 - 52) / 152 = 26 events fit in one reply, so a request for 40 yields 26.
		int blockLen = (4096 - 52) / AGENTEVTLEN ;//考虑UDP数据包的填充大小(52)
		count = count > blockLen ? blockLen : count ;//根据最大数据包的大小计算最大可用的数据数目
		synchronized(evtList) {
			if(count > 0) {
				// The cache answers only when it is non-empty and its first event is not newer
				// than fromIndex; an index not found there returns nothing.
				if(evtList.size() != 0 && fromIndex >= ((Event)evtList.get(0)).index){
					int pos = searchElementPosByIndex(fromIndex) ;
					if(pos != -1){
						readFrom[0] = fromIndex ;
						for(int i = 0 ; i < count ; i++){
							if(i + pos < evtList.size()){
								currEvts.add(evtList.get(i + pos)) ;
							}
						}
					}
				}else{
					try {
						RandomAccessFile raf = new RandomAccessFile(logFile,"r") ;
						long filePos = 0 ;
						// The first stored event is record 0, and any other index is located by
						// binary search over the file.
						if(fromIndex == agentLogIndex)
							filePos = 0 ;
						else
							filePos = searchEventLogByIndex(fromIndex,raf) ;
						raf.seek(filePos * EVTSAVESIZE) ;
						
						int i = 0 ;
						// Stops at the end of the file's index range or when count runs out: with
						// agentLogIndex 1000, 50 records and fromIndex 1040, at most 10 events are
						// read.
						while (fromIndex + i < agentLogIndex + countInLog & count > 0){
							count -- ;
							i ++ ;
							byte[] data = new byte[EVTSAVESIZE] ;
							int len = 0 ;
							if((len = raf.read(data)) != EVTSAVESIZE){
								throw new EOFException("Only Read:" + len + " bytes") ;
							}
							currEvts.add(new Event(data)) ;
						}
						raf.close() ;
					} catch (Exception ex){
						ex.printStackTrace() ;
					}
				}
			}
		}
		// Each event is laid out in 152 bytes, and an empty request gives an empty array.
		byte[] eventFill = new byte[currEvts.size() * AGENTEVTLEN] ;
		for(int i = 0 ; i < currEvts.size() ; i++) {
			Event evt = (Event)(currEvts.get(i)) ;
			System.arraycopy(evt.toBytes(AGENTEVTLEN),0,eventFill,i * AGENTEVTLEN,AGENTEVTLEN) ;
		}
		return eventFill ;
	}
	/**
	 * 在缓冲区列表中检索索引所在的元素数据
	 * @param index
	 * @return 有效数据返回位置，其他返回-1
	 */
	private int searchElementPosByIndex(long index) {
		// Linear scan that returns the first list position holding the given index.
		int pos = -1 ;
		for(int i = 0 ; i < evtList.size() ; i++) {
			Event evt = (Event)evtList.get(i) ;
			if(evt.index == index) {
				return i ;
			}
		}
		return pos ;
	}

	private long searchEventLogByIndex(long index,RandomAccessFile raf) {
		long start = 0 ;
		long end = countInLog ;
		
		// The search relies on record indices rising through the file and returns a record number,
		// not a byte offset.
		while (start <= end) {
			long m = (start + end) / 2 ;
			byte[] data = new byte[EVTSAVESIZE] ;

			try {
				raf.seek(m * EVTSAVESIZE) ;
				int len = 0 ;
				if((len = raf.read(data)) != EVTSAVESIZE){
				    throw new EOFException() ;
				}
				Event evt = new Event(data) ;
				long st = index - evt.index ;
				if(st < 0)
					end = m - 1 ;
				else if(st > 0)
					start = m + 1 ;
				else if(st == 0)
					return m ;
			}catch (Exception e){
				e.printStackTrace() ;
				break ;
			}
		}
		// Reached when the index is not in the file or a read fails.
		return -1 ;
	}
	
}
