/*
 * Routes binary command buffers from the agent to the native CommFunc library through CmdHandler,
 * choosing the path by the 2-byte command code at offset 6 of each request. Most commands pass
 * straight through. Volume lock and unlock also suspend and resume a database through a
 * DBSettingInterface loaded at run time, and record in gVolsLocked which volumes each thread
 * holds. The volume-to-disk map built by loadHostVolInfo, and rebuilt on device notifications,
 * tells lock and unlock which disk's database to act on. Replies carry a 2-byte return code at
 * offset 8, where 0 means success, and lock and unlock put the database result at offset 10.
 */
package QuadeFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import newagent.Agent;

import org.apache.log4j.Logger;

import tool.LittleEndianDataOutputStream;
import tool.Tool;

public class SnapshotAgent {
    static Logger                  log             = Logger.getLogger("agent_log");
    private static String          dllName         = "CommFunc";
    static int                     DAT_SRV_TYPE_NOT_FOUND = -1;
    static int                     DAT_SRV_TYPE_BAS = 1;
    static int                     DAT_SRV_TYPE_BAT = 2;
    final String dbSettingFileName = ".dbset";
    public  ArrayList dbSettings = new ArrayList(); 
    String  OS_STRING = System.getProperty("os.name");

    /**
     * Its conMgr field is the second monitor that handle takes, around bus rescan, volume lock and
     * volume unlock.
     */
    Agent                  agent;
    
    /**
     * Scratch buffer for replies built here. fillStatus resets it, so a reply must be taken out
     * with toByteArray before the next one is built. Every caller of fillStatus holds this
     * object's lock.
     */
    private ByteArrayOutputStream out_bs  = new ByteArrayOutputStream();
    private LittleEndianDataOutputStream     out     = new LittleEndianDataOutputStream(out_bs);

    /**
     * Written as the first four bytes of each request or reply this class builds itself.
     */
    static final int               HEAD_CODE       = 0xfdfa0000;
    static final short             HEAD_LEN        = 4;

    // - cmd
    static final short             CMD_LOGIN  = 1;
    static final short             CMD_GETALLVOLS  = 2;
    static final short             CMD_GETPARTS  = 3;
    static final short             CMD_SETPARTS  = 4;
    static final short             CMD_FORMATPART  = 5;
    static final short             CMD_RESCANBUS  = 6;
    static final short             CMD_ASSIGNDRV  = 7;
    static final short             CMD_REMOVEPATH  = 8;
    static final short             CMD_DISMOUNT  = 9;
    static final short             CMD_LOCKVOL     = 0x10;
    static final short             CMD_UNLOCKVOL     = 0x11;
    static final short             CMD_CHKCLUSTER     = 0x12;
    static final short             CMD_TRIGDBG     = 0x13;

    /**
     * These three codes are not listed in handle's switch, so requests carrying them get its
     * default reply.
     */
    static final short             CMD_ADDDBSET     = 0x100;
    static final short             CMD_REMOVEDBSET     = 0x101;
    static final short             CMD_GETDBSET     = 0x102;
    
    static final short CMD_VSSCREATESNAP      = 0x50;
    static final short CMD_VSSDELSNAP         = 0x51;
    static final short CMD_VSSDELALLSNAP      = 0x52;
    static final short CMD_VSSGETALLSNAP      = 0x53;
    static final short CMD_MISCINFO           = 0x14;
    static final short CMD_GETALLVOLS2        = 0x15;

    static final short CMD_RECLAIM           = 0x30;
    static final short CMD_RECLAIM_OP           = 0x31;
    static final short CMD_RECLAIM_INFO           = 0x32;
    
    
    //sub item
    static int                     SNAP_VOL_LEN = 32;
    static int                     SNAP_PART_LEN = 60;
    
     /**
      * Stays null unless loadDBSettingLib succeeds. While it is null, suspendDB and resumeDB skip
      * the database and return 0.
      */
     DBSettingInterface dbset;
     
     /**
      * Maps a volume id (Long) to a disk number (Integer) and is filled only by loadHostVolInfo. A
      * reload adds or overwrites entries but removes none, and an id that is not found reads as -1
      * through getDBDiskByBASId.
      */
     HashMap HostVolInfo = new HashMap();
     
     /**
      * Holds the last volume-list reply. loadHostVolInfo sets it, and sets it to null when that
      * load fails; cmd_getAllVols reuses it on platforms 120 and 119.
      */
     byte[] VolInfoByte;
     
     /**
      * Thread hashCode to the volume ids that thread has locked, each with the disk number of the
      * database its lock suspended. Lock and unlock pair up only when sent from the same thread.
      */
     HashMap<Integer, HashMap<Long,Long>> gVolsLocked = new HashMap<Integer, HashMap<Long,Long>> ();
    
    public SnapshotAgent(Agent ag) {
        agent = ag;
    }
    
    /**
     * Callers treat a null reply as failure and otherwise read the 2-byte return code at offset 8,
     * where 0 is success.
     */
    public native byte[] CmdHandler(byte[] cmd, int MaxSize);
    
    public synchronized native int Initialize(int platform);
    
    public synchronized native  void Uninitialize();
    
    public synchronized native  boolean IsDbInMountPoint(int diskno, char mountpoint, long sessId, byte[] outbuf, int buf_len);
    
    public synchronized native  void Sync(int diskno, char mountpoint, long sessId);
    
    /**
     * Ignores its arguments and rebuilds the volume map. Because it is synchronized, it never runs
     * while handle holds this object.
     */
    public synchronized void onNotifyDevStat(int Category, long modeIndex, ArrayList al) {
        log.debug("onNotifyDevStat call(host vol infor update)");
        loadHostVolInfo();
    }
    
    /**
     * Decodes the bytes with the platform default charset before logging them.
     */
    public void CommFuncLog(byte[] buf)
    {
        log.debug(new String(buf));
    }
    
    //=================================================================================
    // cmd functions
    @SuppressWarnings("static-access")
    public static boolean loadlibrary() {
        try {
            System.loadLibrary(SnapshotAgent.dllName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            log.debug("",e);
            return false;
        }
    }
    
    //================================================================================
    //load dbset.jar    
    public void loadDBSettingLib() {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{new URL("jar:file:../DBflushAgent/dbset.jar!/")});
            dbset = (DBSettingInterface) loader.loadClass("QuadeFen.DBSettingImpl").newInstance();
            log.debug("load DBSetting class successfully.");
                
        } catch (Exception e) {
            log.debug("",e);
        } 
    }

    /**
     * Sends a fixed volume-list request. When the reply is non-null with return code 0, it reads
     * the record count at offset 12, then for record i reads a type byte at 24+32i, a disk number
     * at 16+32i and an 8-byte volume id at 40+32i. Only types 0 and 1 are put into HostVolInfo.
     * For i = 1 these offsets are 56, 48 and 72.
     */
    public synchronized void loadHostVolInfo() {
        VolInfoByte = CmdHandler( new byte[] {0,0,(byte)0xfa,(byte)0xfd,0,0, 2,0 },1024);
        if ( VolInfoByte != null && Tool.getInt(VolInfoByte,8,2)==0 ) {
            log.debug("loadHostVolInfo Tool.getInt(VolInfoByte, 4+8, 2) = "+Tool.getInt(VolInfoByte, 4+8, 2));
            for (int i=0;i< Tool.getInt(VolInfoByte, 4+8, 2);i++ ) {
                log.debug("loadHostVolInfo normal lun type = "+Tool.getInt(VolInfoByte, 4+8+12+i*SNAP_VOL_LEN, 1));
                if (Tool.getInt(VolInfoByte, 4+8+12+i*SNAP_VOL_LEN, 1) == 0 || Tool.getInt(VolInfoByte, 4+8+12+i*SNAP_VOL_LEN, 1)==1) {
                    long volId =  Tool.getLong(VolInfoByte,4+8+28+i*SNAP_VOL_LEN,8);
                    //get diskno
                    int diskno = Tool.getInt(VolInfoByte,4+8+4+i*SNAP_VOL_LEN,4);
                    log.debug("tag+ld:0x"+Long.toHexString(volId) +"->diskno:"+diskno);
                    HostVolInfo.put(new Long(volId),new Integer(diskno));
                } 
            }
        } else {
            log.debug("loadHostVolInfo Error");
            // Clearing the cache makes cmd_getAllVols query again instead of returning a failed
            // reply.
            VolInfoByte = null;
        }
    }
    
    /**
     * Sends a 40-byte CMD_MISCINFO request with 1 in the 4-byte fields at 8 and 12 and the index
     * as 8 bytes at 16. On return code 0, the reply gives a name offset at 12 and a length at 16,
     * and the name is read starting 4 bytes past that offset, then trimmed: an offset of 20 and a
     * length of 8 take bytes 24 to 31. Returns null on a null or failed reply.
     */
    public synchronized String getVolNameByIndex(int VolIndex) {
        byte[] outbuf = new byte[40];
        Tool.setValue(outbuf, HEAD_CODE, 0 ,4);
        Tool.setValue(outbuf, CMD_MISCINFO, 0+6 ,2);
        Tool.setValue(outbuf, 0x1 , 0+8 ,4);
        Tool.setValue(outbuf, 0x1, 0+12 ,4);
        Tool.setValue(outbuf, VolIndex, 0+16 ,8); 
        byte[] buf = CmdHandler( outbuf, 0x400);
        if ( buf != null && Tool.getInt(buf, 8, 2)==0 ) {
            int pvol_offset = Tool.getInt(buf, 8+4, 4);
            int pvol_len = Tool.getInt(buf, 8+4+4, 4);
            return new String(Tool.getByte(buf, 4+pvol_offset, pvol_len)).trim();
        } else {
            log.debug("getVolNameByIndex Error");
        }
        return null;
    }
    
    private void fillHead(int cmd) throws IOException {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        // length
        out.writeShort(0);
        // cmd
        out.writeShort(cmd);
    }
    
    /**
     * Builds a 12-byte reply: the header code, a 2-byte length left at 0, the command, the return
     * code and the status. Resetting first keeps out_bs from also holding an earlier reply.
     */
    private void fillStatus(int cmd, short rc, short status) throws IOException {
        out_bs.reset();
        out.writeInt(HEAD_CODE);
        // length
        out.writeShort(0);
        // cmd
        out.writeShort(cmd);
        //rc
        out.writeShort(rc);
        //status
        out.writeShort(status);
        
    }
    
    private int getDBDiskByBASId(long idloc) {
        Integer diskno = (Integer)HostVolInfo.get(new Long(idloc));
        if ( diskno != null ) {
            return diskno.intValue();
        } else {
            return -1;
        }
    }
    
    /**
     * Expects a 50-byte volume name at offset 8 and an 8-byte volume id at offset 62. The database
     * disk comes from HostVolInfo when the id is known, and otherwise from the number after
     * "PhysicalDrive" in the name. The database is suspended before the native lock, and the lock
     * is recorded under the calling thread only when it succeeds.
     */
    private synchronized byte[] cmd_lockVol(byte[] InLockInfo, int MaxSize) {
        long volId =  Tool.getLong(InLockInfo,8+50+4,8);
        int volDiskNo = -1;
        String volNameStr = "";
        try {
            volNameStr =new String(InLockInfo,8,50).trim();
            // Adding 13 skips the text "PhysicalDrive" itself, so a name ending in PhysicalDrive3
            // gives 3. A failed parse leaves volDiskNo at -1.
            volDiskNo =Integer.parseInt(volNameStr.substring(volNameStr.indexOf("PhysicalDrive") + 13).trim());
            log.debug("cmd_lockVol volDiskno:"+volDiskNo);
        } catch (Exception e) {
        }

        log.debug("<< Snapshot Agent Sync Start on Tag+Ld:0x"+Long.toHexString(volId)+" >>");
        int dbDiskno = -1;//get db disk no.
        log.debug("<< Snapshot Agent Sync Start: is dbset null ? "+(dbset==null)+" >>");
        log.debug("<< Snapshot Agent Sync Start: getDBDiskByBASId(ldidATag) = "+getDBDiskByBASId(volId)+" >>");
        log.debug("<< Snapshot Agent Sync Start: VolNameDiskNo = "+volDiskNo+" >>");
        
        dbDiskno = getDBDiskByBASId(volId);
        // The mapped disk wins. If the map gives 2 and the name says 5, the name in the request is
        // rewritten to \\.\PhysicalDrive2 with a terminating 0, so the native call acts on disk 2,
        // while volNameStr keeps the original name.
        if ( dbDiskno == -1 && volDiskNo != -1 ) {
            dbDiskno = volDiskNo;   
        } else {
            if ( dbDiskno != -1) {
                if ( volDiskNo != dbDiskno ) {
                    String _VolName = "\\\\.\\PhysicalDrive"+dbDiskno;
                    log.debug("<< Snapshot Agent Sync Start: VolName modify to:"+_VolName);
                    byte[] _b = _VolName.getBytes();
                    System.arraycopy(_b, 0, InLockInfo, 8, _b.length);
                    InLockInfo[8+_b.length] = 0;
                }
            }
        }
        
        // Runs before the native call, and its result is sent back to the client in bytes 10-11 of
        // the reply.
        int db_ret = suspendDB(dbDiskno,volNameStr);
        
        log.debug("<< Snapshot Agent Sync lock Vol In >>");
        byte[] buf = CmdHandler(InLockInfo,MaxSize);
        log.debug("<< Snapshot Agent Sync lock Vol Out >>");

        Integer tid = new Integer(Thread.currentThread().hashCode());
        // A newly created map is stored in gVolsLocked only when the lock succeeds.
        HashMap map = gVolsLocked.get(tid);
        Long vid = new Long(volId);
        if (map == null)
            map = new HashMap();
            
        // No reply counts as a failed lock.
        int Rc = buf == null ? -1 : Tool.getInt(buf, 8, 2);
        
        if (buf != null)
            Tool.setValue(buf, db_ret, 8+2,2);         
        
        
        if (Rc != 0) {
            // The volume is not locked, so a database this request suspended is resumed.
            if (db_ret == 0)
                resumeDB(dbDiskno, volNameStr);
            if ((Rc&0xffff) ==0xffff)
                log.debug("LockVolAndFlush->Open volume failed");   
            else if ((Rc&0xffff) ==0xfffe) 
                log.debug("LockVolAndFlush->Lock failed");
            else if ((Rc&0xffff) ==0xfffd) {
                log.debug("LockVolAndFlush->Flush failed");
            } else if ((Rc&0xffff) ==0xfffc)
                log.debug("LockVolAndFlush->Has been locked");
            else if ((Rc&0xffff) ==0xfffb)
                log.debug("LockVolAndFlush->Flush timeout");
            else
                log.debug("LockVolAndFlush->failed rc:0x"+(Integer.toHexString(Rc)));
        } else {
            // A volume already recorded for this thread keeps the disk number from its first lock.
            if (map.containsKey(vid) == false)
                map.put(vid,new Long(dbDiskno));
            
            gVolsLocked.put(tid,map);
            log.debug("LockVolAndFlush->OK, "+tid+", total="+map.size());            
        }
        return buf;
    }
    
    /**
     * Returns 0 when nothing is done (dbset is null, or the platform is 120 or 119 with disk -1)
     * and 9999 when the call throws. Other platforms pass a volume name: the one CMD_MISCINFO
     * returns for the disk number when that lookup succeeds, otherwise the name from the request.
     * Platforms 120 and 119 pass the disk number instead.
     */
    private synchronized int suspendDB(int dbDiskno,String volNameStr) {
        int ret_d = 0;
        if ( dbset != null ) {
                // platforms 120 and 119 need a known disk number
                if ( dbDiskno != -1 || Agent.PLATFORM != 120 && Agent.PLATFORM != 119 ) {                   
                    try {
                        if ( Agent.PLATFORM != 120 && Agent.PLATFORM != 119 ) {
                            if (dbDiskno != -1) {
                                String _str = getVolNameByIndex(dbDiskno);
                                if ( _str != null )
                                    volNameStr = _str;
                            }
                            log.debug("call suspendDb str:"+volNameStr);
                            ret_d = dbset.suspendDb(volNameStr);
                        } else {
                            log.debug("call suspendDb no:"+dbDiskno);
                            ret_d = dbset.suspendDb(dbDiskno);
                        }
                    } catch (Exception e) {
                        log.debug("",e);
                        ret_d = 9999;
                    }
                    log.debug("<< Snapshot Agent suspend db completed on disk:"+dbDiskno+" vol:"+volNameStr+" rc:"+ret_d+" >>");
                }
        } 
        return ret_d;
        
    }
    
    /**
     * Reads a 4-byte count at offset 60 and takes the 8-byte volume id from 64 + 4*count. A count
     * of 3 puts the id at 76, so the buffer needs at least 84 bytes. Computing the position in
     * long keeps a huge count from wrapping to a small int offset. The disk choice and name
     * rewrite follow cmd_lockVol, but here the native unlock runs first and the database is
     * resumed only after it succeeds.
     */
    private synchronized byte[] cmd_unlockVol(byte[] InUnlockInfo, int MaxSize) {
        long volIdPos = -1;
        if (InUnlockInfo.length >= 64)
            volIdPos = 64 + 4L * Tool.getInt(InUnlockInfo,60,4);
        // This check also rejects a negative count, which gives a position below 64.
        if (volIdPos < 64 || volIdPos + 8 > InUnlockInfo.length) {
            log.debug("UnLock->invalid volume id position");
            try {
                // Rejected with return code -12 (0xFFF4) and status 0; no native call.
                fillStatus(CMD_UNLOCKVOL, (short) -12, (short) 0);
                return out_bs.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        long volId =  Tool.getLong(InUnlockInfo,(int) volIdPos,8);
        int volDiskNo = -1;
        String volNameStr = "";
        
        try {
            volNameStr =new String(InUnlockInfo,8,50).trim();
            volDiskNo =Integer.parseInt(volNameStr.substring(volNameStr.indexOf("PhysicalDrive") + 13).trim());
            log.debug("cmd_unlockVol volDiskno:"+volDiskNo);
        } catch (Exception e) {
        }    
        
        int dbDiskno = -1;//get db disk no.
        
        // Stays 0, and is sent back as 0 at offset 10, when the unlock fails or no resume is
        // needed.
        int ret_r = 0;
        
        dbDiskno = getDBDiskByBASId(volId);
        
        if ( dbDiskno == -1 && volDiskNo != -1 ) {
            dbDiskno = volDiskNo;   
        } else {
            if ( dbDiskno != -1) {
                if ( volDiskNo != dbDiskno ) {
                    String _VolName = "\\\\.\\PhysicalDrive"+dbDiskno;
                    log.debug("<< Snapshot Agent Sync Start: VolName modify to:"+_VolName);
                    byte[] _b = _VolName.getBytes();
                    System.arraycopy(_b, 0, InUnlockInfo, 8, _b.length);
                    InUnlockInfo[8+_b.length] = 0;
                }
            }
        }

        
        byte[] buf = CmdHandler(InUnlockInfo,MaxSize);
        
        log.debug("<< Snapshot Agent Sync unlock on Tag+Ld id:0x"+Long.toHexString(volId)+" >>");
        log.debug("<< Snapshot Agent Sync unlock diskno:"+dbDiskno+" >>");
        
        int Rc = buf == null ? -1 : Tool.getInt(buf, 8, 2);
        if ( Rc != 0 ) {
            if ( (Rc&0xffff) ==0xfffb)
                log.debug("UnLock->Flush timeout");
            else
                log.debug("UnLock->failed rc:0x"+(Integer.toHexString(Rc)));
        } else {
            log.debug("UnLock->OK");
            //call after unlock           
            Integer tid = new Integer(Thread.currentThread().hashCode());
            HashMap map = gVolsLocked.get(tid);
            // A thread with nothing recorded still resumes the database, because map then stays
            // null.
            if (map != null) {
                map.remove(new Long(volId));
                log.debug("UnLock, "+tid+" still lock="+map.size());
                if (map.size() == 0) {
                    gVolsLocked.remove(tid);
                    map=null;
                }    
            }
            // Resumed unless a volume this thread still locks has its database on the same disk.
            if (map == null || !map.containsValue(new Long(dbDiskno))) {
                log.debug("resumeDB, "+tid+"  ...");
                ret_r = resumeDB(dbDiskno,volNameStr);
                log.debug("resumeDB->OK");
            }
        }
        
        if (buf != null)
            Tool.setValue(buf, ret_r, 8+2,2);
        
        return buf;
    }
    
    /**
     * Mirrors suspendDB, with the same platform rule, name lookup and return values, but calls
     * resumeDb instead.
     */
    private synchronized int resumeDB(int dbDiskno,String volNameStr) {
        int ret_r = 0;
        if ( dbset != null ) {
                // platforms 120 and 119 need a known disk number
                if (dbDiskno != -1 || Agent.PLATFORM != 120 && Agent.PLATFORM != 119 ) {
                    try {
                        if ( Agent.PLATFORM != 120 && Agent.PLATFORM != 119 ) {
                            if (dbDiskno != -1) {
                                String _str = getVolNameByIndex(dbDiskno);
                                if ( _str != null )
                                    volNameStr = _str;
                            }
                            log.debug("call resumeDb str:"+volNameStr);
                            ret_r = dbset.resumeDb(volNameStr);
                        } else {
                            log.debug("call resumeDb no:"+dbDiskno);
                            ret_r = dbset.resumeDb(dbDiskno);                       
                        }
                    } catch (Exception e) {
                        log.debug("",e);
                        ret_r = 9999;
                    }
                    log.debug("<< Snapshot Agent Sync resumeDB completed on disk:"+dbDiskno+" vol:"+volNameStr+" rc:"+ret_r+" >>");
                }
        } 
        return ret_r;        
    }
    
    /**
     * On platforms other than 120 and 119, each call asks the native side again and caches the
     * reply, even a null one. On those two platforms, a cached reply (which loadHostVolInfo may
     * have set) is returned as the same array without a new native call.
     */
    private synchronized byte[] cmd_getAllVols(byte[] buf, int MaxSize) {
        // platforms 120 and 119 reuse the cached volume list
        if (Agent.PLATFORM != 120 && Agent.PLATFORM != 119)
            VolInfoByte = CmdHandler(buf,MaxSize);
        else {
            if ( VolInfoByte != null ) {
                return VolInfoByte;
            } else {
                VolInfoByte = CmdHandler(buf,MaxSize);
            }
        }
        return VolInfoByte;
    }
    
    //=================================================================================
    public synchronized byte[] handle(byte[] buf, int MaxSize) {
        int cmd = Tool.getInt(buf, 6, 2);
        byte[] retByte = null;
        log.debug("<< Snapshot Agent handle:0x"+Integer.toHexString(cmd)+" >>");       
        switch (cmd) {
        case CMD_LOGIN:
        case CMD_SETPARTS:
        case CMD_FORMATPART:
        case CMD_ASSIGNDRV:
        case CMD_REMOVEPATH:
        case CMD_DISMOUNT:
        case CMD_CHKCLUSTER:
        case CMD_TRIGDBG:
        case CMD_VSSCREATESNAP:
        case CMD_VSSDELSNAP:
        case CMD_VSSDELALLSNAP:
        case CMD_VSSGETALLSNAP:
        case CMD_GETPARTS:
        case CMD_GETALLVOLS2:
        case CMD_RECLAIM:
        case CMD_RECLAIM_OP:
        case CMD_RECLAIM_INFO:
            retByte = CmdHandler(buf,MaxSize);
            break;   
        case CMD_GETALLVOLS:
            retByte = cmd_getAllVols(buf,MaxSize);
            break;  
        case CMD_RESCANBUS:
            synchronized (agent.conMgr) {
                retByte = CmdHandler(buf,MaxSize);
            }
            break;         
        case CMD_LOCKVOL:
            log.debug("<< Snapshot Agent handle CMD_LOCKVOL >>");
            synchronized (agent.conMgr) {
                log.debug("<< Snapshot Agent handle Start cmd_lockVol() >>");
                retByte = cmd_lockVol(buf, MaxSize);
                log.debug("<< Snapshot Agent handle Finish cmd_lockVol() >>");
            }
            break;
        case CMD_UNLOCKVOL:
            log.debug("<< Snapshot Agent handle CMD_UNLOCKVOL >>");
            synchronized (agent.conMgr) {
                log.debug("<< Snapshot Agent handle Start cmd_unlockVol() >>");
                retByte = cmd_unlockVol(buf, MaxSize);
                log.debug("<< Snapshot Agent handle Finish cmd_unlockVol() >>");
            }
            break;
        // Unknown codes, including CMD_ADDDBSET to CMD_GETDBSET, get return code -12 and status 0
        // without a native call. Null is returned if building that reply throws.
        default:
        {
            try {
                fillStatus(cmd, (short) -12, (short) 0);
                retByte = out_bs.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            break;
        }
        
        return retByte;
    }
}
