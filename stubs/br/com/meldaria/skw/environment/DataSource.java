/*
 * Stand-in for br.com.meldaria.skw.environment.DataSource, from the maker's own library, which
 * can't be had. Opens jdbc:oracle:thin:@host:port:sid, which the Oracle stand-in (stubs/oracle)
 * hands on to H2.
 */
package br.com.meldaria.skw.environment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSource {

	private DBType dbType;
	private String host;
	private int port;
	private String sidInstance;
	private String user;
	private String pass;

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSidInstance(String sidInstance) {
		this.sidInstance = sidInstance;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Connection getConnection() throws SQLException {
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection("jdbc:oracle:thin:@" + host + ":" + port + ":" + sidInstance, user, pass);
	}
}
