/*
 * Holds one controller event and converts it between its field form and two byte layouts. The
 * first is a 160-byte log record, read by the byte-array constructor and written by toSaveBytes.
 * The second is a reply record of 152 or 60 bytes, built by toBytes. Header fields sit at the
 * offsets noted beside each field, the 128 data bytes at 24 and the agent index at 152. setTime
 * fills the broken-down date from controller ticks, and getTimeInSeconds turns it back into epoch
 * seconds for comparing events.
 */
package newagent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tool.Tool;

public class Event
{
    byte state         = 0x1;    //0
    byte severity      ;         //1
    byte proMaj        ;         //2
    byte proMin        ;         //3
    long controlIndex;           //4
    short source      ;          //12
    short year        ;          //16
    byte month        ;          //18
    byte day          ;          //19
    byte hour         ;          //20
    byte minute       ;          //21
    byte second       ;          //22

    /**
     * Raw event data, kept at offsets 24 to 151 in both the saved and the 152-byte reply layouts.
     */
    byte[] eventData = new byte[128]; //24
    
    /**
     * Agent-side sequence number, assigned by EvtMgr and independent of controlIndex; time holds
     * the epoch seconds computed by setTime.
     */
    long index;                  //152
    long time;


    public Event()
    {
    }
    
    /**
     * Reads up to offset 155, so the array needs at least 156 bytes; the CRC at 156 to 159 is
     * checked by EvtMgr, not here.
     */
    public Event(byte[] bytes)
    {
        state = bytes[0];
        severity = bytes[1];
        proMaj = bytes[2];
        proMin = bytes[3];
        controlIndex = Tool.getLong(bytes,4,4);
        source = (short)Tool.getInt(bytes,12,2);
        year = (short)Tool.getInt(bytes,16,2);
        month = bytes[18];
        day = bytes[19];
        hour = bytes[20];
        minute = bytes[21];
        second = bytes[22];

        index = Tool.getLong(bytes, 152, 4);
        System.arraycopy(bytes, 24, eventData, 0, eventData.length);
    }
    
    public void setIndex(long index)
    {
        this.index = index;
    }
    
    /**
     * Keeps the array itself rather than a copy, and toSaveBytes copies 128 bytes from it, so it
     * must hold at least 128 bytes.
     */
    public void setEventData(byte[] data)
    {
        eventData = data;
    }
    
    /**
     * Bytes 156 to 159 stay zero here; EvtMgr.setCRC fills them with the CRC of bytes 0 to 155
     * before the record is written.
     */
    public byte[] toSaveBytes()
    {
        byte[] bytes = new byte[160];
        bytes[0] = state;
        bytes[1] = severity;
        bytes[2] = proMaj;
        bytes[3] = proMin;
        Tool.setValue(bytes,controlIndex,4,4);  
        Tool.setValue(bytes,source,12,2);  
        Tool.setValue(bytes,year,16,2);
        bytes[18] = month;
        bytes[19] = day;
        bytes[20] = hour;
        bytes[21] = minute;
        bytes[22] = second;

        System.arraycopy(eventData, 0, bytes, 24, 128);
       Tool.setValue(bytes,index,152,4);
        
        return bytes;
    }
    
    /**
     * A recLen of 152 carries all 128 data bytes and no agent index; any other value gives a
     * 60-byte record with 32 data bytes at offset 24.
     */
    public byte[] toBytes(int recLen)
    {
        byte[] bytes;
        if (recLen == 152){
            bytes = new byte[recLen];
            System.arraycopy(eventData, 0, bytes, 24, 128);
        }else {
            bytes = new byte[60];
            // When the data starts with 127, bytes 6 and 7 give where the text starts. With offset
            // 100, min(32, 28) copies 28 bytes and the rest stay zero; an offset outside 0 to 127
            // falls back to the start.
            if (eventData[0]==127){
                int offset = Tool.getInt(eventData,6,2);
                if (offset >= 0 && offset < eventData.length){
                    System.arraycopy(eventData, offset, bytes, 24, Math.min(32, eventData.length - offset));
                }else {
                    System.arraycopy(eventData, 0, bytes, 24, 32);
                }
            }else {
                System.arraycopy(eventData, 0, bytes, 24, 32);
            }
            
        }
        
        bytes[0] = state;
        bytes[1] = severity;
        bytes[2] = proMaj;
        bytes[3] = proMin;
        Tool.setValue(bytes,controlIndex,4,4);  
        Tool.setValue(bytes,source,12,2);  
        Tool.setValue(bytes,year,16,2);
        bytes[18] = month;
        bytes[19] = day;
        bytes[20] = hour;
        bytes[21] = minute;
        bytes[22] = second;
        
        return bytes;
    }


    
    /**
     * Parses in the host's default zone, unlike setTime's offset calendar; addNewEvent only
     * compares two such values, so the same shift applies to both. Returns 0 if parsing fails.
     */
    public long getTimeInSeconds()
    {
        long t = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        try
        {
            // Unpadded numbers such as "2021/3/5 8:7:9" still parse, because SimpleDateFormat
            // ignores the pattern's letter count for numeric fields.
            t = sdf.parse(year+"/"+month+"/"+day+" "+hour+":"+minute+":"+second).getTime()/1000;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return t;
    }
    
    
    public int getSeverity()
    {
        return severity;
    }

    public void setControlIndex(long idx){
        this.controlIndex = idx;
    }

    public void setSeverity(byte severity)
    {
        this.severity = severity;
    }

    public void setSource(short source)
    {
        this.source = source;
    }
    
    public void setProtocol(byte proMaj, byte proMin)
    {
        this.proMaj = proMaj;
        this.proMin = proMin;
    }
    
 
    /**
     * Ticks times period gives seconds after initTime; for example 1000 ticks at period 0.5 with
     * initTime 1,600,000,000 give 1,600,000,500 s, so the Date is built from time*1000 ms.
     */
    public void setTime(long ticks, long initTime, int zone, float period)
    {
        time = (long)(ticks * (double)period) + initTime;
        
        // zone counts quarter hours: zone 4 gives 60 minutes, passed on as 3,600,000 ms. The
        // calendar starts from GMT, so no daylight saving rule of the host is added.
        int off = zone * 15;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.getTimeZone().setRawOffset(off*60*1000);
        cal.setTime(new Date(time *1000));
        
        year = (short)cal.get(Calendar.YEAR);
        month = (byte)(cal.get(Calendar.MONTH)+1);
        day = (byte)cal.get(Calendar.DAY_OF_MONTH);
        hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
        minute = (byte)cal.get(Calendar.MINUTE);
        second = (byte)cal.get(Calendar.SECOND);
    }
    
    
    public String toString()
    {
        return index + ":" + year + "/" + month + "/" + day + "/" + hour + "/" + minute + "/" + second + ":(S:" + severity + ")";
    }    
}
