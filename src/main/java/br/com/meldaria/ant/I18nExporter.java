/*
 * Exports the rows of each Oracle table whose name ends in I18N, limited to one locale, into a
 * single text file named meldaria-w_<locale>.DDi18n inside destDir. Ant fills the connection and
 * output attributes through the setters, then calls execute, which validates them, connects, and
 * for each table writes a marker line carrying a JSON header of column names, types and
 * primary-key positions. The header is followed by lines holding JSON arrays of up to twenty rows,
 * each row a list of column values as strings. A table without a primary key, or any other
 * failure, aborts the whole export as an IllegalStateException.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.I18nDataDictionaryHeader;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.Task;

public class I18nExporter extends Task {

	/**
	 * The driver class is loaded by name so DriverManager can find it before both connections are
	 * opened.
	 */
	public static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";	
		
	private Gson gson;	
	private String host;	
	private int porta;	
	private String servico;	
	private String usuario;	
	private String senha;	
	
	private String destDir;
	
	private String locale;
	
	// índice da coluna COLUMN_NAME no ResultSet de DatabaseMetaData.getPrimaryKeys
	private static int COLUMN_NAME = 4; 
	/**
	 * Number of rows per JSON line; for example 45 rows give lines of 20, 20 and 5 rows.
	 */
	private static int MAX_OBJ_BY_LINE = 20;
	
	/**
	 * Kept as a field so the finally block in execute can close it whatever step failed.
	 */
	private BufferedWriter writer;  
	
	/**
	 * Runs the export without Ant by setting the fields directly, seeding the test tables first.
	 */
	public static void main(String ... args) throws Exception {
		I18nExporter exp = new I18nExporter();
		exp.host = "192.168.0.210";
		exp.porta = 1521;
		exp.servico = "ORCL";
		exp.usuario = "DESJAVA";
		exp.senha = "<password>";
		exp.locale = "en_US";
		exp.destDir = "d:/temp/exp";
		
		exp.criaDadosParaTeste();
		exp.execute();
	}

	/**
	 * Empties TGTCAD and TGTREG, commits, then inserts 40 and 30 numbered rows and commits again.
	 */
	private void criaDadosParaTeste() throws Exception {
		Class.forName(ORACLE_DRIVER_CLASS);
		String stringJdbc = "jdbc:oracle:thin:@" + host + ":" + porta + ":" + servico;
		Connection conn = DriverManager.getConnection(stringJdbc, usuario, senha);
		Statement st = conn.createStatement();
		st.execute("DELETE  TGTCAD");
		st.execute("DELETE  TGTREG");
		conn.commit();
		for (int i = 0; i < 40; i++) {
			st.execute("INSERT INTO TGTCAD(CODIGO, DESCRICAO) VALUES(" + i + ", 'DESCRICAO " + i + "')");
		}
		
		for (int i = 0; i < 30; i++) {
			st.execute("INSERT INTO TGTREG VALUES(" + i + "," + i + ", 'REG. " + i + "')");
		}
		
		conn.commit();
		st.close();
		conn.close();
	}

	/**
	 * The attributes are checked before any connection is opened, so a blank destDir or locale, or
	 * a destDir that is not an existing directory, fails without touching the database.
	 */
	public void execute() {
		if (destDir == null || destDir.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo 'destDir' não foi setado corretamente (nulo ou vazio)");
		}
		
		if (locale == null || locale.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo 'locale' não foi setado corretamente (nulo ou vazio)");
		}
		File destDirFile = new File(destDir);
		if (!destDirFile.exists() || !destDirFile.isDirectory()) {
			throw new IllegalStateException("Diretório para exportação é inválido.");
		}
		
		Connection conn = null;
		try {
			gson = new Gson();
			Class.forName(ORACLE_DRIVER_CLASS);
			String stringJdbc = "jdbc:oracle:thin:@" + host + ":" + porta + "/" + servico;
			conn = DriverManager.getConnection(stringJdbc, usuario, senha);
			String fileName = "meldaria-w_" + locale + ".DDi18n";
			Statement stTables = conn.createStatement();
			ResultSet rsTables = stTables.executeQuery("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME LIKE '%I18N'");
			DatabaseMetaData metadata = conn.getMetaData(); 
			// FileWriter without the append flag, so an earlier export for the same locale is
			// replaced.
			FileWriter fw = new FileWriter(new File(destDirFile, fileName));
			writer = new BufferedWriter(fw);
			StringBuilder tableDataStb = new StringBuilder();
			String tableName = null;
			while (rsTables.next()) {
				tableName = rsTables.getString(1);
				System.out.println("Exportando tabela " + tableName);
				I18nDataDictionaryHeader header = new I18nDataDictionaryHeader(tableName);
				Statement st = conn.createStatement();
				// One builder is reused for every table, so it is reset before each query is
				// built.
				tableDataStb.setLength(0);
				tableDataStb.append("SELECT * FROM ");

				tableDataStb.append(tableName);
				tableDataStb.append(" WHERE UPPER(LOCALE) = '");
				// Quotes are doubled so the locale stays inside the SQL literal; both sides are
				// uppercased, so an attribute of en_us matches rows stored as EN_US.
				tableDataStb.append(locale.toUpperCase().replace("'", "''"));
				tableDataStb.append("'");
				
				ResultSet rsRows = st.executeQuery(tableDataStb.toString());
				ResultSetMetaData rmd = rsRows.getMetaData(); 
				Set<String> pks = new HashSet<String>();
				// Primary keys are looked up in the schema named after the login user, and matched
				// by column name in the loop below.
				ResultSet rsPks = metadata.getPrimaryKeys(null, usuario, tableName); 
				while (rsPks.next()) {
					pks.add(rsPks.getString(COLUMN_NAME));
				}
				if (pks.isEmpty()) {
					throw new IllegalStateException("Tabela " + tableName + " não possui PK!");
				}
				int columnsCount = rmd.getColumnCount();
				// Header positions are zero-based while JDBC columns are one-based, so header
				// index 0 describes result column 1.
				for (int h = 0; h < columnsCount; h++) {
					int rsIndex = h + 1;
					String columnName = rmd.getColumnName(rsIndex);
					if (pks.contains(columnName)) {
						header.addPk(h);
					}
					header.addColumn(h, columnName);
					header.addColumnType(h, rmd.getColumnType(rsIndex));
				}
				
				// The marker and the header JSON share one line, which lets a reader split tables
				// apart.
				writer.append("//TABLE_HEADER_DD18N");
				writer.append(gson.toJson(header));
				writer.append("\n");

				Collection<List<String>> rows = new ArrayList<List<String>>();					
				while (rsRows.next()) {
					// The check runs before adding, so a full batch is written only when a further
					// row arrives; with exactly 20 rows nothing is written here and the batch goes
					// out after the loop.
					if (rows.size() == MAX_OBJ_BY_LINE) {
						writer.append(gson.toJson(rows));
						writer.append("\n");
						rows.clear();
					}
					List<String> row = new ArrayList<String>();
					for (int i = 1; i <= columnsCount; i++) {
						// Values are read with getString, so SQL NULLs become null entries in the
						// row list.
						row.add(i-1, rsRows.getString(i));
					}
					rows.add(row);
				}
				
				// The newline is written even when no rows remain, so a table with no rows for the
				// locale leaves an empty line after its header.
				if (!rows.isEmpty()) writer.append(gson.toJson(rows));
				writer.append("\n");
				rsPks.close();
				st.close();
			}
			stTables.close();
			writer.close();
			fw.close();
		} catch (Exception e) {
			throw new IllegalStateException("O processo de exportação das tabelas de i18n falhou!", e);
		} finally {
			// Closes the writer again in case an exception skipped the close above; errors closing
			// the connection are ignored.
			EnvironmentUtil.close(writer);
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e2) {
				}
			}
		}
		
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getSenha() {
		return senha;
	}
	public void setSenha(String senha) {
		this.senha = senha;
	}
	public String getServico() {
		return servico;
	}
	public void setServico(String servico) {
		this.servico = servico;
	}
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public int getPorta() {
		return porta;
	}
	public void setPorta(int porta) {
		this.porta = porta;
	}

	
}
