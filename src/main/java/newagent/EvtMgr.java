/*
 * Runs one polling thread per controller serial number. Each reply to a pass-through pull becomes
 * an Event. New events are kept in a shared in-memory list and appended to a log file of 160-byte
 * CRC-checked records, and clients are then notified. The constructor rebuilds counters from that
 * file through readEvents, which first filters and renumbers it in checkLogFile. The run loop then
 * pulls, calls server.reInitTime, and saves once the controller reports no newer event. passEvents
 * serves agent index ranges from the list or the file, and clearLog trims the file. These
 * synchronized methods share evtList, savedPos, countInLog and the index counters.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import tool.Tool;

public class EvtMgr extends Thread
{
    static Logger log = Logger.getLogger("agent_log");

    /**
     * Size of Event.eventData; run copies exactly this many bytes from each reply starting at
     * offset 32.
     */
    static final int EVTLEN = 128;
    /**
     * Also the offset of the agent index inside a saved record, as rewritten in
     * isValidEventAndResetIndex.
     */
    static final int AGENTEVTLEN = 152;
    
    /**
     * The CRC32 covers bytes 0 to 155 of a record and is stored in the last 4 bytes, 156 to 159.
     */
    static final int CHECKOFFSET = 156;
    static final String LOGPATH = "log";
    static final int EVTSAVESIZE = 160;
    /**
     * After a save, a list longer than this is emptied; older events are then served from the
     * file.
     */
    static final int CACHESIZE = 100;


    
    /**
     * One CRC32 object shared by isValidEventAndResetIndex and setCRC; each use resets it before
     * updating.
     */
    CRC32 crc = new CRC32();
    
        
    String logFile;
    ControllerMgr server;
    int pullPeriod;  //Second
    /**
     * Seconds slept before the next pull: 0 while events keep arriving, pullPeriod once the
     * controller has none newer.
     */
    int chkTime = 0;
    /**
     * Number of records in the log file; times EVTSAVESIZE it is the append position.
     */
    long countInLog = 0;

    /**
     * Controller-side index sent in the next pull request, at bytes 8 to 11 of the request buffer.
     */
    long controlIndex = 0;
    /**
     * agentIndex is the next agent index to assign; agentLogIndex is the agent index of the first
     * record in the file.
     */
    long agentIndex = 0;
    long agentLogIndex = 0;

    long agentSIndex = 0;
    /**
     * Most recent event, used by addNewEvent to drop duplicates; it stays null while the log file
     * is empty.
     */
    Event lastEvt = null;
    float period;
    int timeZone;
    long initTime;
    /**
     * Set when an event is added; writeEventsAndNotify clears it after notifying.
     */
    boolean needNotify = false;

    int majpro;
    int minpro;
    public String controllerName;
    public String modelName;
    public int serialNum;

    /**
     * Events pulled since the last clear; entries below savedPos are already in the file.
     */
    List evtList = Collections.synchronizedList(new ArrayList());
    int savedPos = 0;
    
    public boolean support_data_update_notify = false;
    public boolean support_agent_data = false;
    public boolean slot_based_assign = false;
    public int primary_in_slot = 0;
    /**
     * Filled by server.pullNotifyUpdate and emptied after its entries are forwarded.
     */
    ArrayList updatelist = new ArrayList();

    public EvtMgr(ControllerMgr server, int pullPeriod, int majpro, int minpro, int serialNum)
    {
        this.pullPeriod = pullPeriod;
        this.majpro = majpro;
        this.minpro = minpro;
        this.serialNum = serialNum;
        this.server = server;

        // For serial 1234 this gives "log/1234.log" on a system with "/" as separator.
        this.logFile = LOGPATH +File.separator+ Integer.toString(serialNum) + ".log";
        readEvents();
    }    

    /**
     * If the file is missing, only the directory is created and every counter stays 0.
     */
    public void readEvents()
    {
        RandomAccessFile raf = null;
        try
        {
            File chkFile = new File(logFile);
            if (!chkFile.exists()){
                new File(new File(logFile).getParent()).mkdirs();
                return;
            }
            
            // Runs before reading so that the length counts only whole records that passed the
            // CRC, with indexes renumbered from 0.
            checkLogFile();

            File f = new File(logFile);
            raf = new RandomAccessFile(f,"r");
            if (f.length() ==0){
                raf.close();
                return;
            }

            byte[] b = new byte[EVTSAVESIZE];

            raf.read(b);
            // The first record's index becomes agentLogIndex, the lowest index passEvents can
            // serve from the file.
            agentLogIndex = (new Event(b)).index;

            countInLog = f.length()/EVTSAVESIZE;

            // With 5 records this seeks to 4 * 160 = 640, the last record, and the next index to
            // assign is its index plus 1.
            raf.seek((countInLog - 1) * EVTSAVESIZE);
            raf.read(b);
            lastEvt = new Event(b);
            
            log.debug(serialNum + ":" +"Event size in log:" + countInLog);
            agentIndex = lastEvt.index + 1;
            agentSIndex = agentIndex;
            log.debug("last Event:" + lastEvt);
            
            raf.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            log.debug("", e);

            try
            {
                if (raf != null)
                    raf.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

        }




    }
    
    /**
     * Copies records that pass the CRC check to "<log>_chk", renumbering them 0, 1, 2 and so on.
     * It then renames the old log to "<log>_old", replacing any earlier one, and the copy to the
     * log name.
     */
    private void checkLogFile(){
        long count = 0;
        File f = new File(logFile);

        if (f.length()>0){
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(logFile));
                bos = new BufferedOutputStream(new FileOutputStream(logFile+"_chk"));
                byte[] b = new byte[EVTSAVESIZE];
                // Reading stops at the first short read, so a trailing partial record is dropped.
                while (bis.read(b) == EVTSAVESIZE){
                    if (isValidEventAndResetIndex(b, count)){
                        count++;
                        bos.write(b);
                    }
                }
                
                
                
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // the partial copy must not replace the log
                try {
                    bos.close();
                } catch (Exception e1) {
                }
                bos = null;
            }
            finally{
                try {
                    bis.close();
                } catch (Exception e) {
                }
                
                try {
                    bos.close();
                } catch (Exception e) {
                }
                
                // bos is null only after an IOException, which leaves the original log in place.
                if (bos!=null){
                    if (new File(logFile+"_old").exists()){
                        new File(logFile+"_old").delete();
                    }
                    new File(logFile).renameTo(new File(logFile+"_old"));
                    new File(logFile+"_chk").renameTo(new File(logFile));
                }
                
                
            }
            
        }
        
      
    }

    /**
     * Returns false for a record whose stored CRC differs, so it is dropped. Otherwise it writes
     * the new index at 152 and recomputes the CRC, so the rewritten record still passes the check.
     */
    private boolean isValidEventAndResetIndex(byte[] b, long index)
    {
        long crcChk = Tool.getLong(b,CHECKOFFSET,4);
        crc.reset();
        crc.update(b, 0, CHECKOFFSET);
        if (crc.getValue()!=crcChk){
            return false;
        }

        Tool.setValue(b,index,AGENTEVTLEN,4);
        crc.reset();
        crc.update(b, 0, CHECKOFFSET);
        Tool.setValue(b, crc.getValue(), CHECKOFFSET,4);
        
        return true;
    }

    public void run()
    {
        // oldcontrolIndex holds the initTime seen at the previous re-init, with -1 meaning none
        // yet; it is compared against initTime, not controlIndex.
        long oldcontrolIndex = -1;
        int pullMask = 0x3f;
        boolean needSaveEvents =  false;
        boolean needInit = true;
        int passThruRsp[] = new int[1];
        
        int index = server.getControllerIndexBySn(serialNum);

        
        // Request buffer: protocol at bytes 0 and 1, fixed values at 2 to 5, and the requested
        // controller index at 8 to 11, updated before each pull.
        byte[] buffer = new byte[12];
        buffer[0] = (byte)majpro;
        buffer[1] = (byte)minpro;
        Tool.setValue(buffer,129,2,2);
        buffer[4] = (byte)pullMask;
        buffer[5] = 0;
        
        try{
            while(! Thread.currentThread().isInterrupted()){
                // A chkTime of 0 pulls again without waiting.
                Thread.sleep(chkTime * 1000);
                
                if (support_data_update_notify){
                    server.pullNotifyUpdate(serialNum,updatelist);
                    Iterator iter = updatelist.iterator();
                    while (iter.hasNext()){
                        server.notifyDataUpdate((byte[])iter.next(), serialNum);
                    }
                    
                    // Any pending update sets a fast pull cycle on the next pass.
                    if (updatelist.size()>0){
                        chkTime = 0;
                        updatelist.clear();
                    }
                    
                }
                
                
                Tool.setValue(buffer,controlIndex,8,4);
                log.debug(serialNum + ":" + "pulling event");
                byte[] rec = server.NdPassThrough_gate(buffer, 256, serialNum,passThruRsp,0);
                   
                if (rec == null){
                    // -30 and -28 are the statuses handled as timeouts, and a status left at 0
                    // means no pass-through was made, as while a bus scan holds the handle
                    // closed: retry after 2 s. Any other failure ends this thread.
                    if (passThruRsp[0]==-30||passThruRsp[0]==-28||passThruRsp[0]==0){
                        Thread.currentThread().sleep(2000);
                        continue;
                    }else {
                        log.debug(serialNum + ":" + "pulling event failed:" + serialNum);
                        log.debug("EvtMgr:" + serialNum + " stop");
                        Thread.currentThread().interrupt();
                        break;
                    }                    
                }

                // A nonzero value at reply bytes 4 and 5 skips this reply and pulls again without
                // changing the index.
                int standby= Tool.getInt(rec,4,2);
                if (standby!=0){
                    log.debug(serialNum + ":" + "retry-pulling event failed:" + serialNum);
                    continue;
                }
               // Time settings are refreshed after the first successful pull and after each
               // catch-up, so period, initTime and timeZone are set before events are timed.
               if(needInit) {
                  try {
                      server.reInitTime(this, serialNum);
                  } catch (IOException e) {
                      // The time query after a pull can meet a bus scan's closed handle too:
                      // retry after 2 s, as for the pull.
                      Thread.sleep(2000);
                      continue;
                  }
                  needInit = false;

                  // A changed initTime restarts pulling from controller index 0, and this reply is
                  // discarded.
                  if (oldcontrolIndex!=-1 && oldcontrolIndex!=this.initTime){
                      this.controlIndex = 0;
                      oldcontrolIndex = this.initTime;
                      continue;
                  }

                  oldcontrolIndex = this.initTime;
               }
               
               long curIndex = controlIndex;
               // Reply bytes 12 to 15 hold the controller index of the returned event.
               controlIndex = Tool.getLong(rec,12,4);

                // An index of 0 or one below the requested value means nothing newer exists. In
                // that case the requested index is kept, the loop slows to pullPeriod, and events
                // added since the last save are written.
                if (controlIndex < curIndex || controlIndex==0){
                    controlIndex = curIndex;
                    chkTime = pullPeriod;                    
                    if (!Agent.active[index]){
                        server.notifyAgentInit(serialNum, true);                        
                    }
                    Agent.active[index] = true;                    

                    if (needSaveEvents)
                        writeEventsAndNotify();

                    needSaveEvents = false;
                    needInit = true;

                    continue;
                }
               
               // Reply layout used here: protocol at bytes 0 and 1, source at 8, severity at 9,
               // ticks at 24 to 31, and data from 32.
               Event evt = new Event();
               evt.setProtocol(rec[0], rec[1]);
               evt.setSource((short)rec[8]);
               evt.setSeverity(rec[9]);
               evt.setControlIndex(controlIndex);
               // Advances the requested index so the next pull asks for the following event.
               controlIndex++;
               
               evt.setTime(Tool.getLong(rec,24,8), initTime, timeZone, period);
               
               //===========EVENT DATA============================
               byte[] evtData = new byte[EVTLEN];
               // The reply needs at least 160 bytes for this copy; it is requested with length
               // 256.
               System.arraycopy(rec, 32, evtData, 0, evtData.length);
               
               //extended data beyond the buffer: move it to the tail of the event data
               if (rec[32]==(byte)0x7f){
                   // Reply bytes 40 and 41 give the extended text's length, and bytes 42 and 43
                   // its start relative to the data at byte 32.
                   int startoff = Tool.getInt(rec, 42, 2);
                   int length = Tool.getInt(rec, 40, 2);
                   
                   // Moves text only when it reaches past the 128 bytes already copied, and only
                   // if the start lies inside the reply.
                   if (startoff >= 0 && length >= 0 && 32 + startoff <= rec.length && startoff + length > EVTLEN){
                       // Caps the text at 116 bytes, leaving the first 12 data bytes for the
                       // header fields written below.
                       if (length > (EVTLEN-2-10)){
                           length = EVTLEN-2-10;
                       }
                       if (length > rec.length - 32 - startoff){
                           length = rec.length - 32 - startoff;
                       }
                       
                       // Example: startoff 140, length 50, reply of 256 bytes. 172 ≤ 256 and 190 >
                       // 128, the length stays 50, and tofillst is 78, so reply bytes 172 to 221
                       // land at data 78 to 127.
                       int tofillst = EVTLEN - length;
                       
                       System.arraycopy(rec, 32+startoff, evtData, tofillst, length);
                       Tool.setValue(evtData, tofillst, 10, 2);
                       Tool.setValue(evtData, length, 8, 2);
                       // In the example, the value at data bytes 4 and 5 drops by 140 - 78 = 62,
                       // the distance the text moved.
                       Tool.setValue(evtData, Tool.getInt(rec, 36, 2)-(startoff-tofillst), 4, 2);
                   }
               }
               
               // Sets bit 6 of data byte 3 and flips bit 7 when primary_in_slot is odd. With bit 7
               // at 1 and primary_in_slot 1, (1+1)%2 gives 0. writeEventsAndNotify reads that bit,
               // as record byte 27, to label the event Primary or Secondary.
               if (slot_based_assign){
                 evtData[3] |= 0x40;
                 int curp = ((evtData[3]>>7)&1) + primary_in_slot;
                 curp = curp % 2;
                 evtData[3] = (byte)((evtData[3] & 0x7f) | (curp<<7));
               }
               
               evt.setEventData(evtData);
               //=========================================
               
              if (addNewEvent(evt)){
                  needSaveEvents = true;
              }
            }
        }catch(InterruptedException iex){
            log.debug(serialNum + ":" + "EvtMgr Stop by Interrupt, size:" + evtList.size());
        }catch(Exception ex){
            log.debug(serialNum + ":" + "EvtMgr Stop by Exception, size:" + evtList.size(), ex);
        }
    }
    
     
    public void setClockTickPeriod(float p)
    {
        period = p;
    }
    
    public void setTimeInfor(long initTime, int timeZone)
    {
        this.initTime = initTime;
        this.timeZone = timeZone;
    }

    /**
     * Only applies once the file holds a record. With the last event at 100 s, a new one at 99 s
     * with a higher controller index is kept (gap 1, index higher), while one at 96 s is dropped
     * (gap 4).
     */
    private boolean addNewEvent(Event e)
    {
        //skip an event not newer than the last one: older by 3+ seconds, or without a higher controller index
        
        if (countInLog != 0 && (lastEvt.getTimeInSeconds()>=e.getTimeInSeconds() && ( Math.abs(lastEvt.getTimeInSeconds() - e.getTimeInSeconds()) >= 3|| lastEvt.controlIndex>=e.controlIndex)) ){
            return false;
        }


        // Agent indexes grow by one for each accepted event, so list and file stay in ascending
        // index order, as searchEventLogByIndex needs.
        e.index = agentIndex;
        agentIndex++;

        evtList.add(e);
        lastEvt = e;

        log.debug(e);
        log.debug(serialNum + ":" + "add new event,size:" + evtList.size() + ",index:" + e.index);
        
        // Sets a fast pull cycle so further queued events are fetched at once.
        chkTime = 0;
        needNotify = true;
        return true;                    
    }
    
    /**
     * Computes the CRC of bytes 0 to 155 and stores it at 156, which checkLogFile checks on the
     * next start.
     */
    private void setCRC(byte[] data){
        crc.reset();
        crc.update(data,0,CHECKOFFSET);
        Tool.setValue(data, crc.getValue(), CHECKOFFSET, 4);        
    }
    
    /*
     logText: e.g. "(SN:ABCDEF12) Event Description (Primary)" 
     */
    private synchronized void writeEventsAndNotify()
    {
        try
        {
            // Serial 255 gives "(SN:FF) ". The source name from AgentProperty gets a terminating 0
            // byte.
            byte[] prefix = ("(SN:" + Integer.toHexString(serialNum).toUpperCase() + ") ").getBytes();
            byte[] source = AgentProperty.getValue(AgentProperty.AGENT_EVTREG_KEY).getBytes();
            byte[] sourceName = new byte[source.length + 1];
            sourceName[sourceName.length - 1] = 0;
            System.arraycopy(source, 0, sourceName, 0, source.length);

            RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
            // Appends after the countInLog records already saved, writing only list entries from
            // savedPos on.
            raf.seek(countInLog * EVTSAVESIZE);
            
            while (savedPos < evtList.size())
            {
                byte[] b = ((Event)evtList.get(savedPos)).toSaveBytes();
                
                setCRC(b);
                raf.write(b);
                
                //syslog
                if (server.agent.syslog != null)
                {
                    // Severity minus 1, with 1 and 2 swapped: severity 2 maps to 2, severity 3 to
                    // 1, severity 4 to 3.
                    int syslogLevel = ((Event) evtList.get(savedPos)).getSeverity();
                    syslogLevel -= 1;
                    if (syslogLevel == 1)
                    {
                        syslogLevel = 2;
                    }else if (syslogLevel == 2)
                    {
                        syslogLevel = 1;
                    }
                    
                    // Record bytes 32 and 34 are data bytes 8 and 10, where run stores the
                    // extended text's length and start. The clamps keep the copied text inside the
                    // 128 data bytes.
                    int evtlen = b[32];
                    int evtoffset = b[34];
                    if (evtlen < 0)
                    {
                        evtlen = 0;
                    }
                    if (evtoffset < 0 || evtoffset > EVTLEN)
                    {
                        evtoffset = 0;
                    }
                    if (evtlen > EVTLEN - evtoffset)
                    {
                        evtlen = EVTLEN - evtoffset;
                    }
                    
                    byte[] cat;
                    byte[] logText;
                    
                    // Record byte 27 is data byte 3, whose bit 7 is set by the slot-based
                    // assignment in run.
                    if ((b[27] & 0x80)>0){
                        cat = " (Secondary)".getBytes();
                        logText = new byte[prefix.length + evtlen + 2 + cat.length];
                        logText[logText.length - 1] = 0;
                    }else{
                        cat = " (Primary)".getBytes();
                        logText = new byte[prefix.length + evtlen + 1 + cat.length];
                        logText[logText.length - 1] = 0;                        
                    }
                    
                    System.arraycopy(prefix, 0, logText, 0, prefix.length);
                    System.arraycopy(b, 24 + evtoffset, logText, prefix.length, evtlen);
                    
                    System.arraycopy(cat, 0, logText, 
                      (prefix.length + evtlen), (cat.length));
                    
                    // The text is prefix, event text and label, ending in a 0 byte.
                    server.agent.syslog.Writelog(sourceName, (short) syslogLevel, 1, (short) 0, (short) 0, logText);
                    logText = null;
                    evtlen = 0;
                }

                countInLog++;
                savedPos++;
            }
            
            raf.close();
            
            
            // Clearing the list is done only after every entry is saved, so no event is lost, but
            // later passEvents reads come from the file.
            if (evtList.size()>CACHESIZE){
                log.debug(serialNum + ":cache over size, clean it");
                evtList.clear();
                savedPos = 0;
            }
            
            log.debug(serialNum + ": write events");

            if (needNotify){
                // Passes agentIndex, the next index to be assigned, which is one past the newest
                // event.
                server.notifyNewEvent(agentIndex, serialNum);
                needNotify = false;
            }
        }
        catch (Exception e)
        {
            log.debug("", e);
        }

    }

  /**
   * @param index first agent event index requested
   * @param count maximum number of events
   * @param startIndex output param giving back the start index
   * @return the event records, or null if the log could not be read
   */
  public synchronized byte[] passEvents(long index, int count, long[] startIndex, int majpro, int minpro){
        // A request starting below the file's first index is raised to it; one at or past
        // agentIndex returns nothing.
        ArrayList<Event> list = new ArrayList<Event>();
        
        if (agentIndex == 0){
            count = 0;
        } else if (index == 0||index < agentLogIndex){
          index = agentLogIndex;
        }else {
            if (index + 1 > agentIndex){
                count = 0;
            }
            
        }
        // Tells the caller the index actually served, which may differ from the one requested.
        startIndex[0]= index;

    // Protocols with major ≤ 3 and minor < 3 get 60-byte records, others 152.
    int rec_len = 152;
    //shorter records for legacy protocol versions
    if ( (majpro<=3) && (minpro<3) ) {
      rec_len = 60;
    }
    
    // Caps the reply at 4044 bytes: 26 records of 152 bytes or 67 of 60 bytes.
    int max_size_tonotify = 4044/rec_len;
    
        if (count > max_size_tonotify){
            count = max_size_tonotify;
        }
        
        
        if (count>0){
            // The file is used when the list is empty or the index is older than the list's first
            // entry; otherwise the list serves the request.
            if (evtList.size()==0||index<((Event)evtList.get(0)).index){
                try
                {
                    RandomAccessFile raf = new RandomAccessFile(logFile,"r");
                    long pos = 0;
                    
                    // The start of the file needs no search; other indexes are found by binary
                    // search.
                    if (index == agentLogIndex)
                        pos = 0;
                    else
                        pos = searchEventLogByIndex(index, raf);

                    raf.seek(pos * EVTSAVESIZE);

                    byte[] b = new byte[EVTSAVESIZE];
                    // Stops at the last record in the file, whose index is agentLogIndex +
                    // countInLog - 1.
                    for (int i = 0; i + index < countInLog + agentLogIndex && count > 0; count--, i++)
                    {
                        int len;
                        if ((len = raf.read(b)) != EVTSAVESIZE){
                            throw new EOFException("Only Read:" + len + " bytes");
                        }

                        list.add(new Event(b));
                    }
                    raf.close();

                }
                catch (Exception e)
                {
                    log.debug("",e);
                    return null;
                }
            }else {
                int sp;
                // If the index is not found in the list, the result stays empty.
                if ((sp = searchElementPosByIndex(index)) != -1){
                    startIndex[0] = index;
                    for (int i =0;i<count && i+sp<evtList.size();i++){
                        list.add((Event)evtList.get(i+sp));
                    }
                }
            }
        }
        
        // Records are joined end to end, each of rec_len bytes.
        byte[] result = new byte[rec_len * list.size()];
        for (int i=0;i<list.size();i++){
            byte[] b = ((Event)list.get(i)).toBytes(rec_len);
            System.arraycopy(b, 0, result, i * rec_len, rec_len); 
        }
        return result;
    }

    /**
     * Keeps records from the one holding index onward and drops those before it; an index of 0
     * deletes the whole file and leaves nothing.
     */
    public synchronized void clearLog(long index)
  {
        // Events pulled but not yet saved are saved first, so the log keeps every index.
        writeEventsAndNotify();
        long live = 0;
        if (index == 0){
            countInLog = 0;
            new File(logFile).delete();
        }
        else
        {
            try
            {
                RandomAccessFile raf = new RandomAccessFile(logFile, "r");
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile + "tmp"));
                
                // The loop reads from one record before the match and copies only from the match
                // onward.
                long pos = searchEventLogByIndex(index, raf);
                
                for (long i = pos - 1; i < countInLog; i++)
                {
                    raf.seek(i * EVTSAVESIZE);
                    byte[] b = new byte[EVTSAVESIZE];
                    int len;
                    if ((len = raf.read(b)) != EVTSAVESIZE)
                        throw new EOFException();
                    Event evt = new Event(b);
                    
                    if (i == pos - 1){
                        live = evt.controlIndex;
                    }
                    else
                    {
                        bos.write(b);
                    }
                }
                
                raf.close();
                bos.close();
                
                new File(logFile).delete();
                new File(logFile + "tmp").renameTo(new File(logFile));
                
                // Example: 10 records with the match at position 4 keep records 4 to 9, so
                // countInLog becomes 6.
                countInLog = countInLog - pos;
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
                new File(logFile + "tmp").delete();
            }
        }
        
        // The list is emptied either way, so later reads come from the file.
        evtList.clear();
        savedPos = 0;
        
        if (index == 0)
            agentLogIndex = agentIndex;
        else
            agentLogIndex = index;
    }
    
    public String toString(){
        return "Controller(ID:"+serialNum+")";
    }
    
    /**
     * Linear scan of the list; -1 when no entry has the index.
     */
    private int searchElementPosByIndex(long index){
        int pos = -1;
        for (int i=0;i<evtList.size();i++){
            Event evt = (Event)evtList.get(i);
            if (evt.index==index){
                pos = i;
                break;
            }
        }
        return pos;
    }
    
    /**
     * Binary search over record positions by stored agent index; needs indexes ascending in file
     * order. Returns the position, or -1 when not found or a read fails.
     */
    private long searchEventLogByIndex(long index, RandomAccessFile raf)
    {
        long getlen = -1;
        
        long begin = 0;
        // A probe reaching position countInLog reads past the last record, which ends the search
        // with -1. For example, indexes 0 to 9 searching 7 probe 5, 8, 6, then 7.
        long end = countInLog;
        while (begin <= end)
        {
            long pos = (begin + end) / 2;
            byte[] b = new byte[EVTSAVESIZE];
            
            try
            {
                raf.seek(pos * EVTSAVESIZE);
                int len ;
                if ((len = raf.read(b)) != EVTSAVESIZE)
                    throw new EOFException();
                
                Event evt = new Event(b);
                long t = index - evt.index;
                
                if (t < 0)
                {
                    end = pos - 1;
                }
                else if (t > 0)
                {
                    begin = pos + 1;
                }
                else
                {
                    getlen = pos;
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        return getlen;
    }
    
    /**
     * Sends sbuff to the controller's handle and returns a reply of reclen bytes rounded up to a
     * multiple of 4, or null on failure; result[0] gets the status.
     */
    public synchronized byte[] NdPassThrough(byte[] sbuff, int reclen, int indexInAgentHandler, int[] result, int timeout)
    {
        long t1 = System.currentTimeMillis();
        // A timeout of 0 means the default of 600.
        if (timeout == 0)
            timeout = 600;
        
        int len;
        byte[] rbuff;
        // Both buffers are padded to a multiple of 4: reclen 250 gives 252, and a 12-byte request
        // stays as is.
        if ((len = reclen % 4) > 0)
        {
            rbuff = new byte[reclen + (4 - len)];
        }
        else
        {
            rbuff = new byte[reclen];
        }
        
        
        byte[] s = null;
        
        if ((len = sbuff.length % 4) > 0)
        {
            s = new byte[sbuff.length + (4 - len)];
            System.arraycopy(sbuff, 0, s, 0, sbuff.length);
        }
        else
        {
            s = sbuff;
        }
        
        // A handle below 0 means the connection is closed, so no pass-through is made and
        // result[0] is left unchanged.
        if (indexInAgentHandler != -1 && Agent.handler[indexInAgentHandler] >= 0)
        {
            int status = -1;
            Tool.printHexBytes(s, "PassThru("+serialNum+") IN:    ");
            status = Agent.nrc.NrcPassThru_rw(Agent.handler[indexInAgentHandler], s, s.length, rbuff, rbuff.length, timeout);
            Tool.printHexBytes(rbuff, "PassThru("+serialNum+") OUT("+status+"):");
            result[0] = status;
            if (status != 0)
            {
                // Statuses -30 and -28 keep the handle open; any other failure closes it and
                // records when it failed.
                if (status == -30||status==-28){
                    log.debug("NRC Timeout");
                    rbuff = null;
                }else {
                    int st = Agent.nrc.NrcCloseComm_rw(Agent.handler[indexInAgentHandler]);
                    log.debug(serialNum + ": NRC failed close handler:" + st);
                    Agent.handler[indexInAgentHandler] = -1;
                    Agent.fail_time[indexInAgentHandler] = System.currentTimeMillis();
                    rbuff = null;
                    server.notifyAgentInit(serialNum, false);
                    // Marks the controller as not initialised and starts a controller scan to
                    // reopen the connection.
                    server.agent.scanController.start();
                }
            }
        }
        else
        {
            log.debug("EvtMgr->NdPassThrough failed: handler < 0");
            rbuff = null;
        }
        
        long t2 = System.currentTimeMillis();
        log.debug("EvtMgr->NdPassThrough out cost:" + (t2-t1));
        return rbuff;
    }
}
