/*
 * Stand-in for br.com.meldaria.dwf.model.util.DBConfig, from the maker's DWF framework, which can't be had.
 */
package br.com.meldaria.dwf.model.util;

public class DBConfig {

	private int dbType;
	private int port;
	private String host;
	private String user;
	private String pass;
	private String service;

	public DBConfig(int dbType, int port, String host, String user, String pass, String service) {
		this.dbType = dbType;
		this.port = port;
		this.host = host;
		this.user = user;
		this.pass = pass;
		this.service = service;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	public String getService() {
		return service;
	}
}
