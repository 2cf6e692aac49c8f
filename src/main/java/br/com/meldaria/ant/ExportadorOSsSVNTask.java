/*
 * An Ant task that reads Subversion history from the last recorded export up to the latest
 * revision and stores the results in a JDBC database. It records the earliest revision of each
 * tag, and the earliest revision per tag version for each OS number found in commit messages.
 * execute opens the connection with auto-commit off and passes it, with an SVNConnector, to the
 * inner Exportador. Exportador's run method loads the checkpoint, gathers tag and OS data, writes
 * it, and records the revision range it processed. Every write shares one transaction, which is
 * committed only if all steps succeed and rolled back otherwise.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.SVNConnector;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Esta classe eh chamada pela task do Ant.
 *
 */
public class ExportadorOSsSVNTask  extends Task {   

	/**
	 * Compares dotted tags part by part as integers, so 1.10.0 sorts after 1.9.0 (10 > 9 at the
	 * second part), which plain string order would not do. When one tag is a prefix of the other,
	 * the shorter one sorts first, so 1.2 comes before 1.2.0. A non-numeric part makes parseInt
	 * throw NumberFormatException out of compare, and so out of the TreeMap call that used it.
	 */
	public static class TagComparator implements Comparator<String> {

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(String tag1, String tag2) {
			// The dot is escaped because split takes a regular expression, and an unescaped dot
			// would match every character.
			String[] versoesTag1 = tag1.split("\\.");
			String[] versoesTag2 = tag2.split("\\.");

			// Only the parts both tags share are compared here; a difference in length is settled
			// after the loop.
			for (int i = 0; i < Math.min(versoesTag1.length,  versoesTag2.length); i++) {
				int ver1 = Integer.parseInt(versoesTag1[i]);
				int ver2 = Integer.parseInt(versoesTag2[i]);

				if (ver1 != ver2) {
					if (ver1 > ver2) return 1;
					else return -1;
				}
			}

			// Equal lengths give 0, so a TreeMap using this comparator treats the two tags as the
			// same key.
			return Integer.compare(versoesTag1.length, versoesTag2.length);
		}

	}

	/**
	 * The starting revision when the registroexport table has no rows yet, and the fallback when
	 * the checkpoint query returns no row.
	 */
	public static final Long DEFAULT_REVISION_CHECKPOINT = 25000L;

	public static void main (String[] args) {
	}

	private String svnUrl;
	private String svnUser;
	private String svnPass;
	private String jdbcDriver;
	private String jdbcString;
	private String dbUser;
	private String dbPass;

	/**
	 * Any value other than the exact string "false", including null when the attribute is never
	 * set, turns on the ad_novidadesreleases update in run.
	 */
	private String updAdNovidadesReleases;

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute()  {

		SVNConnector repositoryConnection = new SVNConnector(this.svnUrl, this.svnUser, this.svnPass);

		Connection mysqlConnection = null;
		try {

			// Loads the driver class by name so that DriverManager can find a driver for
			// jdbcString.
			Class.forName(this.jdbcDriver);

			mysqlConnection = DriverManager.getConnection(this.jdbcString, this.dbUser, this.dbPass);
			// Auto-commit is off so that every insert and update made by Exportador either lands
			// together at the commit or is undone by the rollback.
			mysqlConnection.setAutoCommit(false);

			Exportador exportador = new Exportador(repositoryConnection, mysqlConnection);
			exportador.run();

			// Reached only when run returned without throwing.
			mysqlConnection.commit();

		} catch (Exception e) {
			// Se ocorrer alguma nao conformidade com o banco, desfaz alteracoes possiveis
			try {
				if (mysqlConnection != null) {
					// Undoes any partial writes; a failure of the rollback itself is ignored so
					// that the original exception is the one reported.
					mysqlConnection.rollback();
				}
			} catch (Exception e1) {
			}

			System.out.println("Processo de exportação falhou:");
			// Wrapping the exception in BuildException makes Ant fail the build.
			throw new BuildException(e);

		} finally {
			// Fecha banco de dados			
			fecha(mysqlConnection);
		}
	}

	/**
	 * Holds state that the steps of run share: the load methods fill criacaoTag and osVersoes, and
	 * the export methods read them, so the order of the calls in run matters.
	 */
	private class Exportador {
		private Connection mysqlConnection;
		private SVNConnector svnConnector;

		/**
		 * The start of the revision range, taken from the previous run's final revision. That
		 * revision is scanned again, which does no harm because the writes keep the lowest
		 * revision.
		 */
		private Long checkPointRevision;
		private Long lastRepoRevision;

		/**
		 * Maps a tag name to the lowest revision found for it, ordered by TagComparator.
		 */
		private final Map<String, Long> criacaoTag = new TreeMap<String, Long>(new TagComparator());

		/**
		 * Maps an OS number to a map from version to the lowest revision in which a commit with
		 * that number touched that version's tag path.
		 */
		private Map<Long, Map<String, Long>> osVersoes = new TreeMap<Long, Map<String,Long>>();

		public Exportador(SVNConnector svnConnector, Connection mysqlConnection) {
			this.svnConnector = svnConnector;
			this.mysqlConnection = mysqlConnection;
		}

		/**
		 * Throws on the first database or repository error and leaves the rollback to execute.
		 */
		public void run () throws Exception {
			// Lê a revisão de parada da última execução do exportador 
			checkPointRevision = loadCheckPointRevision();

			// Seta a última revisão do repositório
			lastRepoRevision = svnConnector.getSVNRepository().getLatestRevision();

			System.out.println("Revisão inicial: " + checkPointRevision);
			System.out.println("  Revisão final: " + lastRepoRevision);

			// Lê as tags ainda não gravadas no banco de dados e a suas revisões de criação (primeiro commit)
			loadCriacaoTag();

			// Exporta criação das tags
			exportCriacaoTag();

			// Lê e preenche as tags de acordo com o número de OS
			loadOSsVersoes();

			// exporta a primeira revisão associada a cada OS e versão
			exportOSsFirstCommit();

			// atualiza a tabela de novidades dos releases
			if (! "false".equals(updAdNovidadesReleases)) {
				fillTableaAdNovidadesReleases();
			}


			// exporta informações de execução
			exportExecutionInfo();
		}

		/**
		 * MAX over an empty table yields NULL, which IFNULL replaces with the default. An
		 * aggregate query without GROUP BY returns one row, so the else branch runs only if the
		 * driver returns none.
		 */
		private Long loadCheckPointRevision() throws Exception {
		    ResultSet rsCheckPoint = null;
		    PreparedStatement psCheckPoint = null;

		    try {
		        psCheckPoint = mysqlConnection.prepareStatement("SELECT IFNULL( MAX(revisaosvnfim), ? ) FROM registroexport");
		        psCheckPoint.setLong(1, DEFAULT_REVISION_CHECKPOINT);
		        rsCheckPoint = psCheckPoint.executeQuery();
		        if (rsCheckPoint.next()) 
		        	return rsCheckPoint.getLong(1);
		        else 
		        {
		        	System.out.println("Não há registro de exportação (é a primeira execução?)");		        	
		        }
		    } finally {
		    	fecha(psCheckPoint, rsCheckPoint);
		    }
		    
		    return DEFAULT_REVISION_CHECKPOINT;
		}

		/**
		 * Writes the range just processed; its revisaosvnfim becomes the checkpoint of the next
		 * run.
		 */
		private void exportExecutionInfo() throws Exception {
			PreparedStatement ps = null;

			StringBuilder msg = new StringBuilder();

			msg.append("Salvando informações de exportação...");

			long dhEndExecution = System.currentTimeMillis();
			try {
				ps = mysqlConnection.prepareStatement("INSERT INTO registroexport(dtexport, revisaosvnini, revisaosvnfim) values(?,?,?) ");

				// DATA HORA
				ps.setDate(1, new Date(dhEndExecution));

				// REVISÃO INICIAL
				ps.setLong(2, (checkPointRevision < 0) ? 1 : checkPointRevision);

				// REVISÃO FINAL
				ps.setLong(3, lastRepoRevision);

				ps.executeUpdate();
			} finally {
				fecha(ps);
			}
		}

		@SuppressWarnings("unchecked")
		private void loadOSsVersoes() throws Exception {
			// Fetches log entries for the repository root between the checkpoint and the latest
			// revision, asking for changed paths so that getChangedPaths is filled.
			Collection<SVNLogEntry> logEntries = this.svnConnector.getSVNRepository().log(new String[] { "" }, 
					null, checkPointRevision, lastRepoRevision, true, true);

			Iterator<SVNLogEntry> entryIte = logEntries.iterator();

			Long numOs = null;

			while (entryIte.hasNext()) {
				SVNLogEntry logEntry = entryIte.next();
				// Commits by this one fixed author account are skipped entirely.
				if ("hudson".equals(logEntry.getAuthor())) {
					continue;
				}

				// A message without a valid OS number is printed and the commit is skipped.
				numOs = ExportadorOSsSVNTask.parseNumOs(logEntry.getMessage());

				if (numOs == null) {
					System.out.println("Não encontrado número de OS no comentário:");
					System.out.println("Autor: "+logEntry.getAuthor());
					System.out.println(logEntry.getMessage());
					continue;
				}

				long revisaoSVN = logEntry.getRevision();
				Map<String, Long> firstCommitVersao = null;
				// A new version map is stored in osVersoes only after at least one path matches a
				// tag, so an OS whose commits touched no tag path is never added.
				if (osVersoes.containsKey(numOs)) {
					firstCommitVersao = osVersoes.get(numOs);
				} else {
					firstCommitVersao = new TreeMap<String, Long>();
				}

				Set<String> changePaths = logEntry.getChangedPaths().keySet();
				for (String path: changePaths) {
					if (setFirstCommit(firstCommitVersao, path, revisaoSVN)) {
						osVersoes.put(numOs, firstCommitVersao);
					}
				}

			}
		}

		/**
		 * Extracts the three-part version after the tags folder of the fixed project directory and
		 * keeps the lowest revision for it. Returns true when the path matched. For example, a
		 * path under tags/4.2.7 at revision 30100 stores 30100 for 4.2.7 unless 30050 is already
		 * there.
		 */
		private boolean setFirstCommit (Map<String, Long> commitsVersoes, String path, long revisaoSVN) {
			Pattern pTag = Pattern.compile("sankhyaw/tags/(\\d+\\.\\d+\\.\\d+)");

    		Matcher m = pTag.matcher(path);
    		if (m.find()) {

				String versao = m.group(1);
				if (versao == null) return false;

				Long existRevision = commitsVersoes.get(versao);
				if (existRevision == null) {
					commitsVersoes.put(versao, revisaoSVN);
				} else {
					if (revisaoSVN < existRevision) {
						commitsVersoes.put(versao, revisaoSVN);
					}
				}

			} else {
				StringBuilder notFoundMsg = new StringBuilder();
				notFoundMsg.append("Path: \" ");
				notFoundMsg.append(path);
				notFoundMsg.append("\"\n revisão: ");
				notFoundMsg.append(revisaoSVN);
				notFoundMsg.append("\nNÃO pertence ao Meldaria-W e foi ignorada!\n");
				return false;
			}

			return true;
		}

		/**
		 * Upserts each OS and version pair. LEAST keeps the lower of the stored and new revisions,
		 * so a stored 30050 stays when this run found 30100.
		 */
		private void exportOSsFirstCommit () throws Exception {
			PreparedStatement psExists = null;
			PreparedStatement psInsert = null;
			PreparedStatement psUpdate = null;
			ResultSet rsExist = null;

			try {
				// These statements are prepared once and reused for every pair, with
				// clearParameters called before each execution.
				psExists = mysqlConnection.prepareStatement("SELECT 1 FROM primeirocommitos WHERE numos = ? AND versao = ? ");
				psUpdate = mysqlConnection.prepareStatement("UPDATE primeirocommitos SET revisaosvn = LEAST(revisaosvn, ?) WHERE numos = ? AND versao = ? ");
				psInsert = mysqlConnection.prepareStatement("INSERT INTO primeirocommitos(numos, versao, revisaosvn) values(?, ?, ?)");

				Map<String, Long> versao;
				boolean exists;
				for (Long numOs: osVersoes.keySet()) {
					versao = osVersoes.get(numOs);
					if (versao == null) continue;

					for (String versaoKey: versao.keySet()) {

						psExists.clearParameters();
						psExists.setLong(1, numOs);
						psExists.setString(2, versaoKey);
						rsExist = psExists.executeQuery();

						exists = false;
						if (rsExist.next()) {
							exists = true;
							psUpdate.clearParameters();
							psUpdate.setLong(1, versao.get(versaoKey));
							psUpdate.setLong(2, numOs);
							psUpdate.setString(3, versaoKey);
							psUpdate.executeUpdate();
						}

						if (!exists) {
							psInsert.clearParameters();
							psInsert.setLong(1, numOs);
							psInsert.setString(2, versaoKey);
							psInsert.setLong(3, versao.get(versaoKey));
							psInsert.executeUpdate();
						}

					}
				}

			} finally {
				fecha(psInsert, rsExist, psExists, psUpdate);
			}

		}

		/**
		 * Adds each OS to ad_novidadesreleases once, but only if at least one of its versions does
		 * not end in ".0". For example, {4.2.0} is skipped, while {4.2.0, 4.2.3} is inserted.
		 */
		private void fillTableaAdNovidadesReleases () throws Exception {

			PreparedStatement psExists = null;
			PreparedStatement psInsert = null;
			ResultSet rsExist = null;
			// A TreeSet so that the printed list is in ascending order, such as "101, 205.".
			Collection<Long> osRlzs = new TreeSet<Long>();
			boolean onlyBeta;
			try {
				psExists = mysqlConnection.prepareStatement("SELECT 1 FROM ad_novidadesreleases WHERE numos = ? ");
				psInsert = mysqlConnection.prepareStatement("INSERT INTO ad_novidadesreleases(numos) values(?)");

				Map<String, Long> versao;
				for (Long numOs: osVersoes.keySet()) {
					versao  = osVersoes.get(numOs);

					onlyBeta = true;
					for (String v: versao.keySet()) {
						if (!v.endsWith(".0")) {
							onlyBeta = false;
							break;
						}
					}

					if (onlyBeta) continue;

					psExists.clearParameters();
					psExists.setLong(1, numOs);
					rsExist = psExists.executeQuery();

					// Inserts only when no row exists, so re-running over the same revisions adds
					// nothing twice.
					if (!rsExist.next()) {
						psInsert.clearParameters();
						psInsert.setLong(1, numOs);
						psInsert.executeUpdate();
						osRlzs.add(numOs);
					}

				}

			} finally {
				fecha(psInsert, rsExist, psExists);
			}

			if (!osRlzs.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Lista de OS de Releases atualizadas: ");
				Iterator<Long> ite = osRlzs.iterator();
				while (ite.hasNext()) {
					msg.append(ite.next());
					if (ite.hasNext()) {
						msg.append(", ");
					} else {
						msg.append(".");
					}
				}
				System.out.println(msg.toString());
				
			}
		}


		/**
		 * Writes back every entry in criacaoTag, including the rows loadCriacaoTag just read from
		 * the table. Existing tags are updated and new ones inserted.
		 */
		private void exportCriacaoTag() throws Exception {
			PreparedStatement psExists = null;
			PreparedStatement psInsert = null;
			PreparedStatement psUpdate = null;
			ResultSet rsExist = null;

			try {
				psExists = mysqlConnection.prepareStatement("SELECT 1 FROM criacaotag WHERE tag = ?");
				psInsert = mysqlConnection.prepareStatement("INSERT INTO criacaotag(tag, revisaosvn) values(?, ?)");
				psUpdate = mysqlConnection.prepareStatement("UPDATE criacaotag SET tag = ?,  revisaosvn = ? WHERE tag = ?");

				boolean exists;
				for (String tag: criacaoTag.keySet()) {
					psExists.clearParameters();
					psExists.setString(1, tag);
					rsExist = psExists.executeQuery();

					exists = false;
					if (rsExist.next()) {
						exists = true;
						psUpdate.clearParameters();
						psUpdate.setString(1, tag);
						psUpdate.setLong(2, criacaoTag.get(tag));
						psUpdate.setString(3, tag);
						psUpdate.executeUpdate();
					}

					if (!exists) {
						psInsert.clearParameters();
						psInsert.setString(1, tag);
						psInsert.setLong(2, criacaoTag.get(tag));
						psInsert.executeUpdate();
					}
				}

			} finally {
				fecha(psInsert, rsExist, psExists, psUpdate);
			}

		}

		/**
		 * First loads the tags already stored so they are not looked up again. It then lists the
		 * tags directory at the latest revision and, for each unknown tag, scans that tag's log
		 * from the checkpoint on, keeping the lowest revision. A tag with no log entry in that
		 * range gets no entry.
		 */
		private void loadCriacaoTag () throws Exception {
			Statement st = null;
			ResultSet rs = null;
			try {
				st = mysqlConnection.createStatement();
				rs = st.executeQuery("SELECT tag, revisaosvn FROM criacaotag");
				while (rs.next()) {
					criacaoTag.put(rs.getString(1), rs.getLong(2));
				}
			} finally {
				fecha(st, rs);
			}


			// Lista somente as tags
			@SuppressWarnings("unchecked")
			Collection<SVNDirEntry> entries = this.svnConnector.getSVNRepository().getDir("tags", lastRepoRevision, null, SVNDirEntry.DIRENT_CREATED_REVISION, (Collection) null);

			Iterator<SVNDirEntry> iteTag = entries.iterator();
			String currentTagPath;
			while (iteTag.hasNext()) {
				final SVNDirEntry dirEntry = iteTag.next();
				currentTagPath = "tags/" + dirEntry.getName();
				try {
					if (!criacaoTag.containsKey(dirEntry.getName())) {
						// Passes false for changed paths, since the handler needs only each
						// entry's revision.
						this.svnConnector.getSVNRepository().log(new String[] { currentTagPath },
								checkPointRevision,
								lastRepoRevision,
								false,
								true,
								new ISVNLogEntryHandler()	{							
							/* (non-Javadoc)
							 * @see org.tmatesoft.svn.core.ISVNLogEntryHandler#handleLogEntry(org.tmatesoft.svn.core.SVNLogEntry)
							 */
							public void handleLogEntry(SVNLogEntry logEntry)
									throws SVNException {
								Long currentRevision = criacaoTag.get(dirEntry.getName());

								// Keeps the minimum, whatever order the entries arrive in.
								if (currentRevision == null || logEntry.getRevision() < currentRevision) {
									criacaoTag.put(dirEntry.getName(), logEntry.getRevision());
								}
							}
						});
					}
				} catch (Exception e) {
					// An error on one tag is printed and the loop moves on, so one bad tag does
					// not stop the export.
					e.printStackTrace();
					continue;
				}
			}
		}
	}

	/**
	 * Finds the first "OS:" in any letter case, followed by optional spaces and 3 to 10 digits.
	 * "fix os: 12345" gives 12345, and "OS: 12" gives null. With 11 digits, the first 10 are
	 * taken.
	 */
	private static Long parseNumOs (String commitMsg) {
		if (commitMsg == null) {
			return null;
		}
		Pattern p = Pattern.compile("OS:\\s*(\\d{3,10})\\s*", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(commitMsg);
		if ( m.find() ) {
			try {
				return Long.parseLong(m.group(1));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Fecha elementos que trabalham com conexão com banco de dados.
	 * 
	 * @param objetosFechaveis
	 */
	public static void fecha (Object ... objetosFechaveis) {
		// Calls a public no-argument close by reflection on each non-null object. An object
		// without one is skipped, and every exception is swallowed so that the remaining objects
		// still get closed.
		for (Object obj: objetosFechaveis) {
			try {
				if (obj != null) {
					try {
						Method closeMethod = obj.getClass().getMethod("close");
						closeMethod.invoke(obj);
					} catch (NoSuchMethodException noMethodExcep) {
					}
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * @return the svnUrl
	 */
	public String getSvnUrl() {
		return svnUrl;
	}

	/**
	 * @param svnUrl the svnUrl to set
	 */
	public void setSvnUrl(String svnUrl) {
		this.svnUrl = svnUrl;
	}

	/**
	 * @return the svnUser
	 */
	public String getSvnUser() {
		return svnUser;
	}

	/**
	 * @param svnUser the svnUser to set
	 */
	public void setSvnUser(String svnUser) {
		this.svnUser = svnUser;
	}

	/**
	 * @return the svnPass
	 */
	public String getSvnPass() {
		return svnPass;
	}

	/**
	 * @param svnPass the svnPass to set
	 */
	public void setSvnPass(String svnPass) {
		this.svnPass = svnPass;
	}

	/**
	 * @return the jdbcDriver
	 */
	public String getJdbcDriver() {
		return jdbcDriver;
	}

	/**
	 * @param jdbcDriver the jdbcDriver to set
	 */
	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	/**
	 * @return the jdbcString
	 */
	public String getJdbcString() {
		return jdbcString;
	}

	/**
	 * @param jdbcString the jdbcString to set
	 */
	public void setJdbcString(String jdbcString) {
		this.jdbcString = jdbcString;
	}

	/**
	 * @return the dbUser
	 */
	public String getDbUser() {
		return dbUser;
	}

	/**
	 * @param dbUser the dbUser to set
	 */
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	/**
	 * @return the dbPass
	 */
	public String getDbPass() {
		return dbPass;
	}

	/**
	 * @param dbPass the dbPass to set
	 */
	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

	/**
	 * @return the updAdNovidadesReleases
	 */
	public String getUpdAdNovidadesReleases() {
		return updAdNovidadesReleases;
	}

	/**
	 * @param updAdNovidadesReleases the updAdNovidadesReleases to set
	 */
	public void setUpdAdNovidadesReleases(String updAdNovidadesReleases) {
		this.updAdNovidadesReleases = updAdNovidadesReleases;
	}

}
