/* Stand-in for the JDBC-ODBC bridge, which Java no longer ships (stubs/): see README.md. */
package sun.jdbc.odbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** Takes jdbc:odbc:NAME and hands it on to the H2 database NAME in the folder that the system
 * property odbc.dir names (default: the working folder), matching identifiers without regard to
 * case, as ODBC sources do. */
public class JdbcOdbcDriver implements Driver {
	private static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		File database = new File(System.getProperty("odbc.dir", "."), url.substring(PREFIX.length()));
		return DriverManager.getConnection("jdbc:h2:" + database.getAbsolutePath() + ";IFEXISTS=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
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
