/*
 * Stand-in for the Sybase jConnect driver, which no registry serves: it accepts the
 * jdbc:sybase:Tds:host:port/db URLs that QuadeFen.DBSetting builds and opens them with jTDS.
 */
package com.sybase.jdbc3.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {
	static final String PREFIX = "jdbc:sybase:Tds:";
	private final Driver jtds = new net.sourceforge.jtds.jdbc.Driver();

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return jtds.connect("jdbc:jtds:sybase://" + url.substring(PREFIX.length()), info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
