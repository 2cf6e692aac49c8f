/*
 * Ant task that reads database change scripts from an Oracle table, filters them by version range,
 * database type and test status, and writes them into one dated SQL file in a destination
 * directory. execute checks the attributes, derives skwIntVersion and opens the connection field.
 * queryScripts and getUltimaVersaoFechada both read that field, so they can only run inside
 * execute after it is opened. Each accepted row becomes a DBScript whose getString renders a
 * block-comment header followed by the SQL text. Optionally, earlier export files that match the
 * naming pattern are deleted, and the connection is closed in a finally block whatever the
 * outcome.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.ProdConnector;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Exporta os scripts de alterações de banco de dados.
 * 
 */
public class ExportDBScriptTask extends Task {

	public static final Pattern ORACLE_END_SQL_PATTERN = Pattern.compile("[^*]/\\s*\\n*");
	/**
	 * SQL Server counterpart, case-insensitive, so "go" also counts. A preceding non-asterisk
	 * character is required, so text that is only "GO" at position 0 has no match.
	 */
	public static final Pattern MSSQL_END_SQL_PATTERN = Pattern.compile("[^*]GO\\s*\\n*", Pattern.CASE_INSENSITIVE);
	private String host = "";
	private String servico = "";
	/**
	 * Default port placed in the JDBC URL unless the attribute is set.
	 */
	private int porta = 1521;
	private String usuario = "";
	private String senha = "";
	private String destDir = "";
	/**
	 * When true, execute deletes older export files in destDir once the new file has been written.
	 */
	private boolean manterApenasExpAtual = false;

	private String versaoSKWFilter;
	/**
	 * Derived in execute from versaoSKWFilter. Read by getScriptsFileName and, in non-unified
	 * mode, by queryScripts, which uses its first three digits as an upper bound.
	 */
	private int skwIntVersion;
	private String mgeBaseFilter;
	private String sgdbFilter;
	/**
	 * Both flags start false and are set from strings by setIncluiEmTeste and setIsTrunk.
	 */
	private boolean incluiEmTeste;
	private boolean isTrunk;

	/**
	 * Selects one of the two filtering modes in queryScripts, adds MGEOCOR to the sort order and
	 * hides the WGE header line in getString.
	 */
	private boolean unifiedScripts;

	/**
	 * Width of one version band of CODOCOR. Outside trunk, base 4080000 selects 4080000 <= CODOCOR
	 * < 4090000; in trunk the lower bound becomes 4070000.
	 */
	public static final int INTERVAL_DB_VERSION = 10000;
	/**
	 * User codes concatenated into the query text built by checkScript.
	 */
	private static final int OSRELEASE_QUEUE_COD = 160;
	private static final int DELPHI_USERS_COD = 194;
	
	/**
	 * Opened by execute, shared by queryScripts and getUltimaVersaoFechada, and closed in
	 * execute's finally block.
	 */
	private Connection connection;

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

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public boolean isManterApenasExpAtual() {
		return manterApenasExpAtual;
	}

	public void setManterApenasExpAtual(boolean manterApenasExpAtual) {
		this.manterApenasExpAtual = manterApenasExpAtual;
	}

	public String getVersaoSKWFilter() {
		return versaoSKWFilter;
	}

	public void setVersaoSKWFilter(String versaoSKWFilter) {
		this.versaoSKWFilter = versaoSKWFilter;
	}

	public String getVersaoMGEFilter() {
		return mgeBaseFilter;
	}

	public void setMgeBaseFilter(String mgeBaseFilter) {
		this.mgeBaseFilter = mgeBaseFilter;
	}

	public String getSgdbFilter() {
		return sgdbFilter;
	}
	
	public void setSgdbFilter(String sgdbFilter) {
		this.sgdbFilter = sgdbFilter;
	}

	public Boolean getUnifiedScripts() {
		return unifiedScripts;
	}

	public void useUnifiedScripts(Boolean useUnifiedScripts) {
		this.unifiedScripts = useUnifiedScripts;
		
	}

	
	/**
	 * Order matters: validation runs before any connection is made, skwIntVersion is set before
	 * the query and the file name need it, and the empty check runs before a file is created.
	 */
	public void execute() {
		try {
			if (versaoSKWFilter == null) {
				throw new IllegalArgumentException(" Informe a versão de marcação de scripts do MeldariaW \"versaoSKW\" ");
			}
			
			if (mgeBaseFilter == null || mgeBaseFilter.trim().equals("")) {
				throw new IllegalArgumentException(" Informe a versão base dos scripts do MGE. Parâmetro: \"mgeBaseFilter\"");
			}
			
			// matches needs the whole upper-cased string to be ORACLE, SQL or SQLSERVER. Every
			// later branch treats any value other than ORACLE as SQL Server.
			if (sgdbFilter == null || !sgdbFilter.toUpperCase().matches("ORACLE|SQL|SQLSERVER")) {
				throw new IllegalArgumentException(
						"Atributo \"sgdb\" deve conter o valor \"ORACLE\" ou \"SQL\". (sem distinção de caixa alta/baixa) ");
			}
			
			File destDirFile = new File(destDir);
			if (!destDirFile.exists() || !destDirFile.isDirectory()) {
				throw new IllegalArgumentException("Atributo \"destDir\" não está sendo setado com um diretório válido: " + destDir);
			}
			
			// Must run before queryScripts and getScriptsFileName, which both read skwIntVersion.
			skwIntVersion = EnvironmentUtil.getDBScriptVersion(versaoSKWFilter);
			StringBuilder stb = new StringBuilder();
			stb.append("\n\n *** Inicializando exportacao para versao ");
			stb.append(versaoSKWFilter);
			stb.append(" do MeldariaW, tendo como scripts base a versao do MGE: ");
			stb.append(mgeBaseFilter);
			stb.append("\n\n");
			System.out.print(stb.toString());
			
			Class.forName("oracle.jdbc.driver.OracleDriver");
			String jdbcString = "jdbc:oracle:thin:@" + host + ":" + porta + ":" + servico;
			connection = DriverManager.getConnection(jdbcString, usuario, senha);
			
			Collection<DBScript> scripts = queryScripts();
			
			String exportedScriptFileName = getScriptsFileName();
			File exportedScriptsFile = new File(destDirFile, exportedScriptFileName);
			
			// Thrown before the FileWriter exists, so no file is created when nothing matched. The
			// catch below rethrows it wrapped in a RuntimeException.
			if (scripts.size() == 0) {
				throw new BuildException(" ****** NAO HA SCRIPTS PARA AS CONFIGURACOES INFORMADAS *****");
			}
			
			FileWriter fw = null;
			try {
				// Uses the platform default charset. A file with the same name, meaning the same
				// version, database and day, is overwritten.
				fw = new FileWriter(exportedScriptsFile);
				for (DBScript script : scripts) {
					fw.append(script.getString());
					fw.append("\n");
				}
			} finally {
				if (fw != null) {
					fw.flush();
					fw.close();
				}
			}
			
			System.out.println(" *** Exportacao concluída: " + scripts.size() + " exportado (s)");
			System.out.println(" ****** Arquivo: " + exportedScriptsFile.getAbsolutePath());
			
			// Runs only after a successful write. The filter skips the file just produced, so only
			// earlier exports are removed.
			if (manterApenasExpAtual) {
				DBScriptFileFilter filter = new DBScriptFileFilter(exportedScriptFileName);
				File[] list = new File(destDir).listFiles(filter);
				if (list != null) {
					System.out.print(" *** deletando exporacoes antigas...  ");
					for (int i = 0; i < list.length; i++) {
						System.out.print("\n    " + list[i].getName());
						list[i].delete();
					}
					System.out.print("\n *** [ok]");
				}
			}

		} catch (Exception e) {
			// Every failure, including the argument checks above, is printed and then rethrown as
			// a RuntimeException that keeps the message, the cause and the original stack trace.
			e.printStackTrace();
			RuntimeException re = new RuntimeException(e.getMessage(), e);
			re.setStackTrace(e.getStackTrace());
			throw re;
		} finally {
			try {
				// Runs even when the connection was never opened. The null check covers a failure
				// before DriverManager returned.
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (Exception e) {
				System.out.println("Erro ao fechar conexão");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens its own connection through ProdConnector and checks each distinct OS number of the
	 * non-test scripts with checkScript. OS numbers that fail map to a list of script numbers. An
	 * OS key is skipped once present, so each list holds only the first failing script of that OS,
	 * while an OS that passed is checked again for later scripts. The connection is closed in
	 * finally.
	 */
	private Map<Integer, List<Integer>> verifyFilaOSRelease(Collection<DBScript> scripts) throws Exception {
		Connection c = null;
		Map<Integer, List<Integer>> scriptMap = new HashMap<Integer, List<Integer>>();
		try {
			c = ProdConnector.buildConnection("192.168.0.243", "MELDARIA", "ORCL", 1521);
			for (DBScript script : scripts) {
				if (scriptMap.containsKey(script.numOS)) {
					continue;
				}
				
				if (script.emTeste) {
					continue;
				}
				
				if (!checkScript(c, script.numOS)) {
					List<Integer> relatedScripts = scriptMap.get(script.numOS);
					if (relatedScripts == null) {
						relatedScripts = new ArrayList<Integer>();
					}
					relatedScripts.add(script.numscript);
					scriptMap.put(script.numOS, relatedScripts);
				}
			}
			return scriptMap;
		} finally {
			EnvironmentUtil.close(c);
		}
	}

	/**
	 * Compila o nome do arquivo gerado pelo Exportador.
	 * 
	 * @return nome do arquivo de scripts exportados
	 */
	private String getScriptsFileName() {
		// Produces SCRIPT_WGE_<skwIntVersion>_ORCL_<ddMMyyyy>.SQL for ORACLE. Any other
		// sgdbFilter, including "SQL", gives SQLSERVER in place of ORCL. DBScriptFileFilter
		// recognises this shape when deleting old exports.
		StringBuilder fileName = new StringBuilder();
		fileName.append("SCRIPT_");
		fileName.append("WGE_");
		fileName.append(skwIntVersion);
		fileName.append("_");
		if (!"ORACLE".equalsIgnoreCase(sgdbFilter)) {
			fileName.append("SQLSERVER");
		} else {
			fileName.append("ORCL");
		}
		fileName.append("_");
		// DateFormat.format accepts the boxed long as a Number, so the current day is formatted
		// directly.
		fileName.append(new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis()));
		fileName.append(".SQL");

		return fileName.toString();
	}

	/**
	 * Builds the SELECT with positional parameters collected in params in the same order as the
	 * placeholders. It reads each row's SQL text from a Blob, skips blank text, rejects text
	 * without a terminator, and drops unified scripts below the base outside trunk.
	 */
	private Collection<DBScript> queryScripts() throws Exception {
		Collection<DBScript> scripts = new ArrayList<DBScript>();
		// A non-numeric mgeBaseFilter throws NumberFormatException here, which execute wraps.
		int mgeBaseVersionFilter = Integer.parseInt(mgeBaseFilter);
		
		if (unifiedScripts && isTrunk) {
			mgeBaseVersionFilter = getUltimaVersaoFechada(mgeBaseVersionFilter);
		} 
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("\n\tNUMSCRIPT, ");
		sql.append("\n\tNUMSCRIPT_1, ");
		sql.append("\n\tNUMSCRIPT_2, ");
		sql.append("\n\tDTALTER, ");
		sql.append("\n\tNOMESCRIPT, ");
		sql.append("\n\tAUTOR, ");
		sql.append("\n\tOBJETIVO, ");
		sql.append("\n\tNUMOS, ");
		// The first placeholder picks the column, and any value other than ORACLE selects
		// TEXTO_SQL. This is column 9, later read as a Blob.
		sql.append("\n\tCASE  ");
		sql.append("\n\t\tWHEN UPPER(?) = 'ORACLE' THEN TEXTO_ORA ");
		sql.append("\n\t\tELSE TEXTO_SQL ");
		sql.append("\n\tEND AS INSTRUCAOSQL, ");
		sql.append("\n\tCODOCOR AS MGEOCOR, ");
		sql.append("\n\tEMTESTE, ");
		sql.append("\n\tNOMETABELA, ");
		sql.append("\n\tTIPOOBJETO, ");
		sql.append("\n\tEXECUTAR, ");
		sql.append("\n\tNOMEOBJETO, ");
		sql.append("\n\tCODOCORWGE AS SKWOCOR, ");
		// REQUER is the highest non-test CODOCOR strictly below the row's own. With none it is
		// NULL, which getInt later reads as 0.
		sql.append("\n\t(SELECT MAX(SC2.CODOCOR) ");
		sql.append("\n\t\tFROM SCRIPT.AL_SCRIPT SC2 ");
		sql.append("\n\t\tWHERE SC2.CODOCOR < SC.CODOCOR	");
		sql.append("\n\t\t\t  AND SC2.EMTESTE = 'N'");
		sql.append("\n\t\tGROUP BY 1");
		sql.append("\n\t)AS REQUER	");
		sql.append("\n FROM SCRIPT.AL_SCRIPT SC ");
		sql.append("\n WHERE ");

		Collection<Object> params = new ArrayList<Object>();
		// Added first because the CASE placeholder precedes every WHERE placeholder.
		params.add(sgdbFilter);

		// Non-unified mode keeps codes above the base that carry a positive CODOCORWGE whose first
		// three digits do not exceed the first three digits of skwIntVersion. If skwIntVersion
		// were 3100000, the bound would be 310. A value under three digits makes substring throw.
		if (!unifiedScripts) {
			sql.append("\n CAST(SC.CODOCOR AS NUMBER(10)) > ? ");
			sql.append("\n AND SC.CODOCORWGE IS NOT NULL ");
			sql.append("\n AND SC.CODOCORWGE > 0 ");
			sql.append("\n AND CAST(SUBSTR(SC.CODOCORWGE, 1, 3) AS NUMBER(4)) <= ? ");
			params.add(mgeBaseVersionFilter);

			String subSkwVersion = String.valueOf(skwIntVersion).substring(0, 3);
			params.add(Integer.parseInt(subSkwVersion));
		} else {
			if (isTrunk) {
				// Trunk mode has no upper bound and starts one band below the base, e.g. 4080000 -
				// 10000 = 4070000.
				sql.append("\n CAST(SC.CODOCOR AS NUMBER(10)) >= ? ");

				params.add(Integer.parseInt(mgeBaseFilter) - INTERVAL_DB_VERSION);
			} else {
				// Outside trunk exactly one band is selected, from the base up to base + 10000
				// exclusive.
				sql.append("\n CAST(SC.CODOCOR AS NUMBER(10)) >= ? ");
				sql.append("\n AND CAST(SC.CODOCOR AS NUMBER(10)) < ? ");

				params.add(mgeBaseVersionFilter);
				params.add(Integer.parseInt(mgeBaseFilter) + INTERVAL_DB_VERSION);
			}
		}

		// PUBEXC = 'N' always applies. The EMTESTE filter is added only when test scripts are
		// excluded.
		sql.append("\n AND PUBEXC = 'N' ");
		if (incluiEmTeste) {
			System.out.println("Scripts em testes serão incluídos!");
		}else{
			sql.append("\n\tAND SC.EMTESTE = 'N' ");
			System.out.println("Scripts em testes NÃO serão incluídos!");
		}
		sql.append("\n ORDER BY ");

		// The alias MGEOCOR from the select list is allowed in ORDER BY. Unified exports are
		// therefore grouped by occurrence before script number.
		if (unifiedScripts) {
			sql.append("MGEOCOR,");
		}
		sql.append(" NUMSCRIPT, NUMSCRIPT_1, NUMSCRIPT_2 ");

		PreparedStatement ps = connection.prepareStatement(sql.toString());
		int i = 1;
		// JDBC indexes start at 1, and the ArrayList iterates in insertion order, so values line
		// up with the placeholders.
		for (Object param : params) {
			ps.setObject(i, param);
			i++;
		}

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// Rows with a NULL statement text are skipped entirely.
			Blob blob = rs.getBlob(9);
			if (blob == null) {
				continue;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			InputStream in = blob.getBinaryStream();
			int n = 0;
			// read returns -1 only at end of stream. A zero-length read just loops again.
			while ((n = in.read(buf)) >= 0) {
				baos.write(buf, 0, n);
			}
			in.close();

			// SQL Instruction
			String instSQL = new String(baos.toByteArray());
			// The bytes were decoded with the platform default charset. Text that
			// StringUtils.getEmptyAsNull turns into null is skipped.
			if (StringUtils.getEmptyAsNull(instSQL) == null) {
				continue;
			}

			DBScript script = new DBScript();
			script.setSgdb(sgdbFilter);
			script.setNumscript(rs.getInt(1));
			script.setNumscript_1(rs.getInt(2));
			script.setNumscript_2(rs.getInt(3));
			script.setDtAlter(rs.getTimestamp(4));
			script.setNomeScript(rs.getString(5));
			script.setAutor(rs.getString(6));
			script.setObjetivo(rs.getString(7));
			script.setNumOS(rs.getInt(8));
			// A missing terminator aborts the whole export, naming the composite number such as
			// "12-3-0".
			if (!isValidSQLInstruction(instSQL)) {
				throw new IllegalStateException("Erro ao validar instrução do script " + sgdbFilter + " Nro: " + script.getCompleteScriptNum());
			}
			
			script.setInstrucaoSQL(instSQL);
			script.setMgeOcor(rs.getInt(10));
			// Only "S" in either case marks a test script. NULL or any other value means released.
			script.setEmTeste("S".equalsIgnoreCase(rs.getString(11)));
			script.setNomeTabela(rs.getString(12));
			script.setTipoObjeto(rs.getString(13));
			script.setExecutar(rs.getString(14));
			script.setNomeObjeto(rs.getString(15));
			// getInt returns 0 for SQL NULL, so a missing SKWOCOR or REQUER becomes 0.
			script.setSkwOcor(rs.getInt(16));
			script.setRequer(rs.getInt(17));


			// fora do trunk, scripts unificados anteriores à versão base são ignorados
			if (unifiedScripts && !isTrunk && script.mgeOcor < mgeBaseVersionFilter) {
				continue;
			}

			scripts.add(script);
		}
		// Closed only when the loop finishes normally.
		rs.close();
		ps.close();

		return scripts;
	}

	/**
	 * Returns the highest CODOCOR below mgeDbVersion whose last two characters are "00". For codes
	 * 4080000 and 4080100 and input 4081500, the result is 4080100. MAX over no rows gives one
	 * NULL row, which getInt reads as 0. The value is concatenated into the text, not bound.
	 */
	private int getUltimaVersaoFechada(int mgeDbVersion) throws SQLException {
		int lastTestVersion = 0;
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append("   MAX(CODOCOR) AS REQUIRED ");
		sql.append(" FROM ");
		sql.append("   SCRIPT.AL_SCRIPT ");
		sql.append(" WHERE ");
		sql.append("   CODOCOR < ").append(mgeDbVersion);
		sql.append("   AND SUBSTR(CODOCOR, -2, 2) = '00'");

		PreparedStatement st = connection.prepareStatement(sql.toString());
		ResultSet rs = st.executeQuery();
		
		if (rs.next()) {
			lastTestVersion = rs.getInt(1);
		}
		rs.close();
		st.close();
		
		return lastTestVersion;
	}


	
	/**
	 * Holds one exported row. It is a non-static inner class, so getString reads the enclosing
	 * task's unifiedScripts.
	 */
	private class DBScript {
		public static final String ORACLE = "ORACLE";
		public static final String SQLSERVER = "SQLSERVER";
		
		// dados
		private int requer; 
		private String sgdb;
		private int numscript;
		private int numscript_1;
		private int numscript_2;
		private Timestamp dtAlter;
		private int numOS; // número da OS.
		private String nomeScript;
		private boolean emTeste;
		private String objetivo;
		private String nomeObjeto;
		private String tipoObjeto;
		private String nomeTabela;
		private String executar;
		private int mgeOcor; // número da ocorrência.
		private String autor;
		private int skwOcor;

		// instrução(s) sql.
		private String instrucaoSQL;

		/**
		 * Numbers 12, 3 and 0 give "12-3-0", the same form getString prints.
		 */
		public String getCompleteScriptNum() {
			return "" + numscript + "-" + numscript_1 + "-" + numscript_2;
		}

		public int getRequer() {
			return requer;
		}
		
		public void setRequer(int requer) {
			this.requer = requer;
		}
		
		public String getSgdb() {
			return sgdb;
		}

		public int getMgeOcor() {
			return mgeOcor;
		}

		public void setMgeOcor(int mgeOcor) {
			this.mgeOcor = mgeOcor;
		}

		public int getSkwOcor() {
			return skwOcor;
		}

		public void setSkwOcor(int skwOcor) {
			this.skwOcor = skwOcor;
		}

		public void setSgdb(String sgdb) {
			this.sgdb = sgdb;
		}

		public int getNumscript() {
			return numscript;
		}

		public void setNumscript(int numscript) {
			this.numscript = numscript;
		}

		public int getNumscript_1() {
			return numscript_1;
		}

		public void setNumscript_1(int numscript_1) {
			this.numscript_1 = numscript_1;
		}

		public int getNumscript_2() {
			return numscript_2;
		}

		public void setNumscript_2(int numscript_2) {
			this.numscript_2 = numscript_2;
		}

		public Timestamp getDtAlter() {
			return dtAlter;
		}

		public void setDtAlter(Timestamp dtAlter) {
			this.dtAlter = dtAlter;
		}

		public int getNumOS() {
			return numOS;
		}

		public void setNumOS(int numOS) {
			this.numOS = numOS;
		}

		public String getNomeScript() {
			return nomeScript;
		}

		public void setNomeScript(String nomeScript) {
			this.nomeScript = nomeScript;
		}

		public boolean isEmTeste() {
			return emTeste;
		}

		public void setEmTeste(boolean emTeste) {
			this.emTeste = emTeste;
		}

		public String getObjetivo() {
			return objetivo;
		}

		public void setObjetivo(String objetivo) {
			this.objetivo = objetivo;
		}

		public String getNomeObjeto() {
			return nomeObjeto;
		}

		public void setNomeObjeto(String nomeObjeto) {
			this.nomeObjeto = nomeObjeto;
		}

		public String getTipoObjeto() {
			return tipoObjeto;
		}

		public void setTipoObjeto(String tipoObjeto) {
			this.tipoObjeto = tipoObjeto;
		}

		public String getNomeTabela() {
			return nomeTabela;
		}

		public void setNomeTabela(String nomeTabela) {
			this.nomeTabela = nomeTabela;
		}

		public String getExecutar() {
			return executar;
		}

		public void setExecutar(String executar) {
			this.executar = executar;
		}

		public String getAutor() {
			return autor;
		}

		public void setAutor(String autor) {
			this.autor = autor;
		}

		public String getInstrucaoSQL() {
			return instrucaoSQL;
		}

		public void setInstrucaoSQL(String instrucaoSQL) {
			this.instrucaoSQL = instrucaoSQL;
		}

		public String getString() {
			StringBuilder stb = new StringBuilder();
			stb.append("/*\n");
			stb.append("Requer    : ");
			stb.append(requer);
			stb.append("\n");
			
			stb.append("Conexao   : ");
			// Any sgdb other than ORACLE is labelled SQLSERVER, matching the file-name rule.
			stb.append(ORACLE.equalsIgnoreCase(sgdb) ? "ORCL" : "SQLSERVER");
			stb.append("\n");
			
			stb.append("Data      : ");
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			stb.append(formatter.format(dtAlter));
			stb.append("\n");
			
			stb.append("Num.Script: ");
			stb.append(numscript);
			stb.append("-");
			stb.append(numscript_1);
			stb.append("-");
			stb.append(numscript_2);
			stb.append("\n");
			
			stb.append("Nro. O.S. : ");
			stb.append(numOS);
			stb.append("\n");
			
			stb.append("Nome      : ");
			stb.append(nomeScript);
			stb.append("\n");
			
			stb.append("Status    : ");
			stb.append(emTeste ? "SCRIPT EM TESTE" : "SCRIPT LIBERADO");
			stb.append("\n");

			stb.append("Objetivo  : ");
			stb.append(objetivo);
			stb.append("\n");
			
			stb.append("NomeObjeto: ");
			stb.append(nomeObjeto);
			stb.append("\n");
			
			stb.append("TipoObjeto: ");
			stb.append(tipoObjeto);
			stb.append("\n");
			
			stb.append("NomeTabela: ");
			stb.append(nomeTabela);
			stb.append("\n");
			
			stb.append("Executar  : ");
			stb.append(executar);
			stb.append("\n");
			
			stb.append("Ocorrencia: ");
			stb.append(mgeOcor);
			stb.append("\n");
			
			stb.append("Autor     : ");
			stb.append(autor);
			stb.append("\n");
			
			// Printed only in non-unified mode, where CODOCORWGE was part of the filter.
			if (!unifiedScripts) {
				stb.append("WGE       : ");
				stb.append(skwOcor);
				stb.append("\n");
			}

			stb.append("*/");
			stb.append("\n\n");

			stb.append(instrucaoSQL);
			stb.append("\n");

			return stb.toString();
		}

	}

	/**
	 * Selects earlier exports in destDir for deletion: regular files whose name contains the
	 * export pattern, except the file just written.
	 */
	private class DBScriptFileFilter implements FileFilter {

		private String exportedFileName;
		
		public DBScriptFileFilter(String exportedFileName) {
			this.exportedFileName = exportedFileName;
		}
		
		@Override
		public boolean accept(File file) {
			if (file != null && file.isFile()) {
				// The pattern is case-insensitive, its "." is unescaped and matches any character,
				// and find() lets the match sit anywhere in the name. \w also matches digits and
				// underscores, so both ORCL and SQLSERVER fit the third group.
				Pattern pattern = Pattern
						.compile("(?i)SCRIPT_(\\w{3})_(\\d+)_(\\w+)_(\\d{8}).SQL");
				Matcher m = pattern.matcher(file.getName());
				if (m.find()) {
					if (!file.isDirectory() && !file.getName().equals(exportedFileName)) {
						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * Runs the task from the command line with fixed attributes, in unified mode with test scripts
	 * included. execute opens its own connection from these attributes.
	 */
	public static void main(String[] args) throws Exception {
		Connection connection = null;
		try {
			String host = "192.168.0.247";
			String servico = "MODSNK";
			int porta = 1521;
			String usuario = "JAVA_SCRIPT";
			String senha = "<senha>";
			String destDir = "D:/temp/exp";

			String sgdbFilter = "ORACLE";
			String versaoBaseMGE = "4080000";
			
			ExportDBScriptTask exportSc = new ExportDBScriptTask();
			Class.forName("oracle.jdbc.driver.OracleDriver");
			String jdbcString = "jdbc:oracle:thin:@" + host + ":" + porta + ":" + servico;			
			exportSc.connection = connection;

			exportSc.setManterApenasExpAtual(false);
			exportSc.setHost(host);
			exportSc.setServico(servico);
			exportSc.setPorta(porta);
			exportSc.setUsuario(usuario);
			exportSc.setSenha(senha);
			exportSc.setDestDir(destDir);
			exportSc.setSgdbFilter(sgdbFilter);
			exportSc.setVersaoSKWFilter("3.10.0");
			exportSc.setMgeBaseFilter(versaoBaseMGE);
			exportSc.setIncluiEmTeste("true");
			exportSc.useUnifiedScripts(true);

			exportSc.execute();
		} finally {
			EnvironmentUtil.close(connection);
		}
	}
	
	/**
	 * Null or blank text counts as valid. Otherwise the terminator pattern is chosen by
	 * sgdbFilter, with every non-ORACLE value using the GO pattern.
	 */
	private boolean isValidSQLInstruction(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			return true;
		}
		
		Matcher m;
		if ("ORACLE".equalsIgnoreCase(sgdbFilter)) {
			m = ORACLE_END_SQL_PATTERN.matcher(sql);
		} else {
			m = MSSQL_END_SQL_PATTERN.matcher(sql);
		}
		
		return m.find();
	}
	
	/**
	 * True when the OS has an item with a non-null TERMEXEC for user OSRELEASE_QUEUE_COD, and no
	 * item with a null TERMEXEC for the users of VCS_FILA_DES_TESTE_WEB or those related to
	 * DELPHI_USERS_COD. The latest TERMEXEC of the first user must also exceed the latest among
	 * those users. When that second MAX is NULL, the comparison is unknown and the result is
	 * false.
	 */
	private boolean checkScript(Connection c, int numOS) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("\nSELECT ");
		sql.append("\n \t 1 ");
		sql.append("\nFROM");
		sql.append("\n   TCSOSE OS");
		sql.append("\nWHERE ");
		sql.append("\n   OS.NUMOS = ?");
		sql.append("\n\t AND EXISTS (SELECT ITE.CODUSU, ITE.TERMEXEC");
		sql.append("\n\t  \t  \t\t  FROM TCSITE ITE");
		sql.append("\n\t\t\t\t  WHERE ITE.NUMOS = OS.NUMOS");
		sql.append("\n\t\t\t\t  \t\tAND ITE.CODUSU = " + OSRELEASE_QUEUE_COD);
		sql.append("\n\t\t\t\t\t\tAND ITE.TERMEXEC IS NOT NULL)");
		
		sql.append("\n\t  AND NOT EXISTS (SELECT ITE.CODUSU, ITE.TERMEXEC");
		sql.append("\n\t  \t  \t\t  \t  FROM TCSITE ITE");
		sql.append("\n\t\t\t\t  \t  WHERE ITE.NUMOS = OS.NUMOS");
		sql.append("\n\t\t\t\t  \t\t\tAND ITE.CODUSU IN (SELECT * FROM VCS_FILA_DES_TESTE_WEB ");
		sql.append("\n\t\t\t\t\t\t\t\t\t\t\t   UNION ");
		sql.append("\n\t\t\t\t\t\t\t\t\t\t\t   SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ");
		sql.append(DELPHI_USERS_COD);
		sql.append(")");
		sql.append("\n\t\t\t\t\t\t\tAND ITE.TERMEXEC IS NULL)");
		
		sql.append("\n\t  AND (SELECT MAX(ITE.TERMEXEC) ");
		sql.append("\n\t  \t   FROM TCSITE ITE ");
		sql.append("\n\t\t   WHERE ITE.NUMOS = OS.NUMOS ");
		sql.append("\n\t\t   \t\t AND ITE.CODUSU = ");
		sql.append(OSRELEASE_QUEUE_COD);
		sql.append(") > (SELECT MAX(ITE.TERMEXEC)");
		sql.append("\n\t\t\t\t \t \t\t\t  \t   \t  FROM TCSITE ITE ");
		sql.append("\n\t\t\t\t\t\t\t\t\t  \t  WHERE ITE.NUMOS = OS.NUMOS ");
		sql.append("\n\t\t\t\t\t\t\t\t\t\t  \t\tAND ITE.CODUSU IN (SELECT * FROM VCS_FILA_DES_TESTE_WEB ");
		sql.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   \t   UNION ");
		sql.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ");
		sql.append(DELPHI_USERS_COD);
		sql.append("))");
		
		PreparedStatement ps = c.prepareStatement(sql.toString());
		ps.setObject(1, numOS);
		
		ResultSet rs = ps.executeQuery();
		return rs.next();
	}

	/**
	 * Primitive setter through which Ant introspection can set the unifiedScripts attribute.
	 * useUnifiedScripts writes the same field.
	 */
	public void setUnifiedScripts(boolean unifiedScripts) {
		this.unifiedScripts = unifiedScripts;
	}
	
	/**
	 * Boolean.valueOf(String) yields true only for "true" in any case. Null or any other text
	 * gives false.
	 */
	public void setIsTrunk(String isTrunk) {
		this.isTrunk = Boolean.valueOf(isTrunk);
	}

	public String getMgeBaseFilter() {
		return mgeBaseFilter;
	}
	
	/**
	 * parseBoolean follows the same rule, so only "true" in any case includes test scripts.
	 */
	public void setIncluiEmTeste(String incluiEmTeste) {
		this.incluiEmTeste = Boolean.parseBoolean(incluiEmTeste);
	}

}
