/*
 * An Ant task that records either the start or the end of a compilation as a row in the
 * buildsistema table, over a plain JDBC connection. execute checks the attributes and reads the
 * driver, URL, user and password from Ant project properties. It then either inserts a start row
 * or updates the end time and broken flag of the row keyed by hudsonId, idServidorCmp and versao.
 * The start must be registered before the end for the same key, or the update matches no row and
 * the task fails. The Ant property savecmp.disable turns persistence off.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.TaskUtils;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class RegistraCompilacaoLocalTask extends Task{
	
	public static final Long DEFAULT_REVISION_CHECKPOINT = 25000L;
	
	private String buildJivaW;
	private String projectId;
	private String hudsonId;
	
	/**
	 * Raw Ant attribute strings; build and revisaoSVN are parsed to long only when the start is
	 * registered.
	 */
	private String versao;
	private String build;
	private String revisaoSVN;
	
	/**
	 * Both times are expected in the java.util.Date.toString layout; which one is set decides the
	 * operation.
	 */
	private String dhEndCmp;
	private String dhStartCmp;
	private String idServidorCmp;
	
	/**
	 * Text flag: only "true", in any case, is stored as broken ("S").
	 */
	private String quebrouCmp;

	@Override
	public void execute() throws BuildException {
		
		
		// Start takes precedence: when both dhStartCmp and dhEndCmp are set, only the start is
		// registered.
		boolean registerStart = StringUtils.getEmptyAsNull(dhStartCmp) != null;

		// This check runs before the disable property is read, so a call with neither time fails
		// even when persistence is off.
		if( !registerStart  && StringUtils.getEmptyAsNull(dhEndCmp) == null){
			throw new BuildException("É necessário informar ou início da compilação ou fim da compilação!");
		}
		
		// Boolean.valueOf(null) is false, so an unset property leaves persistence on; only "true",
		// in any case, disables it.
		boolean disable = Boolean.valueOf(this.getProject().getProperty("savecmp.disable"));
		
		if(disable){
			System.out.println("A persistência de informações de compilação foi desativada. Propriedade do Ant: 'savecmp.disable'");
			return;
		}
		
		// versao, build and hudsonId are required on both paths, although the end path does not
		// use build.
		if(StringUtils.getEmptyAsNull(versao) == null){
			throw new BuildException("É necessário informar a versão de compilação!");
		}
		
		if(StringUtils.getEmptyAsNull(build) == null){
			throw new BuildException("É necessário informar o número do build!");
		}
		
		if(StringUtils.getEmptyAsNull(hudsonId) == null){
			throw new BuildException("É necessário o número de da compilação no Jenkins!");
		}
		
		Project proj = getProject();
		
		// A missing driver property makes Class.forName fail, which the catch below turns into a
		// BuildException.
		String dbJdbcDriver = proj.getProperty("cmp.local.db.jdbc.driver");
		String dbJdbcString = proj.getProperty("cmp.local.db.jdbc.string");
		String dbUser = proj.getProperty("cmp.local.db.user");
		String dbPass = proj.getProperty("cmp.local.db.pass");
		
		
		Connection mysqlConnection = null;
		
		try {
			
			// Loading the driver class lets drivers that register themselves in a static block
			// become visible to DriverManager.
			Class.forName(dbJdbcDriver);
			mysqlConnection = DriverManager.getConnection(dbJdbcString, dbUser, dbPass);
			
			// Each statement commits by itself; neither helper calls commit.
			mysqlConnection.setAutoCommit(true);
			
			if(registerStart){
				
				System.out.println("Registrando início de compilação: "+ dhStartCmp);
				registraInicioCompilacao(mysqlConnection);
				
			} else {
				
				System.out.println("Registrando término de compilação: "+ dhEndCmp);
				atualizaFinalCompilacao(mysqlConnection);
			}			
			
		} catch(Exception e) {
			// The helpers close the connection in their own finally blocks; this close covers
			// failures before either helper ran, such as a bad URL or driver.
			EnvironmentUtil.close(mysqlConnection);
			e.printStackTrace();
			// Every failure, including the BuildExceptions thrown by the helpers, is rewrapped, so
			// the specific message is in the cause.
			throw new BuildException("Não foi possível salvar informações de compilação interna!", e);
		}
	}


	 


	/**
	 * Parses build and revisaoSVN as longs and dhStartCmp as a timestamp, then inserts one row. It
	 * closes both the statement and the connection it was given.
	 */
	private void registraInicioCompilacao(Connection mysqlConnection)
			throws Exception {
		
		long nroBuild = 0;
		long nroRevisaoSVN = 0;
		
		try{
			nroBuild = Long.parseLong(build);
		} catch(Exception e){
			throw new BuildException("Build informado não é um número válido: "+build, e);
		}
		
		try{
			// A null revisaoSVN makes Long.parseLong throw, so a missing revision fails here with
			// this message.
			nroRevisaoSVN = Long.parseLong(revisaoSVN);
		} catch(Exception e){
			throw new BuildException("Revisão SVN informada não é um número válido: "+revisaoSVN, e);
		}
		
		
		// Locale.US makes the day and month abbreviations parse as English whatever the JVM locale
		// is.
		SimpleDateFormat dtFormatAnt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",Locale.US);
		Timestamp tsStartCmp = null;
		
		try{
			tsStartCmp = new Timestamp(dtFormatAnt.parse(dhStartCmp).getTime());
		} catch(Exception e){
			StringBuilder errMsg = new StringBuilder();
			
			errMsg.append("Data e horário do início da compilação não está num formato válido (");
			errMsg.append(dtFormatAnt.toPattern());
			errMsg.append(") : ").append(dhStartCmp);
			
			throw new BuildException(errMsg.toString(), e);
		}
		
		
		PreparedStatement psInsert = null;
		
		try {
		
			StringBuilder sqlInsert = new StringBuilder();

			sqlInsert.append(" INSERT INTO  ");
			sqlInsert.append("	buildsistema( ");
			sqlInsert.append("		hudsonid, ");
			sqlInsert.append("		idservidorcmp, ");
			sqlInsert.append("		versao, ");
			sqlInsert.append("		build, ");
			sqlInsert.append("		revisaosvn, ");
			sqlInsert.append("		dhstartcmp, ");
			sqlInsert.append("		buildjivaw, ");
			sqlInsert.append("		projectid ");
			sqlInsert.append("	)");
			sqlInsert.append("	values(?, ?, ?, ?, ?, ?, ?, ?)");
			
			
			psInsert = mysqlConnection.prepareStatement(sqlInsert.toString());
			
			psInsert.setString(1, hudsonId);
			// idServidorCmp and projectId are not validated and are bound as given.
			psInsert.setString(2, idServidorCmp);
			psInsert.setString(3, versao);
			psInsert.setLong(4, nroBuild);
			psInsert.setLong(5, nroRevisaoSVN);
			psInsert.setTimestamp(6, tsStartCmp);
			// "true" in any case gives "S"; null or any other text gives "N".
			psInsert.setString(7, Boolean.parseBoolean(buildJivaW) ? "S" : "N");
			psInsert.setString(8, projectId);
			
			psInsert.executeUpdate();
			
		}finally {
			TaskUtils.close(psInsert);
			TaskUtils.close(mysqlConnection);
		}
		
	}
	
	
	/**
	 * Parses dhEndCmp and sets the end time and broken flag on the rows matching the same three
	 * keys that the insert wrote. Every matching row is updated.
	 */
	private void atualizaFinalCompilacao(Connection mysqlConnection)
			throws Exception {
		
		SimpleDateFormat dtFormatAnt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",Locale.US);
		Timestamp tsEndCmp = null;
		
		try{
			tsEndCmp = new Timestamp(dtFormatAnt.parse(dhEndCmp).getTime());
		} catch(Exception e){
			StringBuilder errMsg = new StringBuilder();
			
			errMsg.append("Data e horário do término da compilação não está num formato válido (");
			errMsg.append(dtFormatAnt.toPattern());
			errMsg.append(") : ").append(dhEndCmp);
			
			throw new BuildException(errMsg.toString(), e);
		}
		
		StringBuilder updFimCmp = new StringBuilder();
		
		updFimCmp.append(" UPDATE ");
		updFimCmp.append("    buildsistema");
		updFimCmp.append(" SET ");
		updFimCmp.append(" 	dhendcmp = ?, ");
		updFimCmp.append(" 	quebroucmp = ? ");
		updFimCmp.append(" WHERE ");
		updFimCmp.append("	hudsonid = ? ");
		updFimCmp.append("	AND idservidorcmp = ? ");
		updFimCmp.append("	AND versao  = ? ");
		
		
		PreparedStatement ps = null;
		
		try{
			
			ps = mysqlConnection.prepareStatement(updFimCmp.toString());
			
			ps.setTimestamp(1, tsEndCmp);
			ps.setString(2, Boolean.parseBoolean(quebrouCmp) ? "S" : "N");
			ps.setString(3, hudsonId);
			ps.setString(4, idServidorCmp);
			ps.setString(5, versao);			
			
			int nroRegsAtu = ps.executeUpdate();
			
			// Zero rows means no start row exists for this hudsonId, server and version, so it is
			// reported as a build failure.
			if(nroRegsAtu == 0){
				StringBuilder msg = new StringBuilder();
				
				msg.append("Não foi possível marcar o final da compilação da versão ").append(versao);
				msg.append(" iniciada pelo servidor '").append(idServidorCmp).append("'. HUDSON_ID: ").append(hudsonId);
				
				throw new BuildException(msg.toString());
			}
			
		}finally{
			EnvironmentUtil.close(ps);
			EnvironmentUtil.close(mysqlConnection);
		}
	}

	
	
	public String getBuildJivaW() {
		return buildJivaW;
	}
	public void setBuildJivaW(String buildJivaW) {
		this.buildJivaW = buildJivaW;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getHudsonId() {
		return hudsonId;
	}
	public void setHudsonId(String hudsonId) {
		this.hudsonId = hudsonId;
	}
	public String getVersao() {
		return versao;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	public String getBuild() {
		return build;
	}
	public void setBuild(String build) {
		this.build = build;
	}
	public String getRevisaoSVN() {
		return revisaoSVN;
	}
	public void setRevisaoSVN(String revisaoSVN) {
		this.revisaoSVN = revisaoSVN;
	}
	public String getDhStartCmp() {
		return dhStartCmp;
	}
	public void setDhStartCmp(String dhStartCmp) {
		this.dhStartCmp = dhStartCmp;
	}
	public String getIdServidorCmp() {
		return idServidorCmp;
	}
	public void setIdServidorCmp(String idServidorCmp) {
		this.idServidorCmp = idServidorCmp;
	}
	
	
	public static void main(String[] args) {
	}


	public String getDhEndCmp() {
		return dhEndCmp;
	}


	public void setDhEndCmp(String dhEndCmp) {
		this.dhEndCmp = dhEndCmp;
	}


	public String getQuebrouCmp() {
		return quebrouCmp;
	}


	public void setQuebrouCmp(String quebrouCmp) {
		this.quebrouCmp = quebrouCmp;
	}
	
	
	
	

}
