/*
 * Stand-in for br.com.meldaria.skw.environment.upd.SystemUpd, the maker's JBoss updater, which can't
 * be had. The package is a zip: its *.sql entries run, in name order, each as one script on the
 * datasource of the server's mge-ds.xml; every other entry is copied into the deploy folder.
 * When the finish callback rejects the result, its message is shown and run() still returns.
 */
package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler.Answer;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SystemUpd {

	private static final Pattern ORACLE_URL = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+)[:/](\\w+)");

	private Server server;
	private File pkg;
	private MsgHandler msgHandler;
	private DBErrorHandler dbErrorHandler;
	private Runnable onFinish;

	public SystemUpd(Server server, File pkg, MsgHandler msgHandler, DBErrorHandler dbErrorHandler) {
		this.server = server;
		this.pkg = pkg;
		this.msgHandler = msgHandler;
		this.dbErrorHandler = dbErrorHandler;
	}

	public void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	public void run() throws Exception {
		File mgeDsXml = server.getMgeDsXml();
		DataSource dataSource = readDataSource(mgeDsXml);
		Connection conn = null;
		ZipFile zip = new ZipFile(pkg);
		try {
			try {
				conn = dataSource.getConnection();
				msgHandler.showMsg(MsgType.INFO, "Conexão com o banco de dados testada: " + mgeDsXml);
			} catch (Exception e) {
				if (dbErrorHandler.onTestConnectionFail(dataSource, mgeDsXml, e) == Answer.ABORT) {
					throw new IllegalStateException("Atualização abortada: falha ao conectar no banco de dados de " + mgeDsXml, e);
				}
			}

			List<ZipEntry> entries = new ArrayList<ZipEntry>(Collections.list(zip.entries()));
			Collections.sort(entries, new Comparator<ZipEntry>() {
				@Override
				public int compare(ZipEntry e1, ZipEntry e2) {
					return e1.getName().compareTo(e2.getName());
				}
			});

			for (Iterator<ZipEntry> ite = entries.iterator(); ite.hasNext();) {
				ZipEntry entry = ite.next();
				if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".sql")) {
					continue;
				}
				ite.remove();
				if (conn != null) {
					runScript(conn, new DBScript(entry.getName(), read(zip, entry)));
				}
			}
			dbErrorHandler.onFinishScriptUpdate();

			for (ZipEntry entry : entries) {
				if (entry.isDirectory()) {
					continue;
				}
				File dest = new File(server.getDeployDir(), entry.getName());
				dest.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				msgHandler.showMsg(MsgType.INFO, "Publicado: " + dest);
			}
		} finally {
			EnvironmentUtil.close(conn);
			zip.close();
		}
		if (onFinish != null) {
			try {
				onFinish.run();
			} catch (RuntimeException e) {
				msgHandler.showMsg(MsgType.INFO, e.getMessage());
			}
		}
	}

	private void runScript(Connection conn, DBScript script) {
		msgHandler.showMsg(MsgType.INFO, "Executando script " + script.getNumScript() + ": " + script.getObjetivo());
		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute(script.getTexto());
		} catch (Exception e) {
			if (dbErrorHandler.onScriptError(new DBScriptError(script, e)) == Answer.ABORT) {
				throw new IllegalStateException("Atualização abortada no script " + script.getNumScript(), e);
			}
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	private static String read(ZipFile zip, ZipEntry entry) throws Exception {
		InputStream in = zip.getInputStream(entry);
		try {
			return FileUtil.readStream(in);
		} finally {
			in.close();
		}
	}

	private static DataSource readDataSource(File mgeDsXml) throws Exception {
		Element root = new SAXBuilder().build(mgeDsXml).getRootElement();
		String url = findText(root, "connection-url");
		Matcher m = ORACLE_URL.matcher(url == null ? "" : url.trim());
		if (!m.matches()) {
			throw new IllegalStateException("connection-url inválida em " + mgeDsXml + ": " + url);
		}
		DataSource dataSource = new DataSource();
		dataSource.setDbType(DBType.ORACLE);
		dataSource.setHost(m.group(1));
		dataSource.setPort(Integer.parseInt(m.group(2)));
		dataSource.setSidInstance(m.group(3));
		dataSource.setUser(findText(root, "user-name"));
		dataSource.setPass(findText(root, "password"));
		return dataSource;
	}

	private static String findText(Element element, String name) {
		if (name.equals(element.getName())) {
			return element.getTextTrim();
		}
		for (Object child : element.getChildren()) {
			String text = findText((Element) child, name);
			if (text != null) {
				return text;
			}
		}
		return null;
	}
}
