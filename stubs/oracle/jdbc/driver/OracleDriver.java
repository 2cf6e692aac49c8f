/*
 * Stand-in for the Oracle database, which can't be had: oracle.jdbc.driver.OracleDriver, the class
 * the tasks load. It takes jdbc:oracle:thin:@HOST:PORT:SID and jdbc:oracle:thin:@HOST:PORT/SID and
 * hands the connection on to H2 over TCP (jdbc:h2:tcp://HOST:PORT/SID, Oracle mode), whose own TCP
 * server plays the database server. As in Oracle, the user's tables live in a schema named after the
 * user (upper case, created when missing, the default schema of the connection), and the view
 * USER_TABLES lists them.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+)[:/](\\w+)");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			return null;
		}
		Driver h2;
		try {
			h2 = (Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new SQLException("Driver do H2 não encontrado", e);
		}
		Connection conn = h2.connect("jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3)
				+ ";MODE=Oracle", info);
		String schema = info.getProperty("user", "").toUpperCase().replace("\"", "");
		Statement st = conn.createStatement();
		try {
			st.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
			st.execute("SET SCHEMA \"" + schema + "\"");
			st.execute("CREATE VIEW IF NOT EXISTS USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_SCHEMA = '" + schema + "' AND TABLE_TYPE = 'BASE TABLE'");
		} finally {
			st.close();
		}
		return conn;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
