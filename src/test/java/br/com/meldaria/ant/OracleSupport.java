package br.com.meldaria.ant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.tools.ant.Project;
import org.h2.tools.Server;

/**
 * The Oracle database of the tests: H2's TCP server on a free port of 127.0.0.1, reached through the
 * Oracle stand-in, one database (SID) per test, each with the schema of db/oracle.sql.
 */
public class OracleSupport {

	public static final String USER = "DESJAVA";
	public static final String PASS = "senha";

	private static Server server;

	/**
	 * Synchronized so concurrent callers start only one server. Port 0 lets the system pick a free
	 * port, and getPort returns the one actually bound. -ifNotExists lets a connection to a new
	 * SID create its database in the temporary base folder.
	 */
	public static synchronized int port() throws Exception {
		if (server == null) {
			String baseDir = Files.createTempDirectory("h2").toString();
			server = Server.createTcpServer("-tcp", "-tcpPort", "0", "-ifNotExists", "-baseDir", baseDir).start();
		}
		return server.getPort();
	}

	public static Connection database(String sid) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + port() + ":" + sid, USER, PASS);
		// Each call runs the whole schema script on the new connection, so tests should use a
		// distinct SID for each fresh database.
		conn.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/resources/db/oracle.sql")),
				StandardCharsets.UTF_8));
		return conn;
	}

	public static void sql(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1, so params[0] binds to the first '?'.
			ps.setObject(i + 1, params[i]);
		}
		ps.execute();
		ps.close();
	}

	public static Project run(String buildFile, String target, String sid, File dir, String... properties) throws Exception {
		// The extra properties follow these pairs, so a test may override one of them, such as
		// "user".
		String[] common = { "host", "127.0.0.1", "port", String.valueOf(port()), "sid", sid, "user", USER, "pass", PASS,
				"dir", dir.getAbsolutePath() };
		return AntSupport.run(buildFile, target, common, properties);
	}
}
