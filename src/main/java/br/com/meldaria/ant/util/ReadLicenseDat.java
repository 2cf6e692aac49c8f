/*
 * Reads a database password file whole into a string and returns it after passing it through
 * PasswordFormat.unformat.
 */
package br.com.meldaria.ant.util;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.io.FileInputStream;

public class ReadLicenseDat {
	public static String read(File licenseDat) throws Exception {
		// Missing files and directories are rejected before any stream is opened.
		if (!licenseDat.exists() || licenseDat.isDirectory())
			throw new Exception("Impossível ler arquivo de senha do banco de dados: " + licenseDat.getCanonicalPath());

		String pass = null;
		FileInputStream fin = new FileInputStream(licenseDat);
		try {
			byte[] buf = new byte[(int) licenseDat.length()];
			fin.read(buf);
			// ISO-8859-1 maps each byte to exactly one char.
			pass = new String(buf, "ISO-8859-1");
		} finally {
			EnvironmentUtil.close(fin);
		}
		return PasswordFormat.unformat(pass);
	}

}
