/*
 * Stand-in for br.com.meldaria.skw.environment.upd.db.DBScriptError, from the maker's JBoss updater,
 * which can't be had.
 */
package br.com.meldaria.skw.environment.upd.db;

public class DBScriptError {

	private DBScript dbScript;
	private Throwable throwable;

	public DBScriptError(DBScript dbScript, Throwable throwable) {
		this.dbScript = dbScript;
		this.throwable = throwable;
	}

	public DBScript getDbScript() {
		return dbScript;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
