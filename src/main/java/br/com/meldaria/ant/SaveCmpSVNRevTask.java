/*
 * Ant task that records one build in the buildsistema table: version, build number, SVN revision,
 * compilation timestamp and compilation counter. It updates the row keyed by versao and build if
 * one exists and inserts it otherwise. execute first checks the savecmp.disable project property.
 * It then parses build and revisaoSVN as longs and dhCmp as a date, and any parse failure raises
 * BuildException before a connection is opened. Connection settings come from the eot.db.* project
 * properties. The existence check and the write share one transaction, committed together or
 * rolled back on error.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.TaskUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Insere ou atualiza uma linha na tabela "buildsistema" do banco de dados MySQL
 * de acordo com as informações repassadas.
 * 
 *
 */
public class SaveCmpSVNRevTask extends Task{
    public static final Long DEFAULT_REVISION_CHECKPOINT = 25000l;

    private String versao;
    private String build;
    private String revisaoSVN;
    private String dhCmp;
    /**
     * Stays 0 when setNroCompilacao is never called or receives text that is not an integer.
     */
    private int nroCompilacao;

    @Override
    public void execute() throws BuildException{
        // Boolean.valueOf is true only for "true" in any letter case, so an unset property (null)
        // or any other value lets the task continue.
        if(Boolean.valueOf(getProject().getProperty("savecmp.disable"))){
            System.out.println("A persistência de informações de compilação foi desativada. "+
                                "Propriedade do Ant: 'savecmp.disable'");
            return;
        }
        long nroBuild = 0;
        long nroRevisaoSVN = 0;
        // Parsing runs before the database is touched, so a null or non-numeric build or revision
        // stops the task without a connection.
        try{nroBuild = Long.parseLong(build);}catch(Exception e){
            throw new BuildException("Build informado não é um número válido: "+build,e);
        }
        try{nroRevisaoSVN = Long.parseLong(revisaoSVN);}catch(Exception e){
            throw new BuildException("Revisão SVN informada não é um número válido: "+revisaoSVN,e);
        }

        /* *****************************/
        /* FORMATAÇÃO DE DHCOMPILACAO */
        /* ***************************/
        SimpleDateFormat dtFormatAnt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",Locale.US);
        // The pattern expects English weekday and month abbreviations, time, zone and year in the
        // order Date.toString produces them; Locale.US keeps the names English whatever the
        // default locale.
        Timestamp timestampCmp = null;
        try{
            timestampCmp = new Timestamp(dtFormatAnt.parse(dhCmp).getTime());
        }catch(Exception e){
            // The message quotes the expected pattern, so the build log shows which form dhCmp
            // must have.
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("Data da compilação não está num formato válido (");
            errMsg.append(dtFormatAnt.toPattern());
            errMsg.append(") : ");
            errMsg.append(dhCmp);
            throw new BuildException(errMsg.toString(),e);
        }

        /* ******************************************************************/
        /* OBTENÇÃO DAS PROPRIEDADES PARA CONEXÃO COM BANCO DE DADOS MYSQL 	*/
        /* *****************************************************************/
        Project proj = this.getProject();
        // These properties must be defined in the Ant project. A missing driver name makes
        // Class.forName fail inside the try below, and that is reported as a failure to save.
        String dbJdbcDriver = proj.getProperty("eot.db.jdbc.driver");
        String dbJdbcString = proj.getProperty("eot.db.jdbc.string");
        String dbUser = proj.getProperty("eot.db.user");      // usuario do banco
        String dbPass = proj.getProperty("eot.db.pass");      // senha

        Connection mysqlConnection = null;
        PreparedStatement psExists = null;
        PreparedStatement psInsert = null;
        PreparedStatement psUpdate = null;
        try{
            // Loading the class lets a JDBC driver register itself with DriverManager before
            // getConnection looks one up.
            Class.forName(dbJdbcDriver);
            mysqlConnection = DriverManager.getConnection(dbJdbcString,dbUser,dbPass);
            // Auto-commit is off, so the lookup and the following insert or update become visible
            // together at commit, or are undone by the rollback in the catch block.
            mysqlConnection.setAutoCommit(false);

            // verifica existencia do registro
            StringBuilder sqlExist = new StringBuilder();
            sqlExist.append(" SELECT ");
            sqlExist.append("	1 ");
            sqlExist.append(" FROM ");
            sqlExist.append("	buildsistema ");
            sqlExist.append(" WHERE ");
            sqlExist.append("	versao = ? ");
            sqlExist.append("	AND build = ? ");

            // versao and build together identify the row; the query only tells whether at least
            // one such row exists.
            psExists= mysqlConnection.prepareStatement(sqlExist.toString());
            psExists.setString(1,versao);
            psExists.setLong(2,nroBuild);
            ResultSet rsExists = psExists.executeQuery();

            // Existing row: revision, counter and timestamp are overwritten, while versao and
            // build stay as the key.
            if(rsExists.next()){ //se sim atualiza
                StringBuilder sqlUpd = new StringBuilder();
                sqlUpd.append(" UPDATE ");
                sqlUpd.append("  buildsistema ");
                sqlUpd.append(" SET ");
                sqlUpd.append("	 revisaosvn = ?, ");
                sqlUpd.append("  nrocompilacao = ?, ");
                sqlUpd.append("  dhcompilacao = ? ");
                sqlUpd.append(" WHERE ");
                sqlUpd.append("	 versao = ? ");
                sqlUpd.append("	 AND build = ? ");

                psUpdate = mysqlConnection.prepareStatement(sqlUpd.toString());

                psUpdate.setLong(1,nroRevisaoSVN);
                psUpdate.setInt(2,nroCompilacao);
                psUpdate.setTimestamp(3,timestampCmp);
                psUpdate.setString(4,versao);
                psUpdate.setLong(5,nroBuild);

                psUpdate.executeUpdate();
            }else{//senao insere
                // New row: all five columns come from the task attributes and the values parsed
                // above.
                StringBuilder sqlInsert = new StringBuilder();
                sqlInsert.append(" INSERT INTO  ");
                sqlInsert.append("	buildsistema( ");
                sqlInsert.append("		versao, ");
                sqlInsert.append("		build, ");
                sqlInsert.append("		revisaosvn, ");
                sqlInsert.append("		dhcompilacao, ");
                sqlInsert.append("		nrocompilacao ");
                sqlInsert.append("	)");
                sqlInsert.append("	values(?, ?, ?, ?, ?)");

                psInsert = mysqlConnection.prepareStatement(sqlInsert.toString());
                psInsert.setString(1,versao);
                psInsert.setLong(2,nroBuild);
                psInsert.setLong(3,nroRevisaoSVN);
                psInsert.setTimestamp(4,timestampCmp);
                psInsert.setInt(5,nroCompilacao);

                psInsert.executeUpdate();
            }
            mysqlConnection.commit();
            // The summary prints the parsed timestamp as day/month/year with 24-hour time,
            // followed by the raw dhCmp text for comparison.
            SimpleDateFormat stdDtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            StringBuilder stb = new StringBuilder();
            stb.append("-> Processso concluído!");
            stb.append("\n             Versão: ").append(versao);
            stb.append("\n              Build: ").append(build);
            stb.append("\n            Revisao: ").append(revisaoSVN);
            stb.append("\n     Dt. Compilação: ").append(stdDtFormat.format(timestampCmp));
            stb.append("\n        (").append(dhCmp).append(")");
            System.out.println(stb.toString());
        }catch(Exception e){
            // Rollback is tried only if a connection was opened. An exception from rollback itself
            // is swallowed, so the BuildException carries the original cause.
            try{
            	if(mysqlConnection != null){
            		mysqlConnection.rollback();
            	}
            }catch (Exception e1) {}
            e.printStackTrace();
            // The message tells the user that the earlier build steps finished and only saving the
            // compilation data failed.
            throw new BuildException(
            	"O processo de compilação e upload dos pacotes foram concluídos com sucesso, "+
            	"mas houve um erro ao salvar as informações de compilação!", e);
        }finally{
            // Statements that were never prepared are still null when they reach TaskUtils.close,
            // as is the connection if opening it failed.
            TaskUtils.close(psExists);
            TaskUtils.close(psInsert);
            TaskUtils.close(psUpdate);
            TaskUtils.close(mysqlConnection);
        }
    }

//    Getters/setters
    
    public String getVersao(){
        return versao;
    }
    public void setVersao(String versao){
        this.versao = versao;
    }
    public String getBuild(){
        return build;
    }
    public void setBuild(String build){
        this.build = build;
    }
    public String getDhCmp(){
        return dhCmp;
    }
    public void setDhCmp(String dhCmp){
        this.dhCmp = dhCmp;
    }
    /**
     * Receives the attribute as text. A parse failure, including null, stores 0 instead of failing
     * the build, so "12" gives 12 and "abc" gives 0.
     */
    public void setNroCompilacao(String nroCompilacao){
        try{
            this.nroCompilacao = Integer.valueOf(nroCompilacao);
        }catch(NumberFormatException nfe){
            this.nroCompilacao = 0;
        }
    }
    public String getRevisaoSVN(){
        return revisaoSVN;
    }
    public void setRevisaoSVN(String revisaoSVN){
        this.revisaoSVN = revisaoSVN;
    }

    public static void main(String []args){
        SaveCmpSVNRevTask saveCmpInfo = new SaveCmpSVNRevTask();
        saveCmpInfo.setVersao("3.0.0");
        saveCmpInfo.setBuild("777");
        saveCmpInfo.setDhCmp("15/01/2002 18:00:01");
        saveCmpInfo.setRevisaoSVN("123456");
        saveCmpInfo.execute();
    }
}
