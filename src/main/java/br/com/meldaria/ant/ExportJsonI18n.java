/*
 * Implements an Ant task that dumps whole Oracle tables into one JSON file. execute checks the
 * locale, destFilePath and tables attributes, then handles each comma-separated table name in
 * turn. For each table it opens its own connection from host, porta, servico, usuario and senha,
 * and asks getColumnsPk for the primary-key columns. It then reads every row and builds a
 * String-to-String map whose extra values are themselves JSON text. Only after all tables succeed
 * does it write the list of maps to destFilePath.
 */
package br.com.meldaria.ant;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileWriter;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.ant.Task;

public class ExportJsonI18n extends Task {
	

	/**
	 * Gson needs these TypeTokens to keep the generic element types when it serializes a
	 * collection or map, because erasure removes them from the runtime class.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
	
	private static final Type COLLECTION_TYPE = new TypeToken<Collection<String>>() {}.getType();
	
	private static final Type NESTED_COLLECTION_TYPE = new TypeToken<Collection<Collection<String>>>() {}.getType();
	
	private static final Gson gson = new Gson();
	

	private String locale;

	private String destFilePath;

	private String destDir;

	private String host;

	private int porta;

	private String senha;

	private String servico;

	private String usuario;
	
	private String tables;
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getTables() {
		return tables;
	}

	public void setTables(String tables) {
		this.tables = tables;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getDestFilePath() {
		return destFilePath;
	}

	public void setDestFilePath(String destFilePath) {
		this.destFilePath = destFilePath;
	}
	

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	/**
	 * Runs the export directly, without an Ant project, using fixed settings for a two-table
	 * export to a local file.
	 */
	public static void main(String... args) {
		ExportJsonI18n i18nExp = new ExportJsonI18n();
		
		i18nExp.setHost("192.168.0.210");
		i18nExp.setPorta(1521);
		i18nExp.setServico("ORCL");
		i18nExp.setUsuario("DESJAVA");
		i18nExp.setSenha("CHANGE_ME");
		i18nExp.setLocale("PT_BR");
		i18nExp.setTables("TDDI18N, TDDCAMI18N");
		i18nExp.setDestFilePath("d:/temp/i18n.json");
		
		i18nExp.execute();
	}
	
	/**
	 * host, porta, servico, usuario and senha are not checked here, so a missing one shows up only
	 * as a connection failure inside the loop.
	 */
	@Override
	public void execute() {
		if (locale == null || locale.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo 'locale' deve ser informado");
		}
		if (destFilePath == null || destFilePath.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo 'destFilePath' deve ser informado");
		}
		if (tables == null || tables.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo 'tables' deve ser informado");
		}
		
		// StringTokenizer skips empty tokens between adjacent commas, and the trim check below
		// skips blank ones, so "A, ,B" yields only A and B.
		StringTokenizer tabTok = new StringTokenizer(tables,",");
		Collection<Map<String, String>> registers = new ArrayList<Map<String, String>>();
		
		while (tabTok.hasMoreTokens()) {
			String tableName = tabTok.nextToken().trim();
			if ("".equals(tableName.trim())) {
				continue;
			}
			
			// Each table gets its own connection, which the finally block closes whether the table
			// succeeds or fails.
			Connection conn = null;
			try {
				// The table name is a key holding the fixed value TDDI18N; pkColmuns, columnsNames
				// and values are added later as JSON strings, so the output nests JSON text inside
				// JSON.
				Map<String, String> tableRegister = new HashMap<String, String>();
				tableRegister.put(tableName, "TDDI18N");
				
				// Loading the driver class registers it with DriverManager; the URL uses the thin
				// host:port:SID form, e.g. host, 1521 and ORCL.
				Class.forName("oracle.jdbc.driver.OracleDriver");
				String jdbcString = "jdbc:oracle:thin:@" + host + ":" + porta + ":" + servico;
				
				conn = DriverManager.getConnection(jdbcString, usuario, senha);
				
				
				//colunas pk do metadata
				String jsonPks = gson.toJson(getColumnsPk(tableName,conn), COLLECTION_TYPE);
				tableRegister.put("pkColmuns", jsonPks);
				
				
				// varre os registros
				ResultSet rs = conn.prepareStatement("SELECT * FROM  " + tableName).executeQuery();
				
				Collection<String> columnsNames = new ArrayList<String>();
				ResultSetMetaData metadata = rs.getMetaData();
				final int columnsCount = metadata.getColumnCount();
				// JDBC column indexes are 1-based, so the loop runs from 1 to columnsCount
				// inclusive.
				for (int i = 1; i <= columnsCount; i++) {
					columnsNames.add(metadata.getColumnName(i));
				}
				tableRegister.put("columnsNames", gson.toJson(columnsNames, COLLECTION_TYPE));
				
				
				Collection<Collection<String>> values = new ArrayList<Collection<String>>();
				while (rs.next()) {
					Collection<String> regvalue = new ArrayList<String>();
					for (int i = 1; i <= columnsCount; i++) {
						// Every value is read as a string whatever its SQL type, and SQL NULL
						// becomes a null element in the row list.
						regvalue.add(rs.getString(i));
					}
					values.add(regvalue);
					
				}
				
				try {
					rs.close();
				} catch (Exception e) {
				}
				
				tableRegister.put("values", gson.toJson(values, NESTED_COLLECTION_TYPE));
				registers.add(tableRegister);
				// The map is serialized and parsed back, and the column names recovered from it
				// are printed to standard output; the parsed copy is used for nothing else.
				String json = gson.toJson(tableRegister, MAP_TYPE);
				
				//serializa e deserializa ...
				Map<String, String> deserializedRegister = gson.fromJson(json, MAP_TYPE);
				
				Collection<String> deserializedColumnsNames = gson.fromJson(deserializedRegister.get("columnsNames"), COLLECTION_TYPE);
				for (String columnName : deserializedColumnsNames) {
					System.out.println(columnName);
				}
				
			} catch (Exception e) {
				// Any failure on one table aborts the whole export, and because the file is
				// written only after the loop, nothing reaches destFilePath.
				throw new IllegalStateException("Erro ao exportar informações i18n", e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		// The file is overwritten with the JSON array of all table maps, in the order the tables
		// were listed.
		try {
			FileWriter fw = new FileWriter(destFilePath);
			fw.write(gson.toJson(registers));
			fw.close();
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao gravar " + destFilePath, e);
		}
	}

	/**
	 * The schema pattern is the upper-cased user name, so keys are searched in the connecting
	 * user's schema and usuario must be set. The table name must match the stored case for the
	 * lookup to find anything, and a table without a primary key yields an empty list.
	 */
	private Collection<String> getColumnsPk(String tablename, Connection conn ) throws Exception {
		//AllPrimaryKeys => atributos da PK
		ResultSet rsPk = conn.getMetaData().getPrimaryKeys(conn.getCatalog() ,usuario.toUpperCase(), tablename); //nome tabela
		 
		Collection<String> pks = new ArrayList<String>();
		
		
		while(rsPk.next()) {
			pks.add(rsPk.getString("COLUMN_NAME"));  
		} 
		
		try {
			rsPk.close();
		} catch (Exception e) {
		}
		
		return pks;
	}
	
	
}
