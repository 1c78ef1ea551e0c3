/*
 * Constant codes used by the agent's protocol handling: command numbers, agent-specific hex
 * command codes, status results, client role identifiers and data-update arguments. As interface
 * fields they are implicitly public, static and final, so any class implementing Code reads them
 * unqualified. Values repeat across groups; for example 8 is Register, SUPER and EVENT_UPDATE. A
 * value therefore only means something together with the message field it came from.
 */
package newagent;

/**
 * Interface of code for readibility of class source file
 *
 *
 */

interface Code
{
    /**
     * Named magic value 0xAEFA; it does not equal any command, status, role or update code defined
     * here.
     */
    public final static int Magic_Code     = 0xAEFA;
    /**
     * Decimal command codes are not contiguous (6, 7, 12 to 49, 65, 66, 74 and 76 are unassigned
     * here), so a new code must be checked against this list rather than derived by offset from a
     * neighbour.
     */
    public final static int PassThrough=3;
    public final static int NdPassThrough=4;
    public final static int  GetAllComm = 5;
    public final static int  Register = 8;
    public final static int  GetEvent = 9;
    public final static int  GetAllCommCount = 10;
    public final static int  UnRegister = 11;
    public final static int LogIn          = 50;
    public final static int LogOut         = 51;
    public final static int EventNotification = 52;
    public final static int Alive             = 53;
    public final static int Lock              = 54;
    public final static int UnLock            = 55;
    public final static int ReadFile          = 56;
    public final static int WriteFile         = 57;
    public final static int ForceLock         = 58;
    public final static int LockHolderChange  = 59;
    public final static int QueryMode         = 60;
    public final static int ModeChange        = 61;
    public final static int NotificationAck   = 62;
    public final static int NewRegister       = 63;
    public final static int NewUnRegister     = 64;
    public final static int HostUp            = 67;
    public final static int HostDown          = 68;
    public final static int GetAllHosts       = 69;
    public final static int GetHostInfo       = 70;
    public final static int GetEventIdx       = 71;
    public final static int Authenticate      = 72;
    public final static int ClearLog          = 73;
    public final static int LockAnyway       = 75;
    public final static int SCANSCSIBUS  = 77;
    public final static int     Register_Primary= 78;
    public final static int ReadFileExt       = 301;
    public final static int WriteFileExt      = 302;
    public final static int GetFileList       = 2009;
    public final static int CheckLinkStatus    = 2010;

    /**
     * Agent configuration and host commands are written in hex, from 0x61 (97) to 0x91 (145); no
     * other constant in this interface falls in that range, so a value there names exactly one
     * constant.
     */
    public final static int Agent_Get_Host_Device_List     = 0x81;
    public final static int Agent_Get_Host_Device_Infor    = 0x82;
    public final static int Agent_Get_Host_Name            = 0x83;
    public final static int Agent_VDS_Support              = 0x85;
    public final static int Agent_PAUSE_NRC                = 0x86;
    public final static int Agent_START_NRC                = 0x87;
    public final static int Agent_Reset_Shutdown           = 0x61;
    public final static int Agent_SSL                      = 0x62;
    public final static int Agent_PORT                     = 0x63;
    public final static int Agent_AutoDiscovery_IP_Port    = 0x64;
    public final static int Agent_Pull_Event_Period        = 0x65;
    public final static int Agent_Get_Config_Infor         = 0x66;
    public final static int Agent_Save_Config_Infor        = 0x67;
    public final static int Agent_Authenticate             = 0x68;             //Authenticate Agent customer
    public final static int Agent_Set_Password             = 0x69;             //Modify password
    /**
     * The two notify codes 0x71 and 0x72 (113 and 114) sit apart from the request codes 0x61 to
     * 0x69, leaving 0x6A to 0x70 unassigned here.
     */
    public final static int Agent_Reset_Shutdown_Notify    = 0x71;             //When controller reset, shutdown, broadcast to all client.
    public final static int Agent_Data_Update_Notify       = 0x72;             //When controller key change, notify all client to load data again.
    public final static int Agent_Proxy_Key_Authenticate   = 0x75;             //Let host specify the information to locate attached controller
    public final static int Agent_Get_Host_Directory_View  = 0x76;             //Only return hostDevices under configured controller
    /**
     * Sync_SMP is decimal 2007 and sits numerically next to GetFileList and CheckLinkStatus,
     * although it is declared among the hex agent codes.
     */
    public final static int Sync_SMP = 2007;
    public final static int Agent_PAUSE_SCANSCSI       = 0x91;

    /**
     * Status results run from 344 to 371 with 356 and 366 to 369 unassigned; none equals a command
     * code above, and ok (350) is the only success value among them.
     */
    public final static int locked                          = 344; //Device locked by other NPC
    public final static int password_mismatch               = 345; //encrypted password from client mismatch server's
    public final static int not_authenticated               = 346; //client not authenticate
    public final static int unsupported_protocol_version    = 347; //client protocol not proportional to server protocol
    public final static int invalid_command                 = 348; //command not exist or NA
    public final static int invalid_device_id               = 349; //invalid device id
    public final static int ok                              = 350; //Success
    public final static int bad_header                      = 351; //NPC Error
    public final static int invalid_client                  = 352;
    public final static int not_logged_in                   = 353;
    public final static int agent_init                      = 354;
    public final static int agent_busy                      = 355;
    public final static int invalid_data                    = 357; //invalid input data
    public final static int file_not_exist                  = 358; //file not exist
    public final static int cannot_create_file              = 359; //cannot create file
    public final static int not_locked                       = 360; //Device not lock
    public final static int not_lock_holder                 = 361;
    public final static int agent_not_in_active_mode        = 362;
    public final static int redundant_npc                   = 363;
    public final static int event_operation_disabled        = 364;
    public final static int guest_not_permit                = 365;
    public final static int agent_not_authenticated         = 370;
    public final static int not_supported_platform          = 371; //no dll is found


    //information
    public final static int UNKNOWN        = 0x00;
    /**
     * Client role identifiers run from 0 to 8; UNKNOWN is 0, so a zero role field reads as an
     * unidentified client.
     */
    public final static int PRIMARY        = 0x01;
    public final static int SECONDARY      = 0x02;
    public final static int NPC            = 0x03;
    public final static int GUI            = 0x04;
    public final static int EVENTMONITOR   = 0x05;
    public final static int OTHER          = 0x06;
    public final static int VDS            = 7;
    public final static int SUPER          = 8;

    //argument
    public final static int  Snapshot_Protocol = 3000;
    /**
     * Update category arguments run from 0 to 13 with 9 and 12 unassigned; they overlap the role
     * identifiers numerically, so the surrounding message decides which set applies.
     */
    public final static int PAGE_UPDATE      =0;
    public final static int CHANNEL_UPDATE      =1;
    public final static int LDLV_UPDATE      =2;
    public final static int PARTITION_UPDATE      =3;
    public final static int MAPPING_UPDATE      =4;
    public final static int DISK_UPDATE          =5;
    public final static int CONTROLLER_DOWN   =6;
    public final static int MISCCMD_UPDATE     = 7;
    public final static int EVENT_UPDATE   = 8;
    public final static int DATASERVICE_UPDATE   = 10;

    public final static int STATISTICS_UPDATE = 11;
    public final static int OUTBAND_LOCK_UPDATE = 13;

    /**
     * EonPath_Command and Snapshot_Protocol share the value 3000, so code comparing against 3000
     * cannot tell them apart.
     */
    public final static int  EonPath_Command = 3000;
}
