/*
 * Runs the targets of oracle-tasks.xml against H2 databases opened through OracleSupport, one SID
 * per scenario so rows never leak between cases. Each test seeds tables with INSERTs, runs a
 * target with the temporary folder as "dir", and checks the written files (properties, SQL, XML,
 * JSON, HTML) or the BuildException raised. The helpers scripts and exportScripts fill
 * SCRIPT.AL_SCRIPT, while jsonNews and zip prepare the news and update scenarios.
 */
package br.com.meldaria.ant;

import static br.com.meldaria.ant.AntSupport.read;
import static br.com.meldaria.ant.AntSupport.write;
import static br.com.meldaria.ant.OracleSupport.database;
import static br.com.meldaria.ant.OracleSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class OracleTasksTest {

	@TempDir
	File dir;

	private Project run(String target, String sid, String... properties) throws Exception {
		return OracleSupport.run("oracle-tasks.xml", target, sid, dir, properties);
	}

	/**
	 * Each row is {NUMSCRIPT, CODOCOR, CODOCORWGE, EMTESTE, text}. The text is stored as UTF-8
	 * bytes in TEXTO_ORA, and NOMESCRIPT is built from the number, so script 1 is named SCRIPT_1.
	 */
	private Connection scripts(String sid, Object[]... rows) throws Exception {
		Connection conn = database(sid);
		for (Object[] row : rows) {
			sql(conn, "INSERT INTO SCRIPT.AL_SCRIPT (NUMSCRIPT, CODOCOR, CODOCORWGE, EMTESTE, TEXTO_ORA, DTALTER, NOMESCRIPT,"
					+ " OBJETIVO) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 'SCRIPT_' || ?, 'Objetivo')", row[0], row[1], row[2],
					row[3], ((String) row[4]).getBytes("UTF-8"), row[0]);
		}
		return conn;
	}

	@Test
	public void dbScriptPropertiesSkipsReleasesEndingIn00() throws Exception {
		String text = "SELECT 1 FROM DUAL\n/\n";
		// Script 4 is flagged EMTESTE 'S'. The expected latest release is therefore 3100600, not
		// 3100700. The previous release is one below the earliest release: 3090150 - 1 = 3090149.
		scripts("PROPS", new Object[] { 1, 3090150, 0, "N", text }, new Object[] { 2, 3100000, 0, "N", text },
				new Object[] { 3, 3100600, 0, "N", text }, new Object[] { 4, 3100700, 0, "S", text });
		run("script-properties", "PROPS");
		Properties props = new Properties();
		props.load(new FileInputStream(new File(dir, "pkg.properties")));
		assertEquals("3090149", props.getProperty("pkg.dbscripts.release.anterior"));
		assertEquals("3100600", props.getProperty("pkg.dbscripts.release.ultima"));

		// A new SID keeps the first rows out of this run. Loading into the same Properties
		// overwrites both keys, and with required=4080100 the previous release is expected to
		// equal that value.
		scripts("PROPS1", new Object[] { 1, 4080000, 0, "N", text }, new Object[] { 2, 4080150, 0, "N", text });
		run("script-properties", "PROPS1", "required", "4080100");
		props.load(new FileInputStream(new File(dir, "pkg.properties")));
		assertEquals("4080100", props.getProperty("pkg.dbscripts.release.anterior"));
		assertEquals("4080150", props.getProperty("pkg.dbscripts.release.ultima"));
	}

	private Connection exportScripts(String sid) throws Exception {
		// Rows are inserted out of order so the checks prove the export sorts them. Script 5 is
		// flagged as a test script, script 4 has an occurrence below the 4080000 base, and script
		// 3 carries a higher WGE version.
		return scripts(sid, new Object[] { 2, 4080200, 3100000, "N", "CREATE TABLE B (X INT)\n/\n" },
				new Object[] { 1, 4080100, 3090000, "N", "CREATE TABLE A (X INT)\n/\n" },
				new Object[] { 3, 4080300, 3110000, "N", "CREATE TABLE C (X INT)\n/\n" },
				new Object[] { 4, 4070500, 3090000, "N", "CREATE TABLE D (X INT)\n/\n" },
				new Object[] { 5, 4080400, 3090000, "S", "CREATE TABLE E (X INT)\n/\n" });
	}

	private String exported() throws Exception {
		// The file name uses WGE version 3100000, the ORCL connection and today's date as
		// ddMMyyyy.
		return read(new File(dir, "SCRIPT_WGE_3100000_ORCL_" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".SQL"));
	}

	@Test
	public void exportDBScriptWritesTheVersionScriptsInOrder() throws Exception {
		Connection conn = exportScripts("EXPORT");
		write(new File(dir, "SCRIPT_WGE_3090000_ORCL_01012020.SQL"), "antigo");
		// In non-unified mode with base 4080000, only scripts 1 and 2 (tables A and B) are
		// expected, in that order. The older export file already in the folder is expected to be
		// deleted.
		run("export-scripts", "EXPORT", "mgeBase", "4080000", "unified", "false", "trunk", "false");
		String export = exported();
		// Each script gets a header comment (required release, connection, number, name, status,
		// occurrence and WGE version) followed by its text and the "/" terminator.
		assertTrue(export.matches("(?s)/\\*\nRequer    : \\d+\nConexao   : ORCL\n.*Num.Script: 1-0-0\n.*Nome      : SCRIPT_1\n"
				+ ".*Status    : SCRIPT LIBERADO\n.*Ocorrencia: 4080100\n.*WGE       : 3090000\n\\*/\n\nCREATE TABLE A \\(X INT\\)\n/\n"
				+ ".*Num.Script: 2-0-0.*CREATE TABLE B.*"), export);
		assertFalse(export.contains("TABLE C") || export.contains("TABLE D") || export.contains("TABLE E"));
		assertFalse(new File(dir, "SCRIPT_WGE_3090000_ORCL_01012020.SQL").exists());
		// The UPDATE has no WHERE, so every row gets a SQL Server text. With sgdb=SQL, the file
		// name and the Conexao header switch to SQLSERVER and the TEXTO_SQL text is used.
		sql(conn, "UPDATE SCRIPT.AL_SCRIPT SET TEXTO_SQL = ?", "CREATE TABLE S (X INT)\nGO\n".getBytes("UTF-8"));
		run("export-scripts", "EXPORT", "mgeBase", "4080000", "unified", "false", "trunk", "false", "sgdb", "SQL");
		String sqlServer = read(new File(dir, "SCRIPT_WGE_3100000_SQLSERVER_" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".SQL"));
		assertTrue(sqlServer.contains("Conexao   : SQLSERVER") && sqlServer.contains("CREATE TABLE S"), sqlServer);
	}

	@Test
	public void exportDBScriptUnifiedTakesTheVersionRangeOrTheTrunk() throws Exception {
		exportScripts("UNIFIED");
		run("export-scripts", "UNIFIED", "mgeBase", "4080000", "unified", "true", "trunk", "false");
		String export = exported();
		// Unified mode takes A, B and C, with occurrences 4080100, 4080200 and 4080300, and leaves
		// out the WGE header line.
		assertTrue(export.matches("(?s).*TABLE A.*TABLE B.*TABLE C.*"), export);
		assertFalse(export.contains("TABLE D") || export.contains("WGE       :"));
		run("export-scripts", "UNIFIED", "mgeBase", "4080000", "unified", "true", "trunk", "true");
		// With trunk=true, D (occurrence 4070500) also appears, first, because the scripts come in
		// ascending occurrence order.
		assertTrue(exported().matches("(?s).*TABLE D.*TABLE A.*TABLE B.*TABLE C.*"));
	}

	@Test
	public void exportDBScriptFailsOnAScriptWithoutTerminatorOrMissingFilters() throws Exception {
		Connection conn = exportScripts("BROKEN");
		// A blank mgeBase must fail, and so must a target that gives no version filter.
		assertThrows(BuildException.class, () -> run("export-scripts", "BROKEN", "mgeBase", " ", "unified", "false", "trunk", "false"));
		assertThrows(BuildException.class, () -> run("export-scripts-no-version", "BROKEN"));
		// An empty folder shows that the failed runs wrote no partial export.
		assertEquals(0, dir.list().length);
		// Script 2's text loses its "/" terminator, which must make the whole export fail without
		// writing a file.
		sql(conn, "UPDATE SCRIPT.AL_SCRIPT SET TEXTO_ORA = ? WHERE NUMSCRIPT = 2", "DROP TABLE B".getBytes("UTF-8"));
		assertThrows(BuildException.class, () -> run("export-scripts", "BROKEN", "mgeBase", "4080000", "unified", "false", "trunk", "false"));
		assertEquals(0, dir.list().length);
	}

	private Element root(File file) throws Exception {
		return new SAXBuilder().build(file).getRootElement();
	}

	@Test
	public void exportDDKeepsACurrentExportAndExportsAgainAfterAChange() throws Exception {
		Connection conn = database("DD");
		// The data-dictionary change is dated one hour in the past.
		sql(conn, "INSERT INTO TAB_ALTER_DD VALUES (?)", new Timestamp(System.currentTimeMillis() - 3600000));
		run("export-dd", "DD", "skwFullVersion", "3.10.0b1");
		File[] exports = dir.listFiles();
		assertEquals(1, exports.length);
		// The export is named mgeDD_dd-MM-yyyy_HH-mm.xml. Its root carries the connecting user and
		// the given version, and it lists more than five tabela elements.
		assertTrue(exports[0].getName().matches("mgeDD_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}.xml"));
		Element root = root(exports[0]);
		assertEquals(OracleSupport.USER, root.getAttributeValue("usuario"));
		assertEquals("3.10.0b1", root.getAttributeValue("skwFullVersion"));
		assertTrue(root.getChildren("tabela").size() > 5);

		File kept = new File(dir, "mgeDD_01-01-2020_00-00.xml");
		// The export is renamed to a fixed name with an older timestamp. The next run is expected
		// to rewrite that file in place, changing skwFullVersion to 3.10.0b2, rather than add a
		// second file.
		assertTrue(exports[0].renameTo(kept));
		run("export-dd", "DD", "skwFullVersion", "3.10.0b2");
		assertEquals(1, dir.list().length);
		assertEquals("3.10.0b2", root(kept).getAttributeValue("skwFullVersion"));

		// A change dated one hour ahead makes the next run write a new file and leave the kept one
		// untouched.
		sql(conn, "INSERT INTO TAB_ALTER_DD VALUES (?)", new Timestamp(System.currentTimeMillis() + 3600000));
		run("export-dd", "DD", "skwFullVersion", "3.10.0b3");
		assertEquals(2, dir.list().length);
		assertEquals("3.10.0b2", root(kept).getAttributeValue("skwFullVersion"));
	}

	@Test
	public void exportJsonI18nWritesEveryListedTable() throws Exception {
		Connection conn = database("JSONI18N");
		sql(conn, "CREATE TABLE TDDI18N (CODIGO NUMBER(10) PRIMARY KEY, LOCALE VARCHAR2(10), TEXTO VARCHAR2(100))");
		sql(conn, "CREATE TABLE TDDCAMI18N (NOME VARCHAR2(30), CAMPO VARCHAR2(30), TEXTO VARCHAR2(100), PRIMARY KEY (NOME, CAMPO))");
		sql(conn, "INSERT INTO TDDI18N VALUES (1, 'pt_BR', 'Um'), (2, 'pt_BR', 'Dois')");
		sql(conn, "INSERT INTO TDDCAMI18N VALUES ('TGFPRO', 'CODPROD', 'Produto')");
		run("export-json-i18n", "JSONI18N");
		// The two registers are expected in the order TDDI18N, then TDDCAMI18N.
		JsonArray registers = JsonParser.parseString(read(new File(dir, "i18n.json"))).getAsJsonArray();
		assertEquals(2, registers.size());
		JsonObject first = registers.get(0).getAsJsonObject();
		// pkColmuns, columnsNames and values are JSON strings that hold JSON arrays, so they are
		// compared as text. Numbers such as CODIGO appear as strings too.
		assertEquals("[\"CODIGO\"]", first.get("pkColmuns").getAsString());
		assertEquals("[\"CODIGO\",\"LOCALE\",\"TEXTO\"]", first.get("columnsNames").getAsString());
		assertEquals("[[\"1\",\"pt_BR\",\"Um\"],[\"2\",\"pt_BR\",\"Dois\"]]", first.get("values").getAsString());
		JsonObject second = registers.get(1).getAsJsonObject();
		// The key is declared as (NOME, CAMPO), yet the PK columns are expected as CAMPO, NOME,
		// while the values keep the table's column order.
		assertEquals("[\"CAMPO\",\"NOME\"]", second.get("pkColmuns").getAsString());
		assertEquals("[[\"TGFPRO\",\"CODPROD\",\"Produto\"]]", second.get("values").getAsString());
		// This connection uses another user and a new SID without running the schema script. It
		// relies on the Oracle driver class that database() already loaded.
		Connection outro = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + OracleSupport.port() + ":JSONOUTRO",
				"outro", OracleSupport.PASS);
		sql(outro, "CREATE TABLE TDDI18N (CODIGO NUMBER(10) PRIMARY KEY)");
		sql(outro, "CREATE TABLE TDDCAMI18N (NOME VARCHAR2(30) PRIMARY KEY)");
		// Overriding "user" makes the task read that user's own TDDI18N, whose primary key is the
		// one just created.
		run("export-json-i18n", "JSONOUTRO", "user", "outro");
		registers = JsonParser.parseString(read(new File(dir, "i18n.json"))).getAsJsonArray();
		assertEquals("[\"CODIGO\"]", registers.get(0).getAsJsonObject().get("pkColmuns").getAsString());
	}

	@Test
	public void extDevRolBuilderWritesTheMd5OfEachDeveloper() throws Exception {
		Connection conn = database("DEVEX");
		sql(conn, "INSERT INTO AD_TSIDEVEX VALUES (10, 'chave-10'), (20, 'chave-20')");
		// license.dat holds the Base64 of PASS. prod-db.properties provides the dsprod host, port,
		// SID and user.
		write(new File(dir, "license.dat"), Base64.getEncoder().encodeToString(OracleSupport.PASS.getBytes()) + "\n");
		Properties db = new Properties();
		db.setProperty("dsprod.host", "127.0.0.1");
		db.setProperty("dsprod.port", String.valueOf(OracleSupport.port()));
		db.setProperty("dsprod.sid", "DEVEX");
		db.setProperty("dsprod.user", OracleSupport.USER);
		db.store(new FileOutputStream(new File(dir, "prod-db.properties")), null);
		run("ext-dev-rol", "DEVEX");
		Properties devs = new Properties();
		devs.load(new FileInputStream(new File(dir, "devs.properties")));
		assertEquals(2, devs.size());
		// Each developer's key in devs.properties is the MD5 hex of its code, and its value is the
		// MD5 hex of its key text. For example, code 10 maps to md5("10") = md5("chave-10").
		assertEquals(DigestUtils.md5Hex("chave-10"), devs.getProperty(DigestUtils.md5Hex("10")));
		assertEquals(DigestUtils.md5Hex("chave-20"), devs.getProperty(DigestUtils.md5Hex("20")));
		assertTrue(new File(dir, "prod-db.properties").delete());
		// Without prod-db.properties, the same target must fail.
		assertThrows(BuildException.class, () -> run("ext-dev-rol", "DEVEX"));
	}

	@Test
	public void i18nExporterWritesTheLocaleRowsTwentyALine() throws Exception {
		Connection conn = database("I18N");
		sql(conn, "CREATE TABLE CADI18N (CODIGO NUMBER(10) PRIMARY KEY, LOCALE VARCHAR2(10), DESCR VARCHAR2(100))");
		sql(conn, "CREATE TABLE REGI18N (ID NUMBER(10), LOCALE VARCHAR2(10), SEQ NUMBER(10), PRIMARY KEY (ID, SEQ))");
		for (int i = 1; i <= 27; i++) {
			// Rows 1 to 25 are pt_BR and rows 26 and 27 are en_US, so 25 CADI18N rows should be
			// exported.
			sql(conn, "INSERT INTO CADI18N VALUES (?, ?, ?)", i, i > 25 ? "en_US" : "pt_BR", "Descr " + i);
		}
		sql(conn, "INSERT INTO REGI18N VALUES (1, 'PT_BR', 7), (2, 'en_US', 8)");
		run("i18n-exporter", "I18N", "locale", "pt_BR");
		String export = read(new File(dir, "meldaria-w_pt_BR.DDi18n"));
		// Each table starts with a //TABLE_HEADER_DD18N line giving the PK column positions, the
		// column names and the JDBC types: 2 for NUMERIC and 12 for VARCHAR.
		assertTrue(export.contains("//TABLE_HEADER_DD18N{\"tableName\":\"CADI18N\",\"pks\":[0],"
				+ "\"columns\":{\"0\":\"CODIGO\",\"1\":\"LOCALE\",\"2\":\"DESCR\"},\"columnTypes\":{\"0\":2,\"1\":12,\"2\":12}}\n"
				+ "[[\"1\",\"pt_BR\",\"Descr 1\"],"), export);
		// REGI18N's PK (ID, SEQ) sits at positions 0 and 2. Its 'PT_BR' row is expected despite
		// the different case, while the en_US row is not.
		assertTrue(export.contains("\"pks\":[0,2]") && export.contains("[[\"1\",\"PT_BR\",\"7\"]]\n"), export);
		String[] lines = export.split("\n");
		int cad = export.indexOf("\"CADI18N\"") < export.indexOf("\"REGI18N\"") ? 1 : 3;
		// Rows are written twenty to a line, so the 25 rows split into 20 + 5.
		assertEquals(20, JsonParser.parseString(lines[cad]).getAsJsonArray().size());
		assertEquals(5, JsonParser.parseString(lines[cad + 1]).getAsJsonArray().size());
		assertFalse(export.contains("en_US"));
	}

	@Test
	public void i18nExporterFailsOnATableWithoutPrimaryKeyOrAnEmptyLocale() throws Exception {
		sql(database("NOPK"), "CREATE TABLE SEMPKI18N (LOCALE VARCHAR2(10))");
		BuildException noPk = assertThrows(BuildException.class, () -> run("i18n-exporter", "NOPK", "locale", "pt_BR"));
		// The missing-PK message is two causes deep inside the BuildException.
		assertTrue(noPk.getCause().getCause().getMessage().contains("Tabela SEMPKI18N não possui PK!"));
		BuildException noLocale = assertThrows(BuildException.class, () -> run("i18n-exporter", "NOPK", "locale", " "));
		assertTrue(noLocale.getMessage().contains("'locale'"));
		// A blank locale must fail before any file named after it is written.
		assertFalse(new File(dir, "meldaria-w_ .DDi18n").exists());
	}

	@Test
	public void meldariaWNewsWritesTheVersionItems() throws Exception {
		Connection conn = database("NEWS");
		// Only product 1 is expected in the output. Rows for product 2 are excluded.
		sql(conn, "INSERT INTO TGFPRO VALUES (1, 'VENDAS /W', 1003), (2, 'OUTRO /W', 9)");
		sql(conn, "INSERT INTO AD_TSIVRS (NUMOS, CODIGO, VERSAO) VALUES (100, 1, 'J 2.8'), (101, 1, 'J 2.8'), (102, 1, 'J 2.9'),"
				+ " (103, 1, 'J 2.8'), (104, 1, 'D 2.8'), (105, 1, 'J 2.8')");
		Object[][] docs = { { 100, 1, "N", "Nova tela" }, { 101, 1, "E", "Erro corrigido" }, { 102, 1, "N", "Outra versao" },
				{ 103, 2, "N", "Fora do grupo" }, { 104, 1, "I", "Delphi" }, { 105, 1, "I", "Nova regra" } };
		for (Object[] doc : docs) {
			sql(conn, "INSERT INTO AD_TSIDOC (NUMOS, CODIGO, CODPROD, NIVEL, ENUNCIADO, DESCRICAO, DTALTER) VALUES (?, 1, ?, ?, ?, 'd', ?)",
					doc[0], doc[1], doc[2], doc[3], Timestamp.valueOf("2026-05-04 10:00:00"));
		}
		run("news", "NEWS");
		String info = read(new File(dir, "versao-info.html"));
		assertTrue(info.contains("<img src='estilo/img/arrowEnum.gif'/>  Nova tela") && info.contains("Vendas"), info);
		assertTrue(info.contains("OS: 100 -  04/05/2026"));
		// The "Implementações" section must hold the module name heading before item 105.
		int implementacoes = info.indexOf("Implementações");
		int modulo = info.indexOf("ModuleName_TD", implementacoes);
		assertTrue(implementacoes > 0 && modulo > 0 && modulo < info.indexOf("Nova regra"), info);
		assertFalse(info.contains("Outra versao") || info.contains("Fora do grupo") || info.contains("Delphi") || info.contains("Erro"));
		// Errors (NIVEL E) go to versao-erros.html, and new items stay out of it.
		String erros = read(new File(dir, "versao-erros.html"));
		assertTrue(erros.contains("Erro corrigido") && erros.contains("OS: 101 | Data: 04/05/2026"), erros);
		assertFalse(erros.contains("Nova tela"));
	}

	private Connection jsonNews(String sid) throws Exception {
		Connection conn = database(sid);
		sql(conn, "INSERT INTO TGFPRO VALUES (1, 'VENDAS /W', 1003)");
		// Both service orders link to 7 in TCSOSE, which TCSFAP maps to user 99.
		sql(conn, "INSERT INTO TCSOSE VALUES (100, 7), (200, 7)");
		sql(conn, "INSERT INTO TCSFAP VALUES (7, 99)");
		sql(conn, "INSERT INTO TCSITE (NUMOS, NUMITEM, CODUSU, CODPROD, CODSERV, TEMPGASTO) VALUES (100, 1, 1, 1, 50604, 90),"
				+ " (100, 2, 2, 1, 50604, 10), (100, 3, 3, 1, 50605, 30), (200, 1, 5, 1, 50611, 60)");
		return conn;
	}

	@Test
	public void skwJsonNewsKeepsExecutorsByShareAndTheCoordinator() throws Exception {
		Connection conn = jsonNews("JSONNEWS");
		sql(conn, "INSERT INTO AD_TSIVRS (NUMOS, CODIGO, VERSAO) VALUES (100, 1, 'J 3.14'), (101, 1, 'J 3.14')");
		sql(conn, "INSERT INTO AD_TSIDOC (NUMOS, CODIGO, CODPROD, NIVEL, ENUNCIADO, RESUMO, DTALTER) VALUES"
				+ " (100, 1, 1, 'N', 'Nova tela', 'Resumo', DATE '2026-05-04'), (101, 1, 1, 'E', 'Erro', 'Corrigido', NULL)");
		run("json-news", "JSONNEWS", "source", "padrao");
		JsonObject news = JsonParser.parseString(read(new File(dir, "news.json"))).getAsJsonObject();
		// The sections are expected in this fixed order, even when empty.
		assertEquals("[Novos Produtos, Novidades, Implementações, Correções de Erros]", news.keySet().toString());
		// The module key is the product name with "/W" removed, which keeps a trailing space:
		// "VENDAS ".
		JsonObject item = news.getAsJsonObject("Novidades").getAsJsonArray("VENDAS ").get(0).getAsJsonObject();
		assertEquals("Nova tela", item.get("titulo").getAsString());
		assertEquals("04/05/2026", item.get("dtAlter").getAsString());
		JsonObject executantes = item.getAsJsonObject("executantes");
		// User 2, with 10 of the 100 minutes on service 50604, is expected to be dropped. Users 1
		// and 3 stay, with roles from their services, and user 99 is added as project manager
		// through TCSOSE and TCSFAP.
		assertEquals(3, executantes.size());
		assertEquals("DESENVOLVIMENTO", executantes.get("1").getAsString());
		assertEquals("TESTE", executantes.get("3").getAsString());
		assertEquals("GERENTE DE PROJETO", executantes.get("99").getAsString());
		JsonObject correcao = news.getAsJsonObject("Correções de Erros").getAsJsonArray("VENDAS ").get(0).getAsJsonObject();
		assertEquals("Corrigido", correcao.get("descricao").getAsString());
		// The correction, order 101, has no TCSITE rows and is expected to carry no executantes at
		// all.
		assertFalse(correcao.has("executantes"));
		// Queried directly, version "3.14.0" is expected to match both 'J 3.14' items of the
		// module.
		assertEquals(2, new SkwNewsFinder(conn).getItens("3.14.0", SkwNewsFinder.OrderBy.Modulo, SkwNewsFinder.Linha.Java,
				SkwNewsFinder.Empresa.Meldaria).get("VENDAS ").size());
	}

	@Test
	public void skwJsonNewsReadsTheBacklog() throws Exception {
		Connection conn = jsonNews("BACKLOG");
		sql(conn, "INSERT INTO AD_TCSSBL (NUMOS, TITULO, TITULOPUB, RESUMO, DETALHES, CODPROD, CLASSIFICACAO, CICLO, LINHA) VALUES"
				+ " (200, 'Interno', 'Publicado', 'Resumo', 'Detalhes', NULL, 'IMP', '3.14', 'J'),"
				+ " (100, 'Outro ciclo', NULL, 'Resumo', 'Detalhes', 1, 'IMP', '3.13', 'J')");
		run("json-news", "BACKLOG", "source", "backlog");
		JsonObject news = JsonParser.parseString(read(new File(dir, "news.json"))).getAsJsonObject();
		JsonArray itens = news.getAsJsonObject("Implementações").getAsJsonArray("VENDAS ");
		assertEquals(1, itens.size());
		JsonObject item = itens.get(0).getAsJsonObject();
		// TITULOPUB is expected to replace the internal TITULO.
		assertEquals("Publicado", item.get("titulo").getAsString());
		assertEquals("Detalhes", item.get("detalhes").getAsString());
		// For order 200 only user 5 is expected, as project manager, and user 99 from TCSOSE and
		// TCSFAP is absent.
		assertEquals("{\"5\":\"GERENTE DE PROJETO\"}", item.get("executantes").toString());
		assertEquals(0, news.getAsJsonObject("Novidades").size());
	}

	/**
	 * The entries are given as name, content pairs and stored in the given order, as UTF-8.
	 */
	private void zip(String name, String... entries) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
	}

	@Test
	public void systemUpdateAppliesThePackageAndFailsOnAScriptError() throws Throwable {
		Connection conn = database("UPD");
		// The update target is expected to find the database through the connection URL and
		// credentials in this datasource descriptor under the deploy folder.
		write(new File(dir, "jboss/server/default/deploy/mge-ds.xml"), "<datasources><local-tx-datasource>"
				+ "<connection-url>jdbc:oracle:thin:@127.0.0.1:" + OracleSupport.port() + ":UPD</connection-url>"
				+ "<user-name>" + OracleSupport.USER + "</user-name><password>" + OracleSupport.PASS + "</password>"
				+ "</local-tx-datasource></datasources>");
		// The scripts are zipped in reverse order: 01-cria.sql creates the table and 02-falha.sql
		// inserts into a table that does not exist. mge.war/index.html is a file to deploy.
		zip("falha.pkg", "02-falha.sql", "-- Falha\nINSERT INTO NAO_EXISTE VALUES (1)", "01-cria.sql",
				"-- Cria tabela\nCREATE TABLE ATUALIZADA (ID INT)", "mge.war/index.html", "ok");
		// The lambda cannot assign a local variable, so a one-element array carries the exception
		// out while printed captures the console output.
		BuildException[] failed = new BuildException[1];
		String printed = AntSupport.printed(() -> failed[0] = assertThrows(BuildException.class,
				() -> run("system-update", "UPD", "pkg", "falha.pkg")));
		assertTrue(failed[0].getMessage().contains("Falha na execução de scripts de banco de dados."), failed[0].getMessage());
		int aborted = printed.indexOf("Processo abortado devido a erros de scripts de banco de dados!");
		// The abort notice must be printed before the failure banner.
		assertTrue(aborted >= 0 && aborted < printed.indexOf("FALHA NA EXECUÇÃO DE SCRIPTS DE BANCO DE DADOS"), printed);
		// The report shows the script's file name and its first comment line as the objective.
		assertTrue(printed.contains("Número do script: 02-falha.sql Objetivo: -- Falha"), printed);
		// The war content is expected to be deployed even though a script failed.
		assertEquals("ok", read(new File(dir, "jboss/server/default/deploy/mge.war/index.html")));
		// A single script holds two statements separated by ';', and both must run. Counting 2
		// rows also shows that ATUALIZADA survived from 01-cria.sql in the failed package.
		zip("bom.pkg", "03-insere.sql", "INSERT INTO ATUALIZADA VALUES (1); INSERT INTO ATUALIZADA VALUES (2)");
		run("system-update", "UPD", "pkg", "bom.pkg");
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ATUALIZADA");
		rs.next();
		assertEquals(2, rs.getInt(1));
		// A package missing from the folder must fail with the not-found message.
		BuildException e = assertThrows(BuildException.class, () -> run("system-update", "UPD", "pkg", "nao-existe.pkg"));
		assertTrue(e.getMessage().contains("Não foi possível localizar o pacote"));
	}
}
