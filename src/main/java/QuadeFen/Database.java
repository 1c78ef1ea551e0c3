/*
 * Keeps one JDBC connection to a database chosen by a type code and runs the statements that
 * freeze and unfreeze writes on it. Settings come from a constructor and setDbConfig, or from the
 * six-argument connect, which sets them and connects in one call. connect replaces any earlier
 * connection. sId serves as the database name in every URL and as the Oracle SID. suspendDb and
 * resumeDb act only for Oracle, MySQL, DB2 and SQL Server, and do nothing for other types.
 */
package QuadeFen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
    public static int DB_ODBC = 0;
    public static int DB_ORACLE = 1;
    public static int DB_MS_SQL = 2;
    public static int DB_MYSQL = 3;
    public static int DB_SYBASE = 4;
    public static int DB_DB2 = 5;
    public static int DB_POSTGRESQL = 6;

    Connection connection = null;
    public Statement stmt = null;
    String url; 
    String serverName;
    /**
     * Default kept until setDbConfig replaces it; the Oracle URL ends with it.
     */
    String sId="orcl";
    String userName;
    String password;
    int port;
    int dbType;

    /**
     * Sets dbType and its default port; server, user and password stay null until setDbConfig.
     */
    public Database(int dbType) {
        setDbPort(dbType);
    }

    /**
     * Takes the port as given, with no default filled in for 0.
     */
    public Database(int dbType, int port) {
        this.dbType = dbType;
        this.port = port;
    }

    void setDbPort(int dbType) 
    {
        this.dbType = dbType;

        if(dbType == DB_ORACLE) {
            port = 1521;
        } else if(dbType == DB_MS_SQL) {
            port = 1433;
        } else if(dbType == DB_MYSQL) {
            port = 3306;
        } else if(dbType == DB_SYBASE) {
            port = 2638;
        } else if(dbType == DB_DB2) {
            port = 6789;
        }
    }

    /**
     * Overwrites every setting including port, so a default port chosen by the first constructor
     * is replaced.
     */
    public void setDbConfig (
    		int dbType,
    		String svrName,
    		int port,
    		String sId,
    		String usrName,
    		String passwd
    		) { 
        this.dbType = dbType;
        this.serverName = svrName;
        this.port = port;
        this.sId = sId;
        this.userName = usrName;
        this.password = passwd; 
    }

    /**
     * Returns 0 on success and -1 on SQLException, leaving stmt null so callers can test it. The
     * statement and connection of an earlier connect are closed first.
     */
    public int connect()
    {
        try{ 
            try {
                if (stmt != null) stmt.close();
                if (connection != null) connection.close();
            } catch (Exception e) {}

            stmt = null;
            if(dbType == DB_ODBC ) {
                DriverManager.registerDriver(
                    new sun.jdbc.odbc.JdbcOdbcDriver());

                url = "jdbc:odbc:" + serverName;
            } else  if(dbType == DB_ORACLE ) {
                DriverManager.registerDriver( 
                    new oracle.jdbc.driver.OracleDriver());

                url = "jdbc:oracle:thin:@" + serverName 
                                  + ":" + port 
                                  + ":" + sId;

            } else  if(dbType == DB_MS_SQL ) {
                DriverManager.registerDriver(
                    new com.microsoft.sqlserver.jdbc.SQLServerDriver());
                url = "jdbc:sqlserver://" 
                               + serverName + ":" + port
                               + ";databaseName=" + sId;

            } else if(dbType == DB_MYSQL) {
                DriverManager.registerDriver(
                    new org.gjt.mm.mysql.Driver());
                url = "jdbc:mysql://" + serverName 
                              + ":" + port +  "/" + sId;
            
            } else if(dbType == DB_SYBASE) { 
                DriverManager.registerDriver(new com.sybase.jdbc3.jdbc.SybDriver());
                url = "jdbc:sybase:Tds:" + serverName 
                              + ":" + port +  "/" + sId; 
            } else if(dbType == DB_DB2) {
                DriverManager.registerDriver(new com.ibm.db2.jcc.DB2Driver());
                url = "jdbc:db2://" + serverName 
                              + ":" + port +  "/" + sId; 
            } else if(dbType == DB_POSTGRESQL) {
                DriverManager.registerDriver(new org.postgresql.Driver());
                url = "jdbc:postgresql://" + serverName 
                              + "/" + sId; 
            }
             
            connection = DriverManager.getConnection(url, userName, password);
            stmt = connection.createStatement();
            return 0;
        } catch (SQLException e) {
            e.printStackTrace();
            stmt = null;
            return -1;
        }
    }

    public int connect( int dbType,
           String serverName,
           int port,
           String sId,
		   String userName,
           String password )
    {
        setDbConfig(dbType, serverName, port,
                     sId, userName, password);
        return connect();
    }

    public void disconnect() {
         // Under JDBC, closing the connection also closes statements made from it. A null
         // connection throws, and that exception is ignored.
         try{ connection.close(); }
         catch (Exception e) {
         }
    }

    /**
     * Uses stmt from the last successful connect. After a failed connect stmt is null, and the
     * four handled types throw NullPointerException here.
     */
    public void suspendDb() throws Exception {
        if(dbType == DB_ORACLE ) {
            stmt.execute(
                 "ALTER SYSTEM SUSPEND");

        } else if(dbType == DB_MYSQL) {
            stmt.execute(
                 "FLUSH TABLES WITH READ LOCK");
            
        } else if(dbType == DB_DB2) {
			stmt.execute(
				"set write suspend for database");

        } else if(dbType == DB_MS_SQL) {
			// sId goes into the SQL as the database name; sId sales gives ALTER DATABASE sales SET
			// READ_ONLY.
			stmt.execute(
				"ALTER DATABASE " + sId + " SET READ_ONLY");
        }
    }

    /**
     * Undoes the matching suspendDb statement for the same four types. For MySQL it must run on
     * the connection that took the read lock.
     */
    public void resumeDb() throws Exception {

        if(dbType == DB_ORACLE ) {
            stmt.execute(
                 "ALTER SYSTEM RESUME");

        } else if(dbType == DB_MYSQL) {
            stmt.execute(
                "UNLOCK TABLES");

        } else if(dbType == DB_DB2) {
            stmt.execute(
                "set write resume for database");

        } else if(dbType == DB_MS_SQL) {
            stmt.execute(
                "ALTER DATABASE " + sId + " SET READ_WRITE");

		}
    }

}
