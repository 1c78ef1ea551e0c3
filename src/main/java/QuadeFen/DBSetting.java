/*
 * Holds the connection details and freeze commands for one database, opens a JDBC connection from
 * them, and runs statements that suspend and later resume writes. connect must run before
 * suspendDb or resumeDb, since both execute on the statement it creates, and disconnect closes
 * that statement and its connection. toByte packs one setting into a 40-byte header followed by
 * its string bytes. The read2Objs overloads parse a run of such records from a file or byte array
 * back into a list of settings. equals compares server, port, database name and volume id only.
 */
package QuadeFen;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.sybase.jdbc3.jdbc.SybDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleDriver;

import sun.jdbc.odbc.JdbcOdbcDriver;

import tool.LittleEndianDataInputStream;
import tool.LittleEndianDataOutputStream;

public class DBSetting {
	public static final int DB_ODBC = 0;
	public static final int DB_ORACLE = 1;
	public static final int DB_MS_SQL = 2;
	public static final int DB_MYSQL = 3;
	public static final int DB_SYBASE = 4;
	public static final int DB_DB2 = 5;
	public static final int DB_POSTGRESQL = 6;
	/**
	 * Marker at the start of each serialized record; the reader stops at the first two bytes that
	 * do not match it.
	 */
	static final int HEAD = 0xdaad;

	Connection connection = null;
	public Statement stmt = null;
	public String serverName;
	public String dbName;
	public String userName;
	public String password;
	/**
	 * Custom SQL for suspendDb and resumeDb; null or empty selects the built-in statement for
	 * dbType.
	 */
	public String suspend;
	public String resume;
	public int port;
	public int dbType;
	/**
	 * Carried through toByte, read2obj and equals.
	 */
	public long volId;

	public DBSetting(int dbType, String server, int port, String dbName,
			String user, String passwd, long volid, String suspend,
			String resume) {
		this.dbType = dbType;
		this.serverName = server;
		this.port = port;
		this.dbName = dbName;
		this.userName = user;
		this.password = passwd;
		this.volId = volid;

		this.suspend = suspend;
		this.resume = resume;
		// A zero port means none was given. For example, a MySQL setting built with port 0 gets
		// 3306, while ODBC and PostgreSQL stay at 0 because setDbPort has no default for them.
		if (port == 0) {
			setDbPort(dbType);
		}
	}

	void setDbPort(int dbType) {
		this.dbType = dbType;

		if (dbType == DB_ORACLE) {
			port = 1521;
		} else if (dbType == DB_MS_SQL) {
			port = 1433;
		} else if (dbType == DB_MYSQL) {
			port = 3306;
		} else if (dbType == DB_SYBASE) {
			port = 2638;
		} else if (dbType == DB_DB2) {
			port = 6789;
		}
	}

	public void connect() throws Exception {
		String url = null;

		// Each branch registers the vendor driver and builds its URL. The ODBC URL uses serverName
		// as the data source name, and the PostgreSQL URL leaves out the port.
		if (dbType == DB_ODBC) {
			DriverManager.registerDriver(new JdbcOdbcDriver());
			url = "jdbc:odbc:" + serverName;

		} else if (dbType == DB_ORACLE) {
			DriverManager.registerDriver(new OracleDriver());
			url = "jdbc:oracle:thin:@" + serverName + ":" + port + ":"
					+ dbName;

		} else if (dbType == DB_MS_SQL) {
			DriverManager.registerDriver(new SQLServerDriver());
			url = "jdbc:sqlserver://" + serverName + ":" + port
					+ ";databaseName=" + dbName;

		} else if (dbType == DB_MYSQL) {
			DriverManager.registerDriver(new org.gjt.mm.mysql.Driver());
			url = "jdbc:mysql://" + serverName + ":" + port + "/" + dbName;

		} else if (dbType == DB_SYBASE) {
			DriverManager.registerDriver(new SybDriver());
			url = "jdbc:sybase:Tds:" + serverName + ":" + port + "/" + dbName;

		} else if (dbType == DB_DB2) {
			DriverManager.registerDriver(new com.ibm.db2.jcc.DB2Driver());
			url = "jdbc:db2://" + serverName + ":" + port + "/" + dbName;

		} else if (dbType == DB_POSTGRESQL) {
			DriverManager.registerDriver(new org.postgresql.Driver());
			url = "jdbc:postgresql://" + serverName + "/" + dbName;
		}
		connection = DriverManager.getConnection(url, userName, password);
		stmt = connection.createStatement();
	}

	/**
	 * Each close is tried on its own, so a failure closing the statement still lets the connection
	 * close. Exceptions are ignored, including those from a null field when connect never ran.
	 */
	public void disconnect() {
		try {
			stmt.close();
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	public void suspendDb() throws Exception {
		String sql = suspend;
		// Only Oracle, SQL Server, MySQL and DB2 have built-in statements. Other types must supply
		// suspend, or they get an SQLException before anything runs.
		if (sql == null || sql.length() == 0) {
			switch (dbType) {
			case DB_ORACLE:
				sql = "ALTER SYSTEM SUSPEND";
				break;
			case DB_MS_SQL:
				// dbName goes straight into the SQL; dbName sales gives ALTER DATABASE sales SET
				// READ_ONLY.
				sql = "ALTER DATABASE " + dbName + " SET READ_ONLY";
				break;
			case DB_MYSQL:
				sql = "FLUSH TABLES WITH READ LOCK";
				break;
			case DB_DB2:
				sql = "set write suspend for database";
				break;
			default:
				throw new SQLException("No DB suspend statement");
			}
		}
		// Runs on the statement from connect, so connect must come first. The MySQL read lock
		// belongs to this session, so resumeDb must use the same connection, and disconnecting
		// releases the lock. execute takes statements with and without a result set.
		stmt.execute(sql);
	}

	public void resumeDb() throws Exception {
		String sql = resume;
		// Mirrors suspendDb: a custom resume string wins; otherwise the built-in statement that
		// undoes the matching suspend is used.
		if (sql == null || sql.length() == 0) {
			switch (dbType) {
			case DB_ORACLE:
				sql = "ALTER SYSTEM RESUME";
				break;
			case DB_MS_SQL:
				sql = "ALTER DATABASE " + dbName + " SET READ_WRITE";
				break;
			case DB_MYSQL:
				sql = "UNLOCK TABLES";
				break;
			case DB_DB2:
				sql = "set write resume for database";
				break;
			default:
				throw new SQLException("No DB resume statement");
			}
		}
		stmt.execute(sql);
	}

	public byte[] toByte() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(
				buffer);
		int svrLen, usrLen, pwdLen, dbLen;
		int susLen, resLen;
		// Lengths count the bytes written below, which differ from characters outside ASCII.
		svrLen = (this.serverName == null) ? 0 : this.serverName.getBytes().length;
		usrLen = this.userName == null ? 0 : this.userName.getBytes().length;
		pwdLen = this.password == null ? 0 : this.password.getBytes().length;
		dbLen = this.dbName == null ? 0 : this.dbName.getBytes().length;
		susLen = this.suspend == null ? 0 : this.suspend.getBytes().length;
		resLen = this.resume == null ? 0 : this.resume.getBytes().length;
		// Fourteen 2-byte fields, the 4-byte port and the 8-byte volume id make 40 bytes, so the
		// first string starts at offset 40 and each later offset adds the lengths before it. For
		// example, server db1 and user sa put the user at 43 and the password at 45.
		out.writeShort(HEAD);
		out.writeShort(dbType); // dbtype
		out.writeShort(svrLen); // serverName length
		out.writeShort(40); // serverName Offset
		out.writeInt(port); // port
		out.writeShort(usrLen); // userName length
		out.writeShort(40 + svrLen); // userName offset
		out.writeShort(pwdLen); // password length
		out.writeShort(40 + svrLen + usrLen); // password offset
		out.writeShort(dbLen); // database length
		out.writeShort(40 + svrLen + usrLen + pwdLen); // database offset
		out.writeLong(this.volId); // volume id
		out.writeShort(susLen);
		out.writeShort(40 + svrLen + usrLen + pwdLen + dbLen);
		out.writeShort(resLen);
		out.writeShort(40 + svrLen + usrLen + pwdLen + dbLen + susLen);
		// Strings follow the header in the same order as their offsets, with no terminators. A
		// null or empty string writes nothing and has length 0.
		if (svrLen != 0)
			out.write(this.serverName.getBytes());
		if (usrLen != 0)
			out.write(this.userName.getBytes());
		if (pwdLen != 0)
			out.write(this.password.getBytes());
		if (dbLen != 0)
			out.write(this.dbName.getBytes());
		if (susLen != 0)
			out.write(this.suspend.getBytes());
		if (resLen != 0)
			out.write(this.resume.getBytes());

		return buffer.toByteArray();
	}

	/**
	 * read from config file
	 */
	public static ArrayList read2Objs(String cfg) {
		// A file that cannot be opened yields an empty list. A truncated record ends parsing
		// quietly, and the list keeps every record completed before the error.
		ArrayList objs = new ArrayList();
		try (FileInputStream file = new FileInputStream(cfg)) {
			read2obj(objs, new LittleEndianDataInputStream(file));
		} catch (IOException e) {
		}
		return objs;
	}

	/**
	 * read from bytes
	 */
	public static ArrayList read2Objs(byte[] cfg) {
		ArrayList objs = new ArrayList();
		try {
			read2obj(objs, new LittleEndianDataInputStream(
					new ByteArrayInputStream(cfg)));
		} catch (IOException e) {
		}
		return objs;
	}

	public static ArrayList read2Objs(byte[] cfg, int offset) {
		ArrayList objs = new ArrayList();
		try {
			// Parsing starts at offset and reads to the end of cfg, so records may follow a prefix
			// of other data.
			read2obj(objs, new LittleEndianDataInputStream(
					new ByteArrayInputStream(cfg, offset, cfg.length - offset)));
		} catch (IOException e) {
		}
		return objs;
	}

	private static void read2obj(ArrayList objs, DataInput in)
			throws IOException {
		for (;;) {
			String serverName = null;
			String userName = null;
			String password = null;
			String database = null;
			String suspend = null;
			String resume = null;

			// readShort gives a signed value, so the mask turns the marker back into 0xdaad before
			// the compare. A mismatch ends the list normally, while running out of bytes throws an
			// exception that the caller drops.
			int head = in.readShort() & 0x0ffff;
			if (head != DBSetting.HEAD)
				break;
			int dbType = in.readShort();
			int serverNameLen = in.readShort();
			int serverNameOffset = in.readShort();
			int port = in.readInt();
			int userNameLen = in.readShort();
			int userNameOffset = in.readShort();
			int passwordLen = in.readShort();
			int passwordOffset = in.readShort();
			int dbNameLen = in.readShort();
			int dbNameOffset = in.readShort();
			long volId = in.readLong();
			int suspendLen = in.readShort();
			int suspendOffset = in.readShort();
			int resumeLen = in.readShort();
			int resumeOffset = in.readShort();

			// Each string is read straight after the header, in the order toByte writes them. A
			// length of 0 leaves the field null, so an empty string written by toByte comes back
			// as null.
			if (serverNameLen > 0) {
				byte[] buf = new byte[serverNameLen];
				in.readFully(buf);
				serverName = new String(buf);
			}

			if (userNameLen > 0) {
				byte[] buf = new byte[userNameLen];
				in.readFully(buf);
				userName = new String(buf);
			}

			if (passwordLen > 0) {
				byte[] buf = new byte[passwordLen];
				in.readFully(buf);
				password = new String(buf);
			}

			if (dbNameLen > 0) {
				byte[] buf = new byte[dbNameLen];
				in.readFully(buf);
				database = new String(buf);
			}
			if (suspendLen > 0) {
				byte[] buf = new byte[suspendLen];
				in.readFully(buf);
				suspend = new String(buf);
			}
			if (resumeLen > 0) {
				byte[] buf = new byte[resumeLen];
				in.readFully(buf);
				resume = new String(buf);
			}

			// The constructor fills in the default port when the record stored 0.
			objs.add(new DBSetting(dbType, serverName, port, database,
					userName, password, volId, suspend, resume));
		}
	}

	@Override
	public boolean equals(Object o) {
		// dbType, user, password and the suspend and resume strings are not compared, so settings
		// with the same server, port, database and volume id are equal even with different
		// credentials.
		if (!(o instanceof DBSetting))
			return false;
		DBSetting db = (DBSetting) o;
		if (java.util.Objects.equals(this.serverName, db.serverName) && this.port == db.port
				&& ((dbName == null && db.dbName == null) || (dbName != null
						&& db.dbName != null && dbName.equals(db.dbName)))
				&& this.volId == db.volId) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		try {
			// The first argument, when given, names the server instead of the default one.
			DBSetting db = new DBSetting(DBSetting.DB_MYSQL,
					args.length > 0 ? args[0] : "192.168.199.221", 0, "test", "scott", "scott", 0x12345678, null, null);
			db.connect();
			// Writes stay suspended through the two-second sleep, then resume on the same
			// connection before it closes.
			db.suspendDb();
			System.out.println("synccc");
			Thread.sleep(2000);
			db.resumeDb();
			db.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
