/*
 * Ant task that builds two HTML pages for one product version from the rows that ItemDocFinder
 * reads over JDBC, and writes them into generationDir. execute reduces the configured version to
 * its first major.minor pair and loads and registers the driver class named by jdbcDriver. It then
 * opens one connection, which both page builders share through a single finder. In the finally
 * block that connection is passed to EnvironmentUtil.close. Any exception on the way is rethrown
 * as IllegalStateException with the cause attached.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.skwnews.ErrorPageBuilder;
import br.com.meldaria.ant.skwnews.ItemDocFinder;
import br.com.meldaria.ant.skwnews.NewsPageBuilder;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Task;

/**
 * Gera as páginas HTML que contêm as novidades de uma determinada versão do MeldariaW de acordo com
 * as informações extraídas da tabela <code>ITEMDOC</code> do banco de dados. 
 * 
 * @see NewsPageBuilder
 * @see ErrorPageBuilder
 *
 */
public class MeldariaWNewsTask extends Task {

	private String generationDir;
	private String jdbcUrl;
	private String jdbcDriver;
	private String dbUser;
	private String dbPass;
	private String skwVersion;
	
	@Override
	public void execute(){
		Connection connection = null;
		try{
			System.out.println("Gerando Tela de Novidades para a versão: " + this.skwVersion);
			// The field is overwritten with the reduced form, so after the call it holds, for
			// example, "2.8" instead of "2.8.1b"; reducing it again gives the same value.
			this.skwVersion = getSkwVersionDocFormat(skwVersion);
			System.out.print(" (Buscando no banco por: " + this.skwVersion + ")");
			
			// The driver is created by reflection and registered explicitly, so DriverManager can
			// pick it for jdbcUrl in getConnection.
			Driver driver = (Driver)Class.forName(jdbcDriver).newInstance();
	        DriverManager.registerDriver(driver);
	        connection = DriverManager.getConnection(this.jdbcUrl,this.dbUser,this.dbPass);
	        
	        ItemDocFinder itemDocFinder = new ItemDocFinder(connection);
	        
	        // Both builders get the same finder and so the same open connection. Both pages are
	        // built before either file is written, so a failure in the error page leaves neither
	        // file written.
	        String newsPage = new NewsPageBuilder(skwVersion,itemDocFinder).build();
	        String errorPage = new ErrorPageBuilder(skwVersion,itemDocFinder).build();
	        publishPage("versao-info.html",newsPage);
	        publishPage("versao-erros.html",errorPage);
		}catch(Exception e){
			throw new IllegalStateException("Erro ao gerar documentação",e);
		}finally{
			EnvironmentUtil.close(connection);
		}
	}
	
	/**
	 * Writes pageText into a file of that name inside generationDir, replacing any existing file;
	 * FileWriter encodes with the platform's default charset.
	 */
	private void publishPage(String pageFileName, String pageText) throws Exception{
		FileWriter fw = new FileWriter(new File(generationDir,pageFileName));
		fw.write(pageText);
		fw.flush();
		fw.close();	
	}
	
	/**
	 * Takes the first digits-dot-digits run found anywhere in the string, so "v2.8.3" gives "2.8"
	 * and "10.12" gives "10.12". A string without such a pair, such as "2", raises
	 * IllegalArgumentException.
	 */
	private static String getSkwVersionDocFormat(String skwVersion){
		Matcher m = Pattern.compile("(\\d+\\.\\d+)").matcher(skwVersion);
		if(m.find()){
			return m.group(1);
		}else{
			throw new IllegalArgumentException("Formato de versão MeldariaW inválido: " + skwVersion);	
		}
	}
	
	/**
	 * Testes.
	 */
	public static void main(String ... args) throws Exception{
		MeldariaWNewsTask task = new MeldariaWNewsTask();
		task.generationDir = "d:/temp/teste";
		task.jdbcDriver = "oracle.jdbc.driver.OracleDriver";
		task.jdbcUrl = "jdbc:oracle:thin:@192.168.0.243:1521:ORCL";
		task.dbUser = "dbuser";
		task.dbPass = "<db-password>";
		task.skwVersion = "2.8";
		task.execute();
	}
	
	/**
	 * Returns an empty string for null; otherwise gives two-digit day, two-digit month and
	 * four-digit year separated by slashes. A new formatter is created on each call.
	 */
	public static String formatDate(Timestamp timestamp) {
		if (timestamp == null) {
			return "";
		}
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		return dtFormat.format(timestamp);
	}
	
//	Getters/setters
	
	public String getGenerationDir() {
		return generationDir;
	}

	public void setGenerationDir(String generationDir) {
		this.generationDir = generationDir;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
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

	public String getSkwVersion() {
		return skwVersion;
	}

	public void setSkwVersion(String skwVersion) {
		this.skwVersion = skwVersion;
	}
}
