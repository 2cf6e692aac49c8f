/*
 * Opens an Oracle JDBC connection from host, port and SID, reading the password from license.dat
 * in the user's home directory and passing it through PasswordFormat.unformat before connecting.
 */
package br.com.meldaria.ant.util;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;

public class ProdConnector {

	public static Connection buildConnection(String ip, String user, String sid, int port) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		StringBuilder jdbc = new StringBuilder();
		jdbc.append("jdbc:oracle:thin:@");
		jdbc.append(ip);
		// Builds a URL such as jdbc:oracle:thin:@host:1521:ORCL.
		jdbc.append(":").append(port).append(":").append(sid);
		File file = new File(System.getProperty("user.home"), "license.dat");
		if (file.exists() && !file.isDirectory()) {
			String pass = null;
			FileInputStream fin = new FileInputStream(file);
			try {
				// The buffer is sized to the file length and read as ISO-8859-1 text.
				byte[] buf = new byte[(int) file.length()];
				fin.read(buf);
				pass = new String(buf, "ISO-8859-1");
			} finally {
				EnvironmentUtil.close(fin);
			}
			pass = PasswordFormat.unformat(pass);
			return DriverManager.getConnection(jdbc.toString(), user, pass);
		} else {
			// A missing file, or a directory at that path, ends here without trying to connect.
			throw new Exception("Impossível ler arquivo de senha do banco de dados: " + file.getCanonicalPath());
		}
	}

}
