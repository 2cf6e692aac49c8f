/*
 * Applies an update package to a server installation through SystemUpd and fails the build when
 * the update reports problems. execute checks both paths, creates two handlers and calls run.
 * MsgHandlerImpl prints messages and throws on ERROR ones. DBErrorHandlerImpl records each failed
 * database script in naoExecutados and answers IGNORE so the update goes on. After run, execute
 * reports every recorded failure and throws.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.SystemUpd;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SystemUpdateTask extends Task {
	private File jbossHome;
	private File pkg;
	private DBErrorHandler dbErrorHndl;
	private MsgHandler msgHndl;
	/**
	 * Filled by DBErrorHandlerImpl during run and recreated at the start of each execute, so
	 * failures from earlier runs are not carried over.
	 */
	private Collection<DBScriptError> naoExecutados;

	public static void main(String[] args) {
		SystemUpdateTask task = new SystemUpdateTask();
		task.setJbossHome("D:\\Aplicativos\\AS\\jboss_producao");
		task.setPkg("C:\\Users\\usuario\\Downloads\\sankhya-w_desenvolvimentob1565.pkg");
		task.execute();
	}

	public void setJbossHome(String jbossHome) {
		this.jbossHome = new File(jbossHome);
	}

	public void setPkg(String pkg) {
		this.pkg = new File(pkg);
	}

	@Override
	public void execute() throws BuildException {
		// setJbossHome and setPkg must have been called first, since both fields are dereferenced
		// here without a null check.
		if (!jbossHome.exists() || !jbossHome.isDirectory()) {
			throw new IllegalArgumentException("Parâmetro correspondente ao JBOSS_HOME não é um diretório válido: " + jbossHome.getAbsolutePath());
		}

		if (!pkg.exists() || !pkg.isFile()) {
			throw new IllegalArgumentException("Não foi possível localizar o pacote: " + pkg.getAbsolutePath());
		}

		naoExecutados = new ArrayList<DBScriptError>();
		msgHndl = new MsgHandlerImpl();
		dbErrorHndl = new DBErrorHandlerImpl();

		Server server = Server.instance(jbossHome);
		SystemUpd sysUpd = new SystemUpd(server, pkg, msgHndl, dbErrorHndl);

		// The callback throws if any script failure has been recorded by the time it is invoked.
		sysUpd.setOnFinish(new Runnable() {
			@Override
			public void run() {
				if (!naoExecutados.isEmpty()) {
					throw new IllegalStateException("Processo abortado devido a erros de scripts de banco de dados!");
				}
			}
		});

		// Any exception escaping run has its trace printed and is rethrown unchecked so the task
		// fails.
		try {
			sysUpd.run();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		// For each failed script, prints its number and objective, then the stack trace of its
		// error; errMsg is reused by resetting its length.
		if (naoExecutados.size() > 0) {
			System.out.println("FALHA NA EXECUÇÃO DE SCRIPTS DE BANCO DE DADOS");
			DBScript script = null;
			StringBuilder errMsg = new StringBuilder();
			for (DBScriptError dbError : naoExecutados) {
				script = dbError.getDbScript();
				errMsg.setLength(0);
				errMsg.append("Número do script: ");
				errMsg.append(script.getNumScript());
				errMsg.append(" Objetivo: ");
				errMsg.append(script.getObjetivo());
				System.out.println(errMsg.toString());
				dbError.getThrowable().printStackTrace();
			}

			throw new IllegalStateException("Falha na execução de scripts de banco de dados.");

		}

		System.out.println("Processo de atualização executado com sucesso!!!");
	}

	private static class MsgHandlerImpl implements MsgHandler {
		@Override
		public void showMsg(MsgType type, String msg) {
			StringBuilder stb = new StringBuilder();
			stb.append("[");
			stb.append(type);
			stb.append("] ");
			stb.append(msg);

			// ERROR messages are thrown rather than printed, so they can interrupt the update.
			if (type == MsgType.ERROR) {
				throw new IllegalStateException(stb.toString());
			} else {
				System.out.println(stb.toString());
			}
		}

		@Override
		public void showMsg(MsgType type, String msg, Throwable e) {
			// The trace is printed before delegating, so it appears even when the delegate throws
			// for an ERROR.
			e.printStackTrace();
			showMsg(type, msg);
		}
	}

	/**
	 * Not static, because it appends to the enclosing task's naoExecutados.
	 */
	private class DBErrorHandlerImpl implements DBErrorHandler {

		@Override
		public Answer onScriptError(DBScriptError dbScriptError) {
			naoExecutados.add(dbScriptError);
			// IGNORE keeps the update running past a failed script; the recorded failures fail the
			// task after run.
			return Answer.IGNORE;
		}

		@Override
		public Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e) {
			// A failed connection test ends the update instead of continuing.
			return Answer.ABORT;
		}

		@Override
		public Answer onFinishScriptUpdate() {
			return null;
		}
	}
}
