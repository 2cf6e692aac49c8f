package br.com.meldaria.ant;

import static br.com.meldaria.ant.AntSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL tasks run on MariaDB (database test on 127.0.0.1:3306 as root, unless the system properties
 * mysql.url, mysql.user and mysql.pass say otherwise); the SVN tasks on a local repository.
 */
public class SvnMySqlTasksTest {

	private static final String URL = System.getProperty("mysql.url", "jdbc:mariadb://127.0.0.1:3306/test");
	private static final String USER = System.getProperty("mysql.user", "root");
	private static final String PASS = System.getProperty("mysql.pass", "");

	@TempDir
	File dir;

	private Project run(String target, String... properties) {
		return AntSupport.run("svn-mysql-tasks.xml", target, new String[] { "db.url", URL, "db.user", USER, "db.pass", PASS },
				properties);
	}

	private static Connection mysql() throws Exception {
		Connection conn = DriverManager.getConnection(URL, USER, PASS);
		String ddl = read(new File("src/main/resources/db/mysql.sql"));
		Matcher tables = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)").matcher(ddl);
		while (tables.find()) {
			conn.createStatement().execute("DROP TABLE IF EXISTS " + tables.group(1));
		}
		for (String statement : ddl.replaceAll("--.*", "").split(";")) {
			if (statement.trim().length() > 0) {
				conn.createStatement().execute(statement);
			}
		}
		return conn;
	}

	private static String rows(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				rows.append(i == 1 ? "" : " ").append(rs.getString(i));
			}
			rows.append(";");
		}
		return rows.toString();
	}

	@Test
	public void saveCmpSVNRevInsertsThenUpdatesABuild() throws Exception {
		Connection conn = mysql();
		run("save-cmp", "build", "77", "revisao", "120");
		run("save-cmp", "build", "77", "revisao", "121");
		run("save-cmp", "build", "78", "revisao", "130");
		assertEquals("77 121 2;78 130 2;", rows(conn, "SELECT build, revisaosvn, nrocompilacao FROM buildsistema ORDER BY build"));
		run("save-cmp", "build", "78", "revisao", "999", "savecmp.disable", "true");
		BuildException e = assertThrows(BuildException.class, () -> run("save-cmp", "build", "7a", "revisao", "1"));
		assertTrue(e.getMessage().contains("Build informado não é um número válido: 7a"));
		assertEquals("77 121;78 130;", rows(conn, "SELECT build, revisaosvn FROM buildsistema ORDER BY build"));
	}

	@Test
	public void registraCompilacaoLocalRecordsTheStartThenTheEnd() throws Exception {
		Connection conn = mysql();
		run("cmp-start", "hudson", "501");
		assertEquals("501 srv1 3.10.0 77 120 S mge null null;", rows(conn, "SELECT hudsonid, idservidorcmp, versao, build,"
				+ " revisaosvn, buildjivaw, projectid, dhendcmp, quebroucmp FROM buildsistema WHERE dhstartcmp IS NOT NULL"));
		run("cmp-end", "hudson", "501");
		assertEquals("1 S;", rows(conn, "SELECT COUNT(*), quebroucmp FROM buildsistema WHERE dhendcmp > dhstartcmp"));
		assertThrows(BuildException.class, () -> run("cmp-end", "hudson", "502"));
		BuildException e = assertThrows(BuildException.class, () -> run("cmp-none", "hudson", "501"));
		assertTrue(e.getMessage().contains("início da compilação ou fim da compilação"));
	}

	private SvnSupport repository() throws Exception {
		SvnSupport svn = new SvnSupport(new File(dir, "repo"));
		String src = "/mge-core/src/br/";
		svn.commit("dev", "Inicial OS: 1000", "sankhyaw/trunk" + src + "A.java", null);
		svn.commit("dev", "Criando tag 1.0.0", "sankhyaw/tags/1.0.0", "sankhyaw/trunk");
		svn.commit("dev", "Criando tag 1.1.1", "sankhyaw/tags/1.1.1", "sankhyaw/trunk");
		svn.commit("dev", "OS: 2000 nova tela", "sankhyaw/trunk" + src + "B.java", null);
		svn.commit("dev", "Correção OS: 3500", "sankhyaw/tags/1.0.0" + src + "C.java", null);
		svn.commit("dev", "Correção OS: 3000", "sankhyaw/tags/1.1.1" + src + "D.java", null);
		svn.commit("dev", "Correção OS: 4000", "sankhyaw/tags/1.1.1" + src + "E.java", null);
		svn.commit("dev", "sem número", "sankhyaw/trunk" + src + "F.java", null);
		svn.commit("hudson", "OS: 5000 build", "sankhyaw/tags/1.1.1" + src + "G.java", null);
		svn.commit("dev", "OS: 6000", "sankhyaw/trunk/mge-web/leiame.txt", null);
		svn.commit("dev", "OS: 3000 ajuste", "sankhyaw/tags/1.1.1" + src + "H.java", null);
		return svn;
	}

	@Test
	public void exportadorOSsSVNRecordsTagsAndFirstCommitsPerVersion() throws Exception {
		Connection conn = mysql();
		conn.createStatement().execute("INSERT INTO registroexport VALUES (CURRENT_DATE, 0, 1)");
		SvnSupport svn = repository();
		run("export-oss", "svn.url", svn.url.toString());
		assertEquals("1.0.0 2;1.1.1 3;", rows(conn, "SELECT tag, revisaosvn FROM criacaotag ORDER BY tag"));
		assertEquals("3000 1.1.1 6;3500 1.0.0 5;4000 1.1.1 7;", rows(conn, "SELECT * FROM primeirocommitos ORDER BY numos"));
		assertEquals("3000;4000;", rows(conn, "SELECT numos FROM ad_novidadesreleases ORDER BY numos"));
		assertEquals("0 1;1 11;", rows(conn, "SELECT revisaosvnini, revisaosvnfim FROM registroexport ORDER BY revisaosvnfim"));

		svn.commit("dev", "OS: 3000 outro ajuste", "sankhyaw/tags/1.1.1/mge-core/src/br/I.java", null);
		run("export-oss", "svn.url", svn.url.toString());
		assertEquals("3000 1.1.1 6;3500 1.0.0 5;4000 1.1.1 7;", rows(conn, "SELECT * FROM primeirocommitos ORDER BY numos"));
		assertThrows(BuildException.class, () -> run("export-oss", "svn.url", new File(dir, "nao-existe").toURI().toString()));
	}

	@Test
	public void exportadorCommitsExportsTheCommitsOfAnOS() throws Throwable {
		Connection conn = OracleSupport.database("COMMITS");
		String url = repository().url.toString();
		OracleSupport.run("svn-mysql-tasks.xml", "export-commits", "COMMITS", dir, "svn.url", url);
		assertEquals("1000 1 dev;2000 4 dev;3500 5 dev;4000 7 dev;3000 11 dev;",
				rows(conn, "SELECT NUMOS, REVISAOSVN, AUTOR FROM COMMITOS ORDER BY REVISAOSVN"));
		assertEquals("1 mge-core A.java trunk /sankhyaw/trunk/mge-core/src/br/A.java;4 mge-core B.java trunk;5 mge-core C.java 1.0.0;"
				+ "7 mge-core E.java 1.1.1;11 mge-core H.java 1.1.1;", rows(conn, "SELECT REVISAO, MODULO, FONTE, VERSAO,"
				+ " CASE WHEN REVISAO = 1 THEN PATH END FROM COMMITOS_FONTES ORDER BY REVISAO").replace(" null", ""));
		assertEquals("1 11;", rows(conn, "SELECT REVISAOSVNINI, REVISAOSVNFIM FROM COMMITSEXPORTINFO"));

		String printed = AntSupport.printed(() -> OracleSupport.run("svn-mysql-tasks.xml", "export-commits", "COMMITS", dir,
				"svn.url", url));
		assertTrue(printed.contains("Não houveram commits após a última exportação."));
		assertEquals("1;", rows(conn, "SELECT COUNT(*) FROM COMMITSEXPORTINFO"));
	}
}
