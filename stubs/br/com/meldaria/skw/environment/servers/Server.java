/*
 * Stand-in for JBoss, the host server, which can't be had: br.com.meldaria.skw.environment.servers.Server
 * is the server installed in a folder, with its deploy folder server/default/deploy and the MGE
 * datasource file deploy/mge-ds.xml (JBoss *-ds.xml: connection-url, user-name, password).
 */
package br.com.meldaria.skw.environment.servers;

import java.io.File;

public class Server {

	private File jbossHome;

	private Server(File jbossHome) {
		this.jbossHome = jbossHome;
	}

	public static Server instance(File jbossHome) {
		return new Server(jbossHome);
	}

	public File getDeployDir() {
		return new File(jbossHome, "server/default/deploy");
	}

	public File getMgeDsXml() {
		return new File(getDeployDir(), "mge-ds.xml");
	}
}
