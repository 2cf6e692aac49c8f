/*
 * Writes two script-release numbers, both derived from the mgeScriptRequired version, into a
 * properties file. Any existing keys in that file are kept. execute checks its inputs, loads the
 * file if it exists, and opens an Oracle thin JDBC connection from host, porta and servico. It
 * stores that connection in a field, which getReleaseAnterior and getUltimaReleaseFechada query
 * against SCRIPT.AL_SCRIPT. Both helpers therefore depend on execute having connected first. The
 * connection is closed in execute's finally block, and every failure is rethrown as a
 * BuildException.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DBScriptPropertiesTask extends Task {

	/**
	 * Property keys written by execute; any other keys already in the file are loaded and written
	 * back unchanged.
	 */
	private static final String KEY_RELEASE_ANTERIOR = "pkg.dbscripts.release.anterior";
	private static final String KEY_RELEASE_ULTIMA = "pkg.dbscripts.release.ultima";

	private String mgeScriptRequired;
	private String host;
	private String servico;
	private int porta;
	private String usuario;
	private String senha;
	/**
	 * Opened only inside execute and shared with both query helpers.
	 */
	private Connection connection;
	private String propertyFile;

	@Override
	public void execute() {

		try {
			Properties props = new Properties();

			// Both required attributes are checked before any file or database access.
			if (propertyFile == null) {
				throw new IllegalArgumentException("Path para o arquivo de " + "properties não foi informada!");
			}

			if (mgeScriptRequired == null) {
				throw new IllegalArgumentException("É necessário infromar" + " 'mgeScriptRequired' pois ele é a versão de referencia" + " para as propriedades que estamos buscando.");
			}

			File destFile = new File(propertyFile);

			// Loading the old file first means store rewrites it with the earlier keys kept,
			// although comments and key order in the original file are not preserved.
			if (destFile.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(destFile);
					props.load(in);
				} finally {
					EnvironmentUtil.close(in);
				}
			}
			// The Oracle driver class must be on the task's classpath, otherwise the
			// ClassNotFoundException becomes a BuildException.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			// For example, host "dbhost", porta 1521 and servico "ORCL" give
			// jdbc:oracle:thin:@dbhost:1521:ORCL.
			String jdbcString = "jdbc:oracle:thin:@" + host + ":" + porta + ":" + servico;

			connection = DriverManager.getConnection(jdbcString, usuario, senha);

			// Both helpers need the connection opened just above, and each falls back to
			// mgeScriptRequired when its query finds nothing.
			props.setProperty(KEY_RELEASE_ANTERIOR, getReleaseAnterior(mgeScriptRequired));

			props.setProperty(KEY_RELEASE_ULTIMA, getUltimaReleaseFechada());

			OutputStream out = null;

			try {
				out = new FileOutputStream(destFile);
				// Writes the file only after both queries succeeded, so a database failure leaves
				// the old file as it was.
				props.store(out, null);
			} finally {
				EnvironmentUtil.close(out);
			}

			StringBuilder msg = new StringBuilder();
			msg.append("Para a versão ");
			msg.append(mgeScriptRequired);
			msg.append(" a versão de scripts requerida será ");
			msg.append(props.getProperty(KEY_RELEASE_ANTERIOR));
			msg.append(" e a última release fechada é ");
			msg.append(props.getProperty(KEY_RELEASE_ULTIMA));
			System.out.println(msg.toString());

		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	/**
	 * Finds the largest non-test CODOCOR strictly below versionBase. For example, with base 1250
	 * and a largest value of 1240, it returns 1239. If the largest value ends in "00", such as
	 * 1200, it searches again below that value instead.
	 */
	private String getReleaseAnterior(String versionBase) throws Exception {

		// Busca a versão de script anterior ao informado
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	MAX(CODOCOR) AS ULTIMA");
		sql.append(" FROM SCRIPT.AL_SCRIPT ");
		sql.append(" WHERE CODOCOR < ?");
		sql.append("	AND EMTESTE = 'N'");

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = connection.prepareStatement(sql.toString());
			// versionBase must be a whole number after trimming, or a NumberFormatException aborts
			// the task.
			st.setLong(1, Long.parseLong(versionBase.trim()));
			rs = st.executeQuery();

			// MAX always returns one row, but it is NULL when no CODOCOR is below the base, which
			// leads to the fallback.
			if (rs.next() && rs.getString(1) != null) {

				String ultimaFechada = rs.getString(1);

				// Releases terminadas em "00" são ignoradas;
				// busca-se a anterior a ela
				if (ultimaFechada.endsWith("00")) {
					// The recursion ends because each call uses a strictly smaller bound; the
					// fallback in a nested call is still mgeScriptRequired, not this call's
					// versionBase.
					return getReleaseAnterior(ultimaFechada);
				} else {

					// Subtrai 1 da release encontrada em vez de buscar a anterior em tabela
					long penultimaFechada = Long.parseLong(ultimaFechada) - 1;
					// For example, a found value of 1240 gives 1239.
					return String.valueOf(penultimaFechada);
				}
			}
		} finally {
			EnvironmentUtil.close(st);
			EnvironmentUtil.close(rs);
		}

		// Reached when no non-test release exists below the base.
		return mgeScriptRequired;
	}

	/**
	 * Returns the largest non-test CODOCOR from mgeScriptRequired up to, but not including,
	 * mgeScriptRequired plus ExportDBScriptTask.INTERVAL_DB_VERSION.
	 */
	private String getUltimaReleaseFechada() throws Exception {
		StringBuilder sqlRlz = new StringBuilder();

		sqlRlz.append(" SELECT ");
		sqlRlz.append("   MAX(CODOCOR) ");
		sqlRlz.append(" FROM  ");
		sqlRlz.append("   SCRIPT.AL_SCRIPT ");
		sqlRlz.append(" WHERE ");
		sqlRlz.append("   CODOCOR >= ?");
		// The interval constant is joined into the SQL text, so the database computes the upper
		// bound as the second bound parameter plus that number.
		sqlRlz.append("   AND CODOCOR < ?").append(" + ").append(ExportDBScriptTask.INTERVAL_DB_VERSION);
		sqlRlz.append("   AND EMTESTE = 'N' ");

		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// The same base value is bound to both placeholders, as the range start and as the
			// base for the upper bound.
			long versaoBase = Long.parseLong(mgeScriptRequired.trim());
			st = connection.prepareStatement(sqlRlz.toString());
			st.setLong(1, versaoBase);
			st.setLong(2, versaoBase);
			rs = st.executeQuery();

			if (rs.next()) {
				String ultimaReleaseFechada = rs.getString(1);

				if (StringUtils.getEmptyAsNull(ultimaReleaseFechada) != null) {
					return ultimaReleaseFechada;
				}
			}
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		// Reached when MAX finds no matching row, so the last closed release is reported as the
		// required version itself.
		return mgeScriptRequired;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public void setMgeScriptRequired(String mgeScriptRequired) {
		this.mgeScriptRequired = mgeScriptRequired;
	}

	public static void main(String[] args) {
	}
}
