/*
 * Connects to a database over JDBC using properties set by Ant, asks SkwNewsFinder for four groups
 * of ItemModificacao for one version and company, and writes them as one JSON object to
 * outputFile. The first three groups come from getItensBacklog keyed by Classificacao when source
 * is "backlog", otherwise from getItens keyed by Nivel. The bug-fix group always comes from
 * getItens. When every group is empty nothing is written, and the connection is closed on every
 * path.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.skwjsonnews.ItemModificacao;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder.Classificacao;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder.Empresa;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder.Linha;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder.Nivel;
import br.com.meldaria.ant.skwjsonnews.SkwNewsFinder.OrderBy;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tools.ant.Task;

public class SkwJsonNewsTask extends Task {

	private String outputFile;
	private String jdbcUrl;
	private String jdbcDriver;
	private String dbUser;
	private String dbPass;
	private String skwVersion;
	/**
	 * Holds one of two constants chosen by setEmpresa from the Ant attribute string.
	 */
	private Empresa empresa;
	private String source;

	public void execute() {
		Connection connection = null;
		try {
			System.out.println("Exportando novidades para a versão: " + this.skwVersion);
			// The driver class named by jdbcDriver is instantiated and registered so DriverManager
			// can serve jdbcUrl; an unknown name fails here and is wrapped below.
			Driver driver = (Driver) Class.forName(jdbcDriver).newInstance();
			DriverManager.registerDriver(driver);
			connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPass);
			SkwNewsFinder newsFinder = new SkwNewsFinder(connection);

			// Insertion order of the LinkedHashMap becomes the key order in the JSON: new
			// products, news, implementations, then bug fixes.
			Map<String, Map<String, Collection<ItemModificacao>>> novidades = new LinkedHashMap<String, Map<String, Collection<ItemModificacao>>>();

			// Calling equals on the literal means a null source takes the else branch instead of
			// throwing, as does any value other than "backlog".
			if("backlog".equals(this.source)) {
				novidades.put("Novos Produtos", newsFinder.getItensBacklog(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Classificacao.NovosProdutos));
				novidades.put("Novidades", newsFinder.getItensBacklog(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Classificacao.Novidade));
				novidades.put("Implementações", newsFinder.getItensBacklog(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Classificacao.Implementacao));

			} else { // padrão mantém a lógica atual
				novidades.put("Novos Produtos", newsFinder.getItens(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Nivel.NovosProdutos));
				novidades.put("Novidades", newsFinder.getItens(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Nivel.Novidade));
				novidades.put("Implementações", newsFinder.getItens(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Nivel.Implementacao));
			}

			novidades.put("Correções de Erros", newsFinder.getItens(this.skwVersion, OrderBy.Modulo, Linha.Java, this.empresa, Nivel.Correcao));

			// semItens stays true only while every group is empty; one non-empty group makes it
			// false and the file is written.
			boolean semItens = true;
			for (Map<String, Collection<ItemModificacao>> itens : novidades.values()) {
				semItens = semItens && itens.isEmpty();
			}
			if (semItens) {
				StringBuilder msg = new StringBuilder();
				msg.append("Não há itens de 'Correção de Erro' ou 'Novidades' da ");
				msg.append(this.empresa);
				msg.append(" para a versão ");
				msg.append(this.skwVersion);
				System.out.println(msg.toString());
				return;
			}

			// Gson turns the nested maps into a JSON object keyed by group label, each holding the
			// inner map's keys.
			String novidadesJson = new Gson().toJson(novidades);
			File novidadesFile = new File(this.outputFile);
			BufferedWriter bw = new BufferedWriter(new FileWriter(novidadesFile));
			bw.write(novidadesJson);
			bw.close();
		} catch (Exception e) {
			// Any failure, from driver loading through the queries to the file write, becomes an
			// unchecked exception carrying the cause, which Ant reports as a failed task.
			throw new IllegalStateException("Erro ao gerar documentação", e);

		} finally {
			// Errors from close are swallowed so they cannot replace the exception or result of
			// the work above.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Runs the task outside Ant by assigning the fields directly, once per entry in versoes,
	 * writing one file named after each version.
	 */
	public static void main(String... args) throws Exception {
		SkwJsonNewsTask task = new SkwJsonNewsTask();
        String versoes[] = {"3.14.0"};

    	for (String versao : versoes) {
    		task.outputFile = "D:\\temp\\" + versao + "_news.json";
    		task.jdbcDriver = "oracle.jdbc.driver.OracleDriver";
    		task.jdbcUrl = "jdbc:oracle:thin:@192.168.0.243:1521:ORCL";
    		task.dbUser = "mgeweb";
    		task.dbPass = "<DB_PASSWORD>";
    		task.skwVersion = versao;
    		task.empresa = Empresa.Meldaria;
    		task.source = "backlog";
			task.execute();
		}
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

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	/**
	 * Matching is case-insensitive against one constant's name; any other value, including null,
	 * falls back to the other constant.
	 */
	public void setEmpresa(String empresaStr) {
		this.empresa = Empresa.Jiva.toString().equalsIgnoreCase(empresaStr) ? Empresa.Jiva : Empresa.Meldaria;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
