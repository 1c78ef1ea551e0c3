package QuadeFen;

/**
 * DB heterogeneous snapshot interface.
 */
public interface DBSettingInterface {
	/** proceed successfully */
	public static final int DBF_SUCCESS = 0;
	/** failed to read configuration */
	public static final int DBF_ERROR_CFG_READ = 1;
	/** invalid parameter */
	public static final int DBF_ERROR_PARM_INVALID = 2;
	/** unsupported platform */
	public static final int DBF_ERROR_UNSUPPORTED_PLATFORM = 3;
	/** invalid apptype */
	public static final int DBF_ERROR_UNSUPPORTED_APPTYPE = 4;
	/** failed to connect DB */
	public static final int DBF_ERROR_DB_CONNECT = 5;
	/** already in hotbackup mode */
	public static final int DBF_ERROR_DB_MODE = 6;
	/** failed to freeze database */
	public static final int DBF_ERROR_FROZEN = 7;
	/** failed to thaw database */
	public static final int DBF_ERROR_THAW = 8;
	/** failed to flush database */
	public static final int DBF_ERROR_FLUSH = 9;
	/** no such database or unknown error */
	public static final int DBF_ERROR_UNKNOWN = 9999;

	/**
	 * is called before snapshot, to suspend database serving I/O request. 
	 * 
	 * @param timeout : timeout for suspend transaction of database, if
	 *        timeout, it will resume database
	 * @return return code of the operation
	 * @return 0: SUCCESS;
	 *         1: DBF_ERROR_CFG_READ failed to read configuration; 
	 *         2: DBF_ERROR_PARM_INVALID invalid parameter; 
	 *         3: DBF_ERROR_UNSUPPORTED_PLATFORM unsupported platform; 
	 *         4: DBF_ERROR_UNSUPPORTED_APPTYPE invalid apptype; 
	 *         5: DBF_ERROR_DB_CONNECT failed to connect DB; 
	 *         6: DBF_ERROR_DB_MODE already in hotbackup mode; 
	 *         7: DBF_ERROR_FROZEN failed to freeze database; 
	 *         9999: DBF_ERROR_UNKNOWN no such database or unknown error
	 */
	public int suspendDb(int timeout);

	/**
	 * is called after snapshot, to let database serving I/O request.
	 * 
	 * @return return code of the operation.
	 */
	public int resumeDb(int timeout);

	/**
	 * suspends the database given by dbFlag
	 * 
	 * @param dbFlag
	 * @return return code of the operation.
	 */
	public int suspendDb(String dbFlag);

	/**
	 * resumes the database given by dbFlag
	 * 
	 * @param dbFlag
	 * @return return code of the operation.
	 */
	public int resumeDb(String dbFlag);
}
