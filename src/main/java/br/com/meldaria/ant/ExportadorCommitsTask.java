/*
 * Implements an Ant task that copies new SVN commits into database tables. execute opens a JDBC
 * connection with auto-commit off and builds an Exportador around it and an SVNConnector.
 * Exportador.run reads the next revision to export from the previous run records, fetches the log
 * up to the latest revision, and keeps commits that carry an order number and touch matching
 * source paths. It inserts those commits and their paths, then records the revision range in
 * commitsexportinfo. Everything is committed together at the end of execute, or rolled back if any
 * step throws, and fecha closes resources by reflection.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.SVNConnector;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Classe que implementa a tarefa de exportar as informações de commit do
 * repositório SVN para o banco de dados.
 */
public class ExportadorCommitsTask extends Task {

	static final String SVN_URL = "svn://192.168.0.207/u02/svnrepo/java/sankhyaw/";

	static final String SVN_USER = "underprivileged";

	static final String SVN_PASS = "CHANGE_ME";

	/**
	 * Group 1 is trunk or a tags path with three digit groups, group 2 the module, and group 3 the
	 * last segment containing a dot. For example, "/sankhyaw/tags/1.2.3/mod-a/src/Foo.java" gives
	 * "tags/1.2.3", "mod-a" and "Foo.java".
	 */
	static final Pattern pFonte = Pattern
			.compile("/sankhyaw/(trunk|tags/\\d+.\\d+.\\d+)/([\\w|-]+)/.*/(.*\\..*)");

	/**
	 * Matches "OS:" in any case, followed by 3 to 10 digits; "os: 4521 ajuste" yields 4521, while
	 * "OS: 12" has too few digits and does not match.
	 */
	static final Pattern pNumOS = Pattern.compile("OS:\\s*(\\d{3,10})\\s*",
			Pattern.CASE_INSENSITIVE);

	public static void main(final String[] args) {

	}
	
	/**
	 * loadCheckPointRevision and the repository query set checkPointRevision and lastRepoRevision
	 * inside run. loadCommits and exportExecutionInfo read both fields, so they must only be
	 * called through run.
	 */
	private static class Exportador {

		private Connection sqlConnection;

		private SVNConnector svnConnector;

		public static final Long DEFAULT_REVISION_CHECKPOINT = 1L;

		private Long checkPointRevision;

		private Long lastRepoRevision;
		
		/**
		 * Stays null when run returns early because there are no new revisions, so execute then
		 * prints null as the count.
		 */
		private Long commitsExportedCount;
		
		/**
		 * Optional; when null, no changed path is filtered out before pFonte is applied.
		 */
		private Pattern pIgnorarFontes;
		
		public void setpIgnorarFontes(Pattern pIgnorarFontes) {
			this.pIgnorarFontes = pIgnorarFontes;
		}

		public Exportador(final SVNConnector svnConnector,
				final Connection sqlConnection) {
			this.svnConnector = svnConnector;
			this.sqlConnection = sqlConnection;
		}
		
		public Long getCommitsExportedCount() {
			return commitsExportedCount;
		}

		/**
		 * O fluxo básico de obter os commit do repositório.
		 * 
		 * @throws Exception
		 */
		public void run() throws Exception {

			// revisão inicial
			checkPointRevision = loadCheckPointRevision();

			// revisão final
			lastRepoRevision = svnConnector.getSVNRepository()
					.getLatestRevision();

			// The checkpoint is the last exported end revision plus one, so if the last export
			// ended at 120 and the repository is at 120, the checkpoint is 121 and there is
			// nothing to export.
			if (checkPointRevision > lastRepoRevision) {
				System.out
						.println("Não houveram commits após a última exportação.");
				return;
			}

			System.out.println("Revisão inicial: " + checkPointRevision);
			System.out.println("  Revisão final: " + lastRepoRevision);
			System.out.println();

			// coleta de dados
			final List<CommitInfo> commitInfos = this.loadCommits();

			// insere informações
			this.persistCommitInfos(commitInfos);
			
			// This counts only the commits kept by loadCommits, not every log entry in the range.
			commitsExportedCount = (long) commitInfos.size();

			// The range is recorded after the inserts and on the same connection, so the commit in
			// execute stores commits and range together.
			exportExecutionInfo();
		}

		/**
		 * Pega a última revisão exportada para setar o check point da próxima
		 * iteração
		 * 
		 * @throws Exception
		 */
		private Long loadCheckPointRevision() throws Exception {
			ResultSet rsCheckPoint = null;
			PreparedStatement psCheckPoint = null;
			try {
				// Consulta no banco a última revisão do SVN conhecida.
				psCheckPoint = sqlConnection
						.prepareStatement("SELECT NVL( MAX(revisaosvnfim) + 1, ? ) FROM commitsexportinfo");
				psCheckPoint.setLong(1, DEFAULT_REVISION_CHECKPOINT);
				rsCheckPoint = psCheckPoint.executeQuery();
				if (rsCheckPoint.next()) {
					return rsCheckPoint.getLong(1);
				} else {
					System.out
							.println("Não há registro de exportação (é a primeira execução?)");
				}
			} finally {
				fecha(psCheckPoint, rsCheckPoint);
			}
			return DEFAULT_REVISION_CHECKPOINT;
		}

		/**
		 * Registra no banco as informações da execução da exportação.
		 * 
		 * @throws Exception
		 */
		private void exportExecutionInfo() throws Exception {
			PreparedStatement ps = null;
			StringBuilder msg = new StringBuilder();

			// salva informações de execução
			msg.append("Salvando informações de exportação...");

			final long dhEndExecution = System.currentTimeMillis();

			try {
				ps = sqlConnection
						.prepareStatement("INSERT INTO commitsexportinfo"
								+ "(dtexport, revisaosvnini, revisaosvnfim) " + "values(?,?,?) ");

				ps.setDate(1, new Date(dhEndExecution));

				// A negative checkpoint is stored as 1; otherwise the start of this run's range is
				// stored as is.
				ps.setLong(2, (checkPointRevision < 0) ? 1
						: checkPointRevision);

				ps.setLong(3, lastRepoRevision);

				ps.executeUpdate();
			} finally {
				fecha(ps);
			}
		}

		private List<CommitInfo> loadCommits() throws Exception {
			List<CommitInfo> cInfos = new ArrayList<CommitInfo>();

			// This fetches the log of the connector's root over the inclusive range
			// checkPointRevision to lastRepoRevision, with changed paths filled in and strict node
			// history on.
			final Collection<SVNLogEntry> logEntries = svnConnector.getSVNRepository().log(
					new String[] { "" }, null, checkPointRevision,
					lastRepoRevision, true, true);

			CommitInfo cInfo;
			for (SVNLogEntry logEntry : logEntries) {
				String autor = logEntry.getAuthor();
				// Commits by this one author are skipped before any parsing.
				if ("hudson".equals(autor)) {
					continue;
				}
				String mensagem = logEntry.getMessage();
				// Commits without an order number in the message are printed for inspection and
				// skipped, so they are never exported.
				Long numOS = parseNumOs(mensagem);
				if (numOS == null) {
					System.out
							.println("Não encontrado número de OS no comentário:");
					System.out.println("Revisão: " + logEntry.getRevision());
					System.out.println("Autor: " + logEntry.getAuthor());
					System.out.println(logEntry.getMessage());
					System.out.println();
					continue;
				}
				cInfo = new CommitInfo();
				// truncar comentáio para limite máximo da coluna
				if (mensagem != null && mensagem.length() > 500)
					mensagem = mensagem.substring(0, 500);
				cInfo.autor = autor;
				cInfo.mensagem = mensagem;
				cInfo.numOS = numOS;
				cInfo.data = new Date(logEntry.getDate().getTime());
				cInfo.revisao = logEntry.getRevision();
				CommitPath cPath;
				// Each changed path is tested first against the optional ignore pattern and then
				// against pFonte. Both use find, so a match anywhere in the path counts.
				for (String changedPath : logEntry.getChangedPaths().keySet()) {
					if(pIgnorarFontes != null) {
						// ignora fotnes que batem na expressão passada como parâmetro
						Matcher mIgnorar = pIgnorarFontes.matcher(changedPath);
						if(mIgnorar.find()) {
							continue;
						}
					}
					Matcher m = pFonte.matcher(changedPath);
					if (m.find()) {
						try {
							cPath = new CommitPath();
							cPath.versao = m.group(1).replace("tags/", "");
							cPath.modulo = m.group(2);
							cPath.fonte = m.group(3);
							cPath.path = changedPath;
							cInfo.paths.add(cPath);
						} catch (IllegalArgumentException e) {
							System.out
									.println("Não foi possível parsear as informações de um fonte: "
											+ changedPath);
							System.out.println("Num.OS: " + cInfo.numOS);
							System.out.println("Autor: " + cInfo.autor);
							e.printStackTrace();
						}
					}
				}
				// A commit with no path matching pFonte is dropped, so the inserts below only ever
				// see commits with at least one path.
				if (!cInfo.paths.isEmpty()) {
					cInfos.add(cInfo);
				}
			}
			return cInfos;
		}

		/**
		 * Each commit becomes one commitos row plus one commitos_fontes row per path, linked by
		 * revision. The two statements are prepared once and re-bound on every iteration. A failed
		 * insert is printed and rethrown, so execute rolls back the whole export.
		 */
		private void persistCommitInfos(final List<CommitInfo> commitInfos)
				throws Exception {

			PreparedStatement pstmCommitInfo = null;
			PreparedStatement pstmCommitPath = null;

			try {
				pstmCommitInfo = sqlConnection
						.prepareStatement("INSERT INTO commitos (NUMOS, REVISAOSVN, AUTOR, MENSAGEM, DATA) "
								+ "VALUES (?, ?, ?, ?, ?)");
				pstmCommitPath = sqlConnection
						.prepareStatement("INSERT INTO commitos_fontes (REVISAO, MODULO, FONTE, VERSAO, PATH) "
								+ "VALUES (?, ?, ?, ?, ?)");

				for (final CommitInfo cInfo : commitInfos) {

					pstmCommitInfo.setLong(1, cInfo.numOS);
					pstmCommitInfo.setLong(2, cInfo.revisao);
					pstmCommitInfo.setString(3, cInfo.autor);
					pstmCommitInfo.setString(4, cInfo.mensagem);
					pstmCommitInfo.setDate(5, cInfo.data);
					try {
						if (cInfo.paths == null || cInfo.paths.isEmpty()) {
							continue;
						}
						pstmCommitInfo.executeUpdate();
					} catch (Exception e) {
						System.out.println("Erro ao salvar commitInfo ["
								+ cInfo.revisao + ", " + e.getMessage() + "]");
						throw e;
					}
					for (final CommitPath cPath : cInfo.paths) {

						pstmCommitPath.setLong(1, cInfo.revisao);
						pstmCommitPath.setString(2, cPath.modulo);
						pstmCommitPath.setString(3, cPath.fonte);
						pstmCommitPath.setString(4, cPath.versao);
						pstmCommitPath.setString(5, cPath.path);
						try {
							pstmCommitPath.executeUpdate();
						} catch (Exception e) {
							System.out.println("Erro ao salvar commitInfo ["
									+ cInfo.revisao + ", " + e.getMessage()
									+ "]");
							throw e;
						}
					}
				}
			} finally {
				fecha(pstmCommitInfo, pstmCommitPath);
			}
		}

		/**
		 * Returns the text after the last slash, so "a/b/Foo.java" gives "Foo.java". Input without
		 * a slash comes back unchanged, and a null or empty argument throws
		 * IllegalArgumentException.
		 */
		private String parseNomeFonte(final String packageFonte)
				throws SQLException {
			if (StringUtils.isEmpty(packageFonte)) {
				throw new IllegalArgumentException(
						"Fonte não pode ser nulo ou vazio.");
			}
			int lastSlash = packageFonte.lastIndexOf('/');
			if (lastSlash > -1) {
				return packageFonte.substring(lastSlash + 1);
			}
			return packageFonte;
		}

		/**
		 * Classe interna para representar um commit do repositório.
		 */
		private static class CommitInfo {

			Long revisao;

			Long numOS;

			String autor;

			String mensagem;

			Date data;

			/**
			 * The list starts empty so loadCommits can add paths directly, and an empty list is
			 * what excludes the commit.
			 */
			Collection<CommitPath> paths = new ArrayList<CommitPath>();

			public CommitInfo() {
				// padrão
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("Num.OS: ").append(numOS).append("\n");
				sb.append("Revisão: ").append(revisao).append("\n");
				sb.append("Autor: ").append(autor).append("\n");
				sb.append("Mensagem: ").append(mensagem).append("\n");
				sb.append("Data: ").append(data).append("\n");
				sb.append("Módulos:").append("\n");
				for (CommitPath path : paths) {
					sb.append("- ").append(path.modulo).append("\n");
				}
				sb.append("Fontes:").append("\n");
				for (CommitPath path : paths) {
					sb.append("- ").append(path.fonte).append("/")
							.append(path.versao).append("\n");
				}
				return sb.toString();
			}
		}

		private static class CommitPath {

			String versao;

			String modulo;

			String fonte;

			String path;
		}

	}
	
	private String jdbcDriver;

	private String jdbcString;

	private String dbUser;

	private String dbPass;
	
	/**
	 * When set, the regex is compiled in execute and handed to Exportador. An invalid pattern
	 * fails the build before any export starts.
	 */
	private String regexIgnorarFontes; // regex de fontes que nao serao contemplados na exportação
	
	/**
	 * Defaults to SVN_URL when the build does not set svnUrl.
	 */
	private String svnUrl = SVN_URL;
	
	public void setSvnUrl(String svnUrl) {
		this.svnUrl = svnUrl;
	}
	
	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	public String getJdbcString() {
		return jdbcString;
	}

	public void setJdbcString(String jdbcString) {
		this.jdbcString = jdbcString;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPass() {
		return dbPass;
	}

	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

	public String getRegexIgnorarFontes() {
		return regexIgnorarFontes;
	}

	public void setRegexIgnorarFontes(String regexIgnorarFontes) {
		this.regexIgnorarFontes = regexIgnorarFontes;
	}

	@Override
	public void execute() {
		SVNConnector repositoryConnection = new SVNConnector(svnUrl,
				SVN_USER, SVN_PASS);
		Connection sqlConnection = null;

		try {
			
			// When no password attribute is given, the password is read from the file in the
			// user's home directory through getPasswordProd.
			if(this.dbPass == null) {
				this.dbPass = getPasswordProd();
			}
			
			if(this.jdbcString == null) {
				throw new BuildException("O argumento 'jdbcString' é obrigatório.");
			}
			
			// jdbcDriver must name a loadable driver class; any failure here lands in the catch
			// below and is rethrown wrapped in a BuildException.
			Class.forName(jdbcDriver);
			sqlConnection = DriverManager.getConnection(jdbcString, dbUser, dbPass);
			

			// With auto-commit off, the commit and path inserts and the run record become visible
			// only at the commit call below.
			sqlConnection.setAutoCommit(false);

			Exportador exportador = new Exportador(repositoryConnection, sqlConnection);
			if(this.regexIgnorarFontes != null) {
				try {
					exportador.setpIgnorarFontes(Pattern.compile(this.regexIgnorarFontes));
				} catch (Exception e) {
					throw new BuildException("A propriedade 'regexIgnorarFontes' não corresponde a uma expressão regular válida", e);
				}
			}
			exportador.run();

			sqlConnection.commit();

			System.out.println("Processo de exportação finalizado.");
			System.out.println("Quantidade de commits exportados: " + exportador.getCommitsExportedCount());
		} catch (Exception e) {
			// Errors from rollback are swallowed so that the original exception is what gets
			// rethrown.
			try {
				if(sqlConnection != null) {
					sqlConnection.rollback();
				}
			} catch (Exception e1) {
			}
			throw new BuildException(e);
		} finally {
			fecha(sqlConnection);
		}
	}

	/**
	 * Retorna o numOS de um comentário de commit do repositório se ele for
	 * encontrado. Caso contrário retorna null.
	 * 
	 * @param commitMsg
	 */
	private static Long parseNumOs(final String commitMsg) {
		if (commitMsg == null) {
			return null;
		}
		// Only the first match in the message counts. Digits that fit the pattern but not a long
		// cannot occur here, because the pattern stops at 10 digits.
		final Matcher m = pNumOS.matcher(commitMsg);
		if (m.find()) {
			try {
				return Long.parseLong(m.group(1));
			} catch (NumberFormatException e) {
				// ex: muito grande para um long
				return null;
			}
		}
		return null;
	}

	/**
	 * Looks up a public no-argument close method on each object's runtime class and calls it.
	 * Nulls are skipped and every exception is swallowed, so one failing close does not stop the
	 * remaining ones.
	 */
	public static void fecha(final Object... objetosFechaveis) {
		for (Object obj : objetosFechaveis) {
			try {
				if (obj == null) {
					continue;
				}
				Method closeMethod = obj.getClass().getMethod(
						"close");
				closeMethod.invoke(obj);
			} catch (NoSuchMethodException noMethodExcep) {
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Throws if license.dat is missing from the user's home directory or is a directory. Otherwise
	 * it reads the file as ISO-8859-1 text and returns what PasswordFormat.unformat makes of it.
	 */
	private String getPasswordProd() throws Exception {
		File file = new File(System.getProperty("user.home"), "license.dat");

		if (!file.exists()|| file.isDirectory()) {
			throw new Exception("Impossível ler arquivo de senha do banco de dados: " + file.getCanonicalPath());
		}

		byte buf[] = null;
		FileInputStream fin = new FileInputStream(file);
		String pass = null;
		
		try {
			buf = new byte[(int) file.length()];
			fin.read(buf);
			pass = new String(buf, "ISO-8859-1");

		} finally {
			if (fin != null) {
				fin.close();
			}
		}
		return PasswordFormat.unformat(pass);
	}
}
