/*
 * Holds a repository URL and credentials and turns them into an SVNKit repository handle.
 * getSVNRepository registers the protocol factories, creates the repository, attaches a
 * username/password auth manager and tests the connection, so a returned handle has already
 * reached the server.
 */
package br.com.meldaria.ant.util;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNConnector {
	private String url;
	private String svnUser;
	private String svnPass;

	public SVNConnector(String url, String svnUser, String svnPass) {
		this.url = url;
		this.svnUser = svnUser;
		this.svnPass = svnPass;
	}

	/**
	 * SVNKit failures are rethrown as a plain Exception naming the URL, with the SVNException as
	 * cause.
	 */
	public SVNRepository getSVNRepository() throws Exception {
		setupLibrary();
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(this.url));

			ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(this.svnUser,
					this.svnPass);

			repository.setAuthenticationManager(authManager);

			// Forces a round trip now, so a wrong URL or credentials fail here, not on first use.
			repository.testConnection();
		} catch (SVNException svne) {
			Exception e = new Exception("Erro ao montar repiritório: "
					+ (this.url == null ? "path do repositório nula" : "\"" + this.url + "\""));

			e.initCause(svne);
			throw e;
		}
		return repository;
	}

	private static void setupLibrary() {
		DAVRepositoryFactory.setup();

		SVNRepositoryFactoryImpl.setup();

		FSRepositoryFactory.setup();
	}

	public String getUrl() {
		return this.url;
	}

	public String getSvnUser() {
		return this.svnUser;
	}

	public String getSvnPass() {
		return this.svnPass;
	}
}
