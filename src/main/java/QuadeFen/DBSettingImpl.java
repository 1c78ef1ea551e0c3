package QuadeFen;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suspends and resumes the databases configured as DBSetting records in the file .dbset of the
 * working directory; SnapshotAgent.loadDBSettingLib loads it around volume lock and unlock.
 */
public class DBSettingImpl implements DBSettingInterface {
	static final String dbSettingFileName = ".dbset";

	/** Suspended databases, each keeping the connection its suspend statement ran in. */
	private final ArrayList<DBSetting> suspended = new ArrayList<DBSetting>();
	private final Timer timer = new Timer("DBSettingImpl", true);

	public synchronized int suspendDb(String dbFlag) {
		return suspendAll(dbFlag, -1);
	}

	public synchronized int resumeDb(String dbFlag) {
		ArrayList dbs = configured(dbFlag);
		if (dbs == null)
			return DBF_ERROR_CFG_READ;
		int rc = DBF_ERROR_UNKNOWN;
		for (Iterator it = dbs.iterator(); it.hasNext();)
			rc = worst(rc, resume(held((DBSetting) it.next())));
		return rc;
	}

	/** Suspends every configured database; one still suspended after timeout seconds is resumed. */
	public synchronized int suspendDb(int timeout) {
		return suspendAll(null, timeout);
	}

	public synchronized int resumeDb(int timeout) {
		return resumeDb(null);
	}

	private int suspendAll(String dbFlag, int timeout) {
		ArrayList dbs = configured(dbFlag);
		if (dbs == null)
			return DBF_ERROR_CFG_READ;
		int rc = DBF_ERROR_UNKNOWN;
		for (Iterator it = dbs.iterator(); it.hasNext();) {
			final DBSetting db = (DBSetting) it.next();
			int next = suspend(db);
			rc = worst(rc, next);
			if (next != DBF_SUCCESS || timeout < 0)
				continue;
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (DBSettingImpl.this) {
						if (held(db) == db)
							resume(db);
					}
				}
			}, timeout * 1000L);
		}
		return rc;
	}

	/** The configured databases named dbFlag (all of them for null), or null when unreadable. */
	private ArrayList configured(String dbFlag) {
		if (!new File(dbSettingFileName).canRead())
			return null;
		ArrayList dbs = DBSetting.read2Objs(dbSettingFileName);
		for (Iterator it = dbs.iterator(); dbFlag != null && it.hasNext();) {
			if (!dbFlag.equals(((DBSetting) it.next()).dbName))
				it.remove();
		}
		return dbs;
	}

	private int suspend(DBSetting db) {
		if (held(db) != null)
			return DBF_ERROR_DB_MODE;
		try {
			db.connect();
		} catch (Exception e) {
			db.disconnect();
			return DBF_ERROR_DB_CONNECT;
		}
		try {
			db.suspendDb();
		} catch (Exception e) {
			db.disconnect();
			return DBF_ERROR_FROZEN;
		}
		suspended.add(db);
		return DBF_SUCCESS;
	}

	/** Resumes a database this object suspended; null, or one resumed already, is not suspended. */
	private int resume(DBSetting db) {
		if (db == null || !suspended.remove(db))
			return DBF_ERROR_DB_MODE;
		try {
			db.resumeDb();
			return DBF_SUCCESS;
		} catch (Exception e) {
			return DBF_ERROR_THAW;
		} finally {
			db.disconnect();
		}
	}

	private DBSetting held(DBSetting db) {
		for (DBSetting s : suspended) {
			if (s.equals(db))
				return s;
		}
		return null;
	}

	/** The first failure wins over a success, and a success over "none configured". */
	private static int worst(int rc, int next) {
		return rc == DBF_ERROR_UNKNOWN || rc == DBF_SUCCESS ? next : rc;
	}
}
