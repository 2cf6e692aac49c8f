/*
 * Stand-in for br.com.meldaria.dwf.model.facades.ServiceLocator, from the maker's DWF framework,
 * which can't be had: holds the current connection, opened on the Oracle URL of a DBConfig.
 */
package br.com.meldaria.dwf.model.facades;

import br.com.meldaria.dwf.model.util.DBConfig;

import java.sql.Connection;
import java.sql.DriverManager;

public class ServiceLocator {

	private static ServiceLocator instance;

	private Connection connection;
	private boolean validaPK;

	public static ServiceLocator getInstanceConection(DBConfig config, String basePackage) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		ServiceLocator locator = new ServiceLocator();
		locator.connection = DriverManager.getConnection("jdbc:oracle:thin:@" + config.getHost() + ":" + config.getPort()
				+ ":" + config.getService(), config.getUser(), config.getPass());
		instance = locator;
		return locator;
	}

	public static ServiceLocator getInstance() {
		return instance;
	}

	public void setValidaPK(boolean validaPK) {
		this.validaPK = validaPK;
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws Exception {
		if (connection != null) {
			connection.close();
		}
	}
}
