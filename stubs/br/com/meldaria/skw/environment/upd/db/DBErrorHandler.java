/*
 * Stand-in for br.com.meldaria.skw.environment.upd.db.DBErrorHandler, from the maker's JBoss updater,
 * which can't be had.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;

public interface DBErrorHandler {

	enum Answer {
		IGNORE, ABORT
	}

	Answer onScriptError(DBScriptError dbScriptError);

	Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e);

	Answer onFinishScriptUpdate();
}
