/*
 * Exports the database's data dictionary to a timestamped mgeDD_*.xml file in destDir, unless an
 * up-to-date export already exists. execute checks destDir and skwFullVersion and sets up the
 * ServiceLocator connection from the connection fields. It then asks getPrevailingExportation
 * whether the newest existing export is still current. If it is, that file is stamped with
 * skwFullVersion and the task returns without exporting. Otherwise XMLExporterRunnable runs with
 * DDExportHandlerImpl, whose onFinnish writes the XML and, when manterApenasExpAtual is set,
 * deletes older exports. Any error in the up-to-date check only leads to a full export, and
 * ServiceLocator is closed in every case.
 */
package br.com.meldaria.ant;

import br.com.meldaria.dwf.model.exporta.XMLExporterRunnable;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DBConfig;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ExportDDTask extends Task {

	private String destDir;
	private String host;
	private String senha;
	private String servico;
	private String usuario;
	private String skwFullVersion;
	private int porta;
	/**
	 * When true, every other matching export in destDir is deleted after a new one is written.
	 */
	private boolean manterApenasExpAtual = false;
	
	@Override
	public void execute() {
		
		if(destDir == null || destDir.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo destDir não foi setado corretamente (nulo ou vazio)");			
		}
		
		if(skwFullVersion == null || skwFullVersion.trim().length() == 0) {
			throw new IllegalArgumentException("O atributo skwFullVersion não foi setado corretamente (nulo ou vazio)");			
		}
		
		try {
			DBConfig dbConfig = getDBConfig();
			
			// Must run before getPrevailingExportation, which takes its connection from
			// ServiceLocator.
			ServiceLocator.getInstanceConection(dbConfig, "br.com.meldaria");
			ServiceLocator.getInstance().setValidaPK(true);
			
			try {
				// A non-null result means a current export exists, and the method returns without
				// exporting.
				File exportacaoValida = getPrevailingExportation();
				
				if(exportacaoValida != null) {
					System.out.println(" Não é necessário gerar um novo Dicionário de Dados para: " + this.usuario);
					System.out.println(" Existe uma exportação atualizada: \n -> " + exportacaoValida.getPath());
					System.out.println("####################################################################\n\n");
					return;
				}
			} catch (Exception ignoredExption) {
				System.out.println("Aviso: Erro ao tentar encontrar exportação atualizada do Diconário de Dados.");
				System.out.println("####################################################################");
			}
			
			System.out.println("\n ***** Iniciando processo de Exportação de Dicionário de Dados \n");
			Map<String,Object> filtros = null;
			
			XMLExporterRunnable.DDExportHandler ddhandler =  new DDExportHandlerImpl();
			
			XMLExporterRunnable exporter = new XMLExporterRunnable(filtros, skwFullVersion, ddhandler);
			// run is called directly, so the export runs on the Ant thread before execute
			// continues.
			exporter.run();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException("Erro ao exportar Dicionário de Dados", e);
		} finally {
			try {
				// Runs on success, on the early return and on failure alike.
				ServiceLocator.getInstance().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getDestDir() {
		return destDir;
	}

	public String getHost() {
		return host;
	}

	public int getPorta() {
		return porta;
	}

	public String getSenha() {
		return senha;
	}

	public String getServico() {
		return servico;
	}

	public String getUsuario() {
		return usuario;
	}

	public static void main(String[] args) {
		
		ExportDDTask exportDD = new ExportDDTask();
		exportDD.setDestDir("D:\\temp");
		exportDD.setHost("192.168.0.193");
		exportDD.setPorta(1521);
		exportDD.setSkwFullVersion("2.12.0b1000");
		exportDD.setServico("ORCL");
		exportDD.setUsuario("DESJAVA");
		exportDD.setSenha("SENHA_PLACEHOLDER");
		exportDD.setManterApenasExpAtual(true);
		exportDD.execute();
		
	}
	
	/*	Verifica se a exportação mais recente é posterior a ultima atualização na base.
	 * 	Se houve uma atualização após a ultima exportação será necessario um nova exportação (retorna null).
	 * 	Caso contrário retorna a ultima exportação valida. */
	
	private File getPrevailingExportation() throws Exception {
		// The same pattern parses the export's dh_alter attribute, so that attribute must be
		// written as dd/MM/yyyy HH:mm:ss.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Connection conn = ServiceLocator.getInstance().getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MAX(DHALTER)AS ULTMOD FROM TAB_ALTER_DD");
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		Timestamp lastMofication = null;
		
		ResultSet rs = ps.executeQuery();
		// An aggregate MAX query returns a row even for an empty table, so the empty case arrives
		// as a null timestamp, which is handled further down.
		if (!rs.next()) {
			System.out.println("\n ** Aviso: Não foi encontrado registro de alteração do DD no banco.");
			ps.close();
			return null;
		}
		lastMofication = rs.getTimestamp(1);
		ps.close();
		
		if (lastMofication != null) {
			System.out.println("\n ** Ultima modificação no banco: " + sdf.format(lastMofication));
			rs.close();
			File destDir = new File(this.destDir);
			
			// This exception is caught in execute and only leads to a new export.
			if(!destDir.isDirectory()) {
				throw new IllegalArgumentException("O diretorio " + destDir.getAbsolutePath() + " não pôde ser encontrado");
			}
			
			FileFilter fileFilter = new DataDictionaryFileFilter();
			
			File [] existentDictionaries = destDir.listFiles(fileFilter);
			
			if(existentDictionaries != null && existentDictionaries.length >= 1) {
				File mostRecent = existentDictionaries[0];
				
				// Picks the newest file by modification time, not by name, because the dd-MM-yyyy
				// date in the name does not sort in date order.
				for(int i = 1; i < existentDictionaries.length; i++) {
					if(mostRecent.lastModified() < existentDictionaries[i].lastModified()) {
						mostRecent = existentDictionaries[i];
					}
				}
				
				FileInputStream fis = new FileInputStream(mostRecent);
				Document doc = new SAXBuilder().build(fis);
				
				Element root = doc.getRootElement();
				
				String usuarioAtt = root.getAttributeValue("usuario");
				// Parsed with the same dd/MM/yyyy HH:mm:ss pattern used for the database
				// timestamp.
				Timestamp dhAlterAtt = new Timestamp(sdf.parse(root.getAttributeValue("dh_alter")).getTime());
				
				fis.close();
				
				if(usuarioAtt == null || dhAlterAtt == null) {
					return null; //se não achar os atributos , necessário uma nova exportação
				}
				
				// The export counts only if it was made from the same database user
				// (case-insensitive) and its dh_alter is strictly later than the last change;
				// equal times force a new export.
				if(usuarioAtt.equalsIgnoreCase(this.usuario) && dhAlterAtt.after(lastMofication)){
					// The reused file is rewritten in place with the current skwFullVersion,
					// ISO-8859-1 encoding and two-space indent, which also makes it the newest
					// file by modification time.
					root.setAttribute("skwFullVersion", this.skwFullVersion);
					Format format = Format.getRawFormat();
					format.setEncoding("ISO-8859-1");
					format.setIndent("  ");
					
					XMLOutputter out = new XMLOutputter(format);
					OutputStream os = new FileOutputStream(mostRecent);
					out.output(doc, os);
					os.close();
					
					return mostRecent;
				}
			}
		} else {
			System.out.println("\n ** Aviso: Não foi encontrado registro de alteração do DD no banco.");
			return null;
		}
		return null;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	
	public String getSkwFullVersion() {
		return skwFullVersion;
	}
	
	public void setSkwFullVersion(String skwFullVersion) {
		this.skwFullVersion = skwFullVersion;
	}
	
	/**
	 * Accepts regular files whose name contains mgeDD_ followed by a date-time in the shape the
	 * handler writes, unless any exclude pattern also matches the name.
	 */
	private class DataDictionaryFileFilter implements FileFilter {

		/**
		 * Each entry is compiled as a regular expression, so a plain file name used here also
		 * matches itself, with its dots acting as wildcards.
		 */
		public Collection<String> regexExcludes = new ArrayList<String>();
		
		public DataDictionaryFileFilter() {
			
		}
		
		@Override
		public boolean accept(File file) {
			
			if(file == null || !file.isFile()) {
				return false;
			}
			
			String fileName = file.getName();
			
			Matcher m;
			
			for (String exclude : regexExcludes) {
				m = Pattern.compile(exclude).matcher(fileName);
				
				if(m.find()) {
					return false;
				}
			}
			
			// find() is used rather than matches(), so the name only has to contain this pattern,
			// and the unescaped '.' matches any character.
			m = Pattern.compile("mgeDD_" +"\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}.xml").matcher(fileName);
			
			return m.find();
		}
		
		public void addRegexExclude(String regexExclude) {
			this.regexExcludes.add(regexExclude);
		}
	}

	public boolean isManterApenasExpAtual() {
		return manterApenasExpAtual;
	}

	public void setManterApenasExpAtual(boolean manterApenasExpAtual) {
		this.manterApenasExpAtual = manterApenasExpAtual;
	}
	
	/**
	 * Reads the connection fields at call time, so all setters must be applied before execute.
	 */
	public DBConfig getDBConfig(){
		return new DBConfig(0, porta, host, usuario, senha, servico);
	}
	
	/**
	 * Callback for XMLExporterRunnable; onFinnish receives the finished XML text.
	 */
	private class DDExportHandlerImpl implements XMLExporterRunnable.DDExportHandler {

		@Override
		public void onFinnish(String xml) {
			
			// Minute resolution: two exports within the same minute write to the same file name,
			// and the second replaces the first.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm");
			
			String fileName ="mgeDD_" + df.format(new Date())  +".xml";
			
			File destDirFile = new File(destDir);
			
			if(!destDirFile.exists() || !destDirFile.isDirectory()) {
				throw new IllegalArgumentException("O atributo destDir nao aponta para um diretorio valido");
			}
			
			File expFile = new File(destDir, fileName);
			
			DataOutputStream ous = null;
			
			try {
				ous = new DataOutputStream(new FileOutputStream(expFile));
				// getBytes uses the platform's default charset.
				ous.write(xml.getBytes());
				ous.flush();
				ous.close();
				
				if (manterApenasExpAtual) {
					try {
						DataDictionaryFileFilter filter = new DataDictionaryFileFilter();
						// Excluding the new file's name means only older exports are listed for
						// deletion; the result of each delete is not checked.
						filter.addRegexExclude(fileName);
						File[] list = destDirFile.listFiles(filter);
						if (list != null) {
							System.out.print("\n\ndeletando exporações antigas...  ");
							for (int i = 0; i < list.length; i++) {
								list[i].delete();
							}
							System.out.print(" [ok]\n\n ");
						}
					} catch (Exception e) {
						// A failed cleanup is only reported, and the new export still counts as
						// done.
						System.out.print("\n ### Falha ao deletar exportações mais antigas ###");
						e.printStackTrace();
					}
				}
				System.out.println("#######  Exportação concluida: " + fileName + "   #######");
				System.out.println("   Base de Origem: " + usuario);
				System.out.println("         Salvo em: " + destDir);
				System.out.println("####################################################################\n\n");
				
			} catch (Exception e) {
				// Any failure while writing the file surfaces as a BuildException from the
				// exporter's callback.
				throw new BuildException("Erro ao salvar XML de Dicionário de Dados", e);
			}finally {
				EnvironmentUtil.close(ous);
			}
		}

		@Override
		public void onError(Throwable e) {
			// Exporter errors are printed and rethrown, so they fail the build.
			e.printStackTrace();
			throw new BuildException(e);
		}

		@Override
		public void onAbort() {
		}

		@Override
		public void logInfo(String msg) {
			// Progress messages from the exporter go straight to standard output.
			System.out.println(msg);
		}
	}

		
}
