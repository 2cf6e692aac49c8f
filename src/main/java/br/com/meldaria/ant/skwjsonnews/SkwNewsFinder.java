/*
 * Builds release-news listings from an Oracle database over one JDBC connection. getItens reads
 * documented changes and getItensBacklog reads backlog entries; each builds its SQL with montaSql
 * or montaBackLogSql and groups the rows into an ordered map keyed by module name. Both then call
 * getExecutantesOS for each row to attach the users credited on that row's service order.
 * getExecutantesOS compares each user's logged minutes with the total for their role, keeps users
 * at or above PORCENTAGEM, and falls back to the project coordinator when no project-manager time
 * exists. The version argument is reduced to its first "digits.digits" run before any query runs.
 */
package br.com.meldaria.ant.skwjsonnews;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkwNewsFinder {
	public final static int BRIEF_SIZE = 500;

	/**
	 * toString returns the short code written into the backlog SQL's CLASSIFICACAO filter.
	 * NaoPublicar ("NPU") yields no rows there, because montaBackLogSql always excludes 'NPU'.
	 */
	public enum Classificacao {
		NovosProdutos("NPR"), Novidade("NOV"), Implementacao("IMP"), NaoPublicar("NPU");

		private String valor;

		Classificacao(String valor) {
			this.valor = valor;
		}

		public String toString() {
			return valor;
		}
	}

	/**
	 * Jiva adds a flag filter to both queries; Meldaria adds none.
	 */
	public enum Empresa {
		Meldaria,
		Jiva;
	}

	/**
	 * toString returns the one-letter code, which is compared with the first character of
	 * VRS.VERSAO or with SBL.LINHA; for example, Java gives 'J'.
	 */
	public enum Linha {
		Java("J"), Delphi("D");

		private String valor;

		Linha(String valor) {
			this.valor = valor;
		}

		public String toString() {
			return valor;
		}
	}

	/**
	 * toString returns the code matched against DOC.NIVEL. getItens skips the executor lookup when
	 * Correcao is the first level passed.
	 */
	public enum Nivel {
		NovosProdutos("P"), Novidade("N"), Implementacao("I"), Correcao("E");

		private String valor;

		Nivel(String valor) {
			this.valor = valor;
		}

		public String toString() {
			return valor;
		}
	}

	/**
	 * Only Modulo sorts rows by product name first, which is what keeps each module's rows
	 * together during grouping.
	 */
	public enum OrderBy {
		Modulo, Data;
	}

	/**
	 * Shared by every query in this class; the class never closes it, so the caller owns it.
	 */
	private Connection connection;

	public SkwNewsFinder(Connection connection) {
		this.connection = connection;
	}

	public Map<String, Collection<ItemModificacao>> getItens(String version, OrderBy orderBy, Linha linha, Empresa empresa, Nivel... niveis)
			throws Exception {
		// Throws IllegalArgumentException unless the text holds a "digits.digits" run, so a null
		// or empty version never reaches montaSql.
		version = getSkwVersionDocFormat(version);
		Map<String, Collection<ItemModificacao>> modificaoesPorModulo = new LinkedHashMap<String, Collection<ItemModificacao>>();
		PreparedStatement ps = connection.prepareStatement(montaSql(version, orderBy, linha, empresa, niveis));

		ResultSet rs = ps.executeQuery();

		// Grouping relies on rows for one module arriving together. With OrderBy.Data a module can
		// reappear later; put then replaces its earlier list with a new one, keeping the key's
		// first position.
		String currentModulo = null;
		Collection<ItemModificacao> itens = null;
		String displayableModuleName = null;
		while (rs.next()) {
			if (!rs.getString(1).equals(currentModulo)) {
				currentModulo = rs.getString(1);
				itens = new LinkedList<ItemModificacao>();
				// Strips "/W" and everything after it; for example, "Vendas/W" becomes "Vendas". A
				// name without "/W" makes indexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				displayableModuleName = currentModulo.substring(0, currentModulo.indexOf("/W"));
				modificaoesPorModulo.put(displayableModuleName, itens);
			}

			Map<BigDecimal, String> executantes = null;
			if (niveis.length == 0 || niveis[0] != Nivel.Correcao) {
				// Runs one or two more queries per row, so the cost grows with the number of
				// service orders.
				executantes = getExecutantesOS(rs.getBigDecimal(4));
			}

			// Column indexes follow montaSql's SELECT order: product, statement, summary or
			// description, NUMOS, formatted date.
			itens.add(new ItemModificacao(rs.getString(2), rs.getString(3), rs.getBigDecimal(4), rs.getString(5), executantes));
		}
		ps.close();

		return modificaoesPorModulo;
	}
	
	public Map<String, Collection<ItemModificacao>> getItensBacklog(String version, OrderBy orderBy, Linha linha, Empresa empresa, Classificacao... classificacoes) throws Exception {
		version = getSkwVersionDocFormat(version);
		Map<String, Collection<ItemModificacao>> modificaoesPorModulo = new LinkedHashMap<String, Collection<ItemModificacao>>();
		PreparedStatement ps = connection.prepareStatement(montaBackLogSql(version, orderBy, linha, empresa, classificacoes));

		ResultSet rs = ps.executeQuery();

		String currentModulo = null;
		Collection<ItemModificacao> itens = null;
		String displayableModuleName = null;
		while (rs.next()) {
			// Uses the same consecutive-row grouping as getItens, so it depends on OrderBy.Modulo
			// in the same way.
			if (!rs.getString(1).equals(currentModulo)) {
				currentModulo = rs.getString(1);
				itens = new LinkedList<ItemModificacao>();
				displayableModuleName = currentModulo.substring(0, currentModulo.indexOf("/W"));
				modificaoesPorModulo.put(displayableModuleName, itens);
			}

			// Unlike getItens, executors are always looked up here.
			Map<BigDecimal, String> executantes = getExecutantesOS(rs.getBigDecimal(4));

			// Column 6 is SBL.DETALHES, passed through the six-argument constructor.
			itens.add(new ItemModificacao(rs.getString(2), rs.getString(3), rs.getBigDecimal(4), rs.getString(5), rs.getString(6), executantes));
		}
		ps.close();

		return modificaoesPorModulo;
	}

	/**
	 * Drops carriage returns and puts an HTML break before each newline; for example, "a\r\nb"
	 * becomes "a<br/>\nb". Null gives an empty string.
	 */
	public static String prepareText(String texto) {
		if (texto == null) {
			return "";
		}
		texto = texto.replaceAll("\r", "");
		texto = texto.replaceAll("\n", "<br/>\n");
		return texto;
	}

	/**
	 * Compared with a quotient rounded to two decimals, so a share that rounds to 0.20 is kept.
	 */
	public final static BigDecimal PORCENTAGEM = new BigDecimal("0.20");

	// Keeps executors whose share of their role's minutes reaches PORCENTAGEM;
	// falls back to the project coordinator when no project manager logged time.
	private Map<BigDecimal, String> getExecutantesOS(BigDecimal numOS) throws SQLException {
		List<Executante> todosExecutantes = new ArrayList<Executante>();
		Map<Executante, Integer> minutosPorExecutante = new HashMap<Executante, Integer>();

		int totalMinutosDev = 0;
		int totalMinutosTeste = 0;
		int totalMinutosSoftware = 0;
		int totalMinutosDocumentacao = 0;
		int totalMinutosArquiteto = 0;
		int totalMinutosGerente = 0;

		PreparedStatement ps = connection.prepareStatement(sqlExecutantes(numOS));
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String tipo = null;
			// Maps CODSERV codes to role names. sqlExecutantes selects only these eight codes, so
			// every row gets a role.
			if (rs.getInt(2) == 50324 || rs.getInt(2) == 50503) {
				tipo = "SOFTWARE";
			} else if (rs.getInt(2) == 50604 || rs.getInt(2) == 50319) {
				tipo = "DESENVOLVIMENTO";
			} else if (rs.getInt(2) == 50611) {
				tipo = "GERENTE DE PROJETO";
			} else if (rs.getInt(2) == 51045) {
				tipo = "ARQUITETO DE SOFTWARE";
			} else if (rs.getInt(2) == 50610) {
				tipo = "DOCUMENTAÇÃO";
			} else if (rs.getInt(2) == 50605) {
				tipo = "TESTE";
			}
			Executante executante = new Executante(rs.getBigDecimal(1), tipo);
			todosExecutantes.add(executante);
			// Keeps each row's minutes so the second pass can divide them by the role total once
			// all rows are summed.
			minutosPorExecutante.put(executante, rs.getInt(3));			

			if ("DESENVOLVIMENTO".equals(tipo)) {
				totalMinutosDev += rs.getInt(3);
			} else if ("TESTE".equals(tipo)) {
				totalMinutosTeste += rs.getInt(3);
			} else if ("SOFTWARE".equals(tipo)) {
				totalMinutosSoftware += rs.getInt(3);
			} else if ("DOCUMENTAÇÃO".equals(tipo)) {
				totalMinutosDocumentacao += rs.getInt(3);
			} else if ("ARQUITETO DE SOFTWARE".equals(tipo)) {
				totalMinutosArquiteto += rs.getInt(3);
			} else if ("GERENTE DE PROJETO".equals(tipo)) {
				totalMinutosGerente += rs.getInt(3);
			}
		}
		ps.close();

		int totalMinutos;
		BigDecimal minutosUsu;
		BigDecimal minutosTotal;
		BigDecimal percent;

		Map<BigDecimal, String> executantes = new HashMap<BigDecimal, String>();
		boolean possuiGerenteDeProjetos = false;

		// Must run after the loop above, because every role total has to be complete before any
		// share is computed.
		for (Executante exec : todosExecutantes) {
			// The default of 1 applies only if a role is unmatched, and then any positive minutes
			// pass the threshold.
			totalMinutos = 1;
			if ("DESENVOLVIMENTO".equals(exec.getTipo())) {
				totalMinutos = totalMinutosDev;
			} else if ("TESTE".equals(exec.getTipo())) {
				totalMinutos = totalMinutosTeste;
			} else if ("SOFTWARE".equals(exec.getTipo())) {
				totalMinutos = totalMinutosSoftware;
			} else if ("DOCUMENTAÇÃO".equals(exec.getTipo())) {
				totalMinutos = totalMinutosDocumentacao;
			} else if ("ARQUITETO DE SOFTWARE".equals(exec.getTipo())) {
				totalMinutos = totalMinutosArquiteto;
			} else if ("GERENTE DE PROJETO".equals(exec.getTipo())) {
				totalMinutos = totalMinutosGerente;
				possuiGerenteDeProjetos = true;
			}

			minutosUsu = new BigDecimal(minutosPorExecutante.get(exec));
			minutosTotal = new BigDecimal(totalMinutos);
			// Example: 30 of 150 role minutes gives 0.20 and is kept; 29 of 150 gives 0.193, which
			// rounds to 0.19 and is dropped. Totals are never zero, because sqlExecutantes keeps
			// only rows with MINUTOS > 0.
			percent = minutosUsu.divide(minutosTotal, 2, RoundingMode.HALF_UP);

			if (percent.compareTo(PORCENTAGEM) >= 0) {
				// Keyed by user code, so a user credited in two roles keeps only the role of the
				// later row.
				executantes.put(exec.getCodUsu(), exec.getTipo());
			}
		}

		// Set only when a project-manager row exists, even if that manager fell below the
		// threshold; only then is the coordinator lookup skipped.
		if (!possuiGerenteDeProjetos) {
			PreparedStatement psGerente = connection.prepareStatement(sqlGerente(numOS));
			ResultSet rsGerente = psGerente.executeQuery();
			while (rsGerente.next()) {
				executantes.put(rsGerente.getBigDecimal(1), "GERENTE DE PROJETO");
			}
			psGerente.close();
		}

		return executantes;
	}

	/**
	 * Returns each coordinator of the project linked to the service order. The constant columns
	 * mirror sqlExecutantes' layout, but only column 1 is read.
	 */
	private String sqlGerente(BigDecimal numOS) {
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT");
		sql.append("\n     CODCOORD,");
		sql.append("\n     50611,");
		sql.append("\n     0,");
		sql.append("\n     OSE.NUMOS");
		sql.append("\n FROM ");
		sql.append("\n     TCSFAP FAP");
		sql.append("\n     LEFT JOIN TCSOSE OSE ON OSE.NUFAP = FAP.NUFAP");
		sql.append("\n WHERE");
		sql.append("\n     OSE.NUMOS = " + numOS);
		sql.append("\n GROUP BY");
		sql.append("\n     CODCOORD,");
		sql.append("\n     NUMOS");
		return sql.toString();
	}

	/**
	 * The inner query collapses duplicate item rows and filters by service code. The outer query
	 * drops zero-time rows and sums minutes per user, order and service. Columns 1 to 3 are the
	 * user, service code and minutes read by getExecutantesOS.
	 */
	private static String sqlExecutantes(BigDecimal numOS) {
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT");
		sql.append("\n     CODUSU,");
		sql.append("\n     CODSERV,");
		sql.append("\n     SUM(MINUTOS),");
		sql.append("\n     NUMOS");
		sql.append("\n FROM ");
		sql.append("\n     (SELECT ");
		sql.append("\n         ITE.NUMITEM,");
		sql.append("\n         ITE.CODUSU, ");
		sql.append("\n         TEMPGASTO AS MINUTOS,");
		sql.append("\n         NUMOS,");
		sql.append("\n         CODSERV");
		sql.append("\n     FROM ");
		sql.append("\n         TCSITE ITE");
		sql.append("\n     WHERE");
		sql.append("\n         CODSERV IN (50324,50503,50611,51045,50604,50605,50610,50319)");
		sql.append("\n         AND ITE.NUMOS = " + numOS);
		sql.append("\n     GROUP BY ITE.NUMITEM, ITE.CODUSU, NUMOS, CODSERV,ITE.TEMPGASTO ORDER BY NUMOS DESC)");
		sql.append("\n WHERE");
		sql.append("\n    MINUTOS > 0");
		sql.append("\n GROUP BY");
		sql.append("\n     CODUSU,");
		sql.append("\n     NUMOS,");
		sql.append("\n     CODSERV");
		return sql.toString();
	}

	/**
	 * The SELECT column order is what getItens reads by index; product name must come first for
	 * grouping.
	 */
	private static String montaSql(String version, OrderBy orderBy, Linha linha, Empresa empresa, Nivel... niveis) {
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n   PROD.DESCRPROD,");
		sql.append("\n   DOC.ENUNCIADO,");
		sql.append("\n   NVL(DOC.RESUMO,DOC.DESCRICAO) AS DESCRICAO,");
		sql.append("\n   DOC.NUMOS,");
		sql.append("\n   TO_CHAR(DOC.DTALTER, 'DD/MM/YYYY') ");
		sql.append("\n FROM AD_TSIVRS VRS ");
		sql.append("\n   INNER JOIN AD_TSIDOC DOC ");
		sql.append("\n      ON (VRS.NUMOS = DOC.NUMOS AND VRS.CODIGO = DOC.CODIGO)");
		sql.append("\n   INNER JOIN TGFPRO PROD ");
		sql.append("\n      ON (DOC.CODPROD = PROD.CODPROD)");
		sql.append("\n WHERE ");
		// Always excludes documents flagged 'S' as specific and keeps only products in groups 1003
		// and 1006.
		sql.append("\n   (DOC.ESPECIFICO = 'N' OR DOC.ESPECIFICO IS NULL) ");
		
		if (empresa == Empresa.Jiva) {
			sql.append("\n\t AND DOC.JIVA = 'S' \n");
		}
		sql.append("\n\t AND PROD.CODGRUPOPROD IN (1003, 1006) \n");

		if (version != null || linha != null || (niveis != null && niveis.length > 0)) {
			if (version != null && !version.equals("")) {
				// Compares VERSAO from its third character on; for example, a stored "J 3.14"
				// matches version "3.14" with line 'J'.
				sql.append("   AND SUBSTR (VRS.VERSAO, 3) = '");
				sql.append(version);
				sql.append("'");
			}

			if (linha != null && !"".equals(linha.valor)) {
				sql.append("   AND SUBSTR (VRS.VERSAO, 1, 1) = '");
				sql.append(linha);
				sql.append("'");
			}

			// Builds a quoted list such as IN( 'N',  'I' ) from each Nivel's code; with no levels
			// passed, no level filter is added.
			if (niveis.length > 0) {
				sql.append("   AND DOC.NIVEL IN(");
				for (int i = 0; i < niveis.length; i++) {
					sql.append(" '" + niveis[i] + "'");
					if (niveis.length - 1 > i) {
						sql.append(", ");
					}
				}
				sql.append(" ) ");
			} 
		}

		if (orderBy == OrderBy.Modulo) {
			sql.append("\n ORDER BY PROD.DESCRPROD, DOC.NIVEL DESC, DOC.DTALTER DESC, VRS.NUMOS, VRS.CODIGO ");
		} else {
			sql.append("\n ORDER BY DOC.DTALTER DESC, DOC.CODPROD, VRS.NUMOS, VRS.CODIGO ");
		}

		return sql.toString();
	}

	/**
	 * Mirrors montaSql for backlog entries. The title prefers TITULOPUB, and the product comes
	 * from the entry itself or else from item 1 of its service order.
	 */
	private static String montaBackLogSql(String version, OrderBy orderBy, Linha linha, Empresa empresa, Classificacao... classificacoes) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("\n   PROD.DESCRPROD,");
		sql.append("\n   CASE");
		sql.append("\n      WHEN SBL.TITULOPUB IS NOT NULL");
		sql.append("\n      THEN SBL.TITULOPUB");
		sql.append("\n      ELSE SBL.TITULO ");
		sql.append("\n   END AS TITULO,");
		sql.append("\n   SBL.RESUMO AS DESCRICAO,");
		sql.append("\n   SBL.NUMOS,");
		sql.append("\n   TO_CHAR(SBL.DHALTER, 'DD/MM/YYYY'), ");
		sql.append("\n   SBL.DETALHES");
		sql.append("\n FROM AD_TCSSBL SBL");
		sql.append("\n   INNER JOIN TCSITE ITE");
		sql.append("\n      ON (SBL.NUMOS = ITE.NUMOS AND ITE.NUMITEM = 1)");
		sql.append("\n   LEFT JOIN TGFPRO PROD ");
		sql.append("\n      ON PROD.CODPROD = (CASE WHEN SBL.CODPROD IS NOT NULL THEN SBL.CODPROD ELSE ITE.CODPROD END)");
		sql.append("\n WHERE ");
		// Always drops entries classified 'NPU', while unclassified entries pass.
		sql.append("\n   (SBL.CLASSIFICACAO IS NULL OR SBL.CLASSIFICACAO <> 'NPU') ");

		if (empresa == Empresa.Jiva) {
			sql.append("\n\t AND SBL.JIVAW = 'S' \n");
		}
		sql.append("\n\t AND PROD.CODGRUPOPROD IN (1003, 1006) \n");

		if (version != null || linha != null || (classificacoes != null && classificacoes.length > 0)) {
			if (version != null && !version.equals("")) {
				// Here the cycle column is matched against the whole version string, not a
				// substring.
				sql.append("   AND SBL.CICLO = '");
				sql.append(version);
				sql.append("'");
			}

			if (linha != null && !"".equals(linha.valor)) {
				sql.append("   AND SBL.LINHA = '");
				sql.append(linha);
				sql.append("'");
			}

			if (classificacoes.length > 0) {
				sql.append("   AND SBL.CLASSIFICACAO IN(");
				for (int i = 0; i < classificacoes.length; i++) {
					sql.append(" '");
					sql.append(classificacoes[i]);
					sql.append("'");
					if (classificacoes.length - 1 > i) {
						sql.append(", ");
					}
				}
				sql.append(" ) ");
			}
		}

		if (orderBy == OrderBy.Modulo) {
			// Product name first keeps each module's rows together for getItensBacklog's grouping.
			sql.append("\n ORDER BY PROD.DESCRPROD, SBL.CLASSIFICACAO DESC, SBL.DHALTER DESC, SBL.NUMOS, SBL.CICLO ");
		} else {
			sql.append("\n ORDER BY SBL.DHALTER DESC, PROD.CODPROD, SBL.NUMOS, SBL.CICLO ");
		}

		return sql.toString();
	}

	/**
	 * Runs the backlog query for cycle 3.14, Java line, with Implementacao and Novidade entries.
	 * It writes the grouped result as JSON to a local file and closes the connection in finally
	 * even on failure.
	 */
	public static void main(String[] args) {
		Connection connection = null;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connection = DriverManager.getConnection("jdbc:oracle:thin:@192.168.0.243:1521/ORCL", "mgeweb", "<PASSWORD>");

			SkwNewsFinder newsFinder = new SkwNewsFinder(connection);
			Map<String, Collection<ItemModificacao>> novidades = newsFinder.getItensBacklog("3.14", OrderBy.Modulo, Linha.Java, Empresa.Meldaria, Classificacao.Implementacao, Classificacao.Novidade);

			FileOutputStream fos = new FileOutputStream("d:/temp/novidades-json.txt");
			fos.write((new Gson()).toJson(novidades).getBytes());
			fos.flush();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			EnvironmentUtil.close(connection);
		}
	}

	private static String getSkwVersionDocFormat(String skwVersion) {
		// find takes the first match anywhere in the text; for example, "MeldariaW 3.14.2b" gives
		// "3.14", while "3" alone throws.
		Matcher m = Pattern.compile("(\\d+\\.\\d+)").matcher(skwVersion);
		if (m.find()) {
			return m.group(1);
		}

		throw new IllegalArgumentException("Formato de versão MeldariaW inválido: " + skwVersion);
	}
}
