/*
 * An Ant task that exports the external developers list. It reads the Oracle host, port, SID and
 * user from a properties file, takes the password from the license file through ReadLicenseDat,
 * and queries AD_TSIDEVEX. It then writes a properties file mapping the MD5 hex of each CODPARC to
 * the MD5 hex of its CHAVEDESENVOLVEDOR. Any failure surfaces as a BuildException, and the
 * connection and both streams are closed either way.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.ReadLicenseDat;
import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ExtDevRolBuilderTask extends Task {

	private String licenseDatPath;
	private String prodDbPropertiesPath;
	private String outputPath;

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getLicenseDatPath() {
		return licenseDatPath;
	}

	public void setLicenseDatPath(String licenseDatPath) {
		this.licenseDatPath = licenseDatPath;
	}

	public String getProdDbPropertiesPath() {
		return prodDbPropertiesPath;
	}

	public void setProdDbPropertiesPath(String prodDbPropertiesPath) {
		this.prodDbPropertiesPath = prodDbPropertiesPath;
	}

	/**
	 * A manual run: writes a sample connection properties file, then runs the task with fixed
	 * local paths and the license file from the user's home directory.
	 */
	public static void main(String[] args) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("dsprod.host", "192.168.0.243");
		prop.setProperty("dsprod.port", "1521");
		prop.setProperty("dsprod.sid", "ORCL");
		prop.setProperty("dsprod.user", "APPUSER");


		FileOutputStream out = null;
		try {
			out = new FileOutputStream("d:\\temp\\sankhya-prod-db.properties");
			prop.store(out, null);
		} finally {
			EnvironmentUtil.close(out);
		}

		ExtDevRolBuilderTask task = new ExtDevRolBuilderTask();
		task.setLicenseDatPath(new File(System.getProperty("user.home"), "license.dat").getAbsolutePath());
		task.setProdDbPropertiesPath("d:\\temp\\sankhya-prod-db.properties");
		task.setOutputPath("d:\\temp\\oimp07dphbr09slrf1822bcpi");
		task.execute();
	}

	@Override
	public void execute() throws BuildException {
		InputStream propIn = null;
		Connection conn = null;
		OutputStream out = null;
		try {
			propIn = new FileInputStream(prodDbPropertiesPath);
			Properties prop = new Properties();
			prop.load(propIn);

			DataSource dsProd = new DataSource();
			dsProd.setDbType(DBType.ORACLE);
			dsProd.setHost(prop.getProperty("dsprod.host"));  
			// A missing or non-numeric dsprod.port throws NumberFormatException here, which the
			// catch turns into a BuildException.
			dsProd.setPort(Integer.parseInt(prop.getProperty("dsprod.port")));
			dsProd.setSidInstance(prop.getProperty("dsprod.sid"));     
			dsProd.setUser(prop.getProperty("dsprod.user"));
			dsProd.setPass(ReadLicenseDat.read(new File(licenseDatPath)));

			conn = dsProd.getConnection();

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ");
			sql.append(" 	CODPARC,");
			sql.append(" 	CHAVEDESENVOLVEDOR");
			sql.append(" FROM ");
			sql.append(" 	AD_TSIDEVEX");

			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());

			Properties devRolProperties = new Properties();
			while (rs.next()) {
				// Both key and value are stored as 32-character lowercase hex, so the file holds
				// no plain codes. A repeated CODPARC overwrites its earlier entry, so the last row
				// wins.
				devRolProperties.setProperty(
						DigestUtils.md5Hex(rs.getString("CODPARC")), 
						DigestUtils.md5Hex(rs.getString("CHAVEDESENVOLVEDOR")));
			}

			// The output file is opened only after every row has been read, so a failed query
			// leaves any existing file untouched.
			out = new FileOutputStream(outputPath);
			devRolProperties.store(out, null);

			System.out.println("Lista de desenvolvedores externos exportadas com sucesso!");
		} catch (Exception e) {
			System.out.println("Erro ao exportar lista de desenvolvedores externos (Extensões Meldaria-W)");
			// Wrapping the exception in BuildException makes Ant fail the build after the message
			// is printed.
			throw new BuildException(e);
		} finally {
			EnvironmentUtil.close(conn);
			EnvironmentUtil.close(propIn);
			EnvironmentUtil.close(out);
		}

	}

}
