/*
 * An Ant task that compiles each .mxml file at the top level of srcPath into a .swf with the Flex
 * OEM compiler API. It skips the whole run when no tracked source file changed since the last
 * successful run. SourceInfoList compares the path and modification time of every matching file
 * under srcPath with the snapshot in list_files.tmp under compInfoStorePath. The snapshot is
 * rewritten only after all applications have built. Each application's incremental compile state
 * is saved as <name>.tmp in that directory and reloaded next time, while the SWC cache is kept in
 * a static field. Two linking configurations, one using runtime shared libraries and one static,
 * are built once per task instance and chosen per application.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.FileUtil;

import flex2.tools.oem.Application;
import flex2.tools.oem.Configuration;
import flex2.tools.oem.LibraryCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Task;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Compila o cliente flex a partir do mxml
 */
public class SNKFlexCompiler extends Task {

	/**
	 * One tracked file: its path and last-modified time in milliseconds, stored as the line "path
	 * modified" with a single space between.
	 */
	private static class SourceInfo {

		private static final String SEPARATOR = " ";

		private String path;
		private long modified;

		private SourceInfo(String path, long modified) {
			super();
			this.path = path;
			this.modified = modified;
		}

		@Override
		public String toString() {
			return path + SEPARATOR + modified;
		}
		
		/**
		 * A path containing a space splits into more than two parts, so the line is dropped
		 * (null); a non-numeric time throws NumberFormatException. Example: "src/A.mxml 12345"
		 * gives path src/A.mxml, modified 12345.
		 */
		private static SourceInfo fromString(String s) {
			SourceInfo si = null;
			
			if(s != null) {
				String[] parts = s.split(SEPARATOR);
				if(parts.length == 2) {
					si = new SourceInfo(parts[0], Long.parseLong(parts[1]));
				}
			}
			
			return si;
		}
	}

	/**
	 * Holds the previous run's snapshot (persistentList, read in the constructor) and the current
	 * disk state (currentList). loadCurrentList must run before hasChanged or flush, which both
	 * read currentList.
	 */
	private class SourceInfoList {

		private File listFile;
		private Map<String, SourceInfo> currentList;
		private Map<String, SourceInfo> persistentList;

		private SourceInfoList(File listFile) throws Exception {
			this.listFile = listFile;
			this.persistentList = new HashMap<String,SNKFlexCompiler.SourceInfo>();

			// With no list file the persistent map stays empty, so any non-empty source tree
			// counts as changed; forceCompile relies on this by deleting the file.
			if (listFile.exists()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(listFile));

					String line;

					while ((line = reader.readLine()) != null) {
						SourceInfo si = SourceInfo.fromString(line);
						if(si != null) {
							persistentList.put(si.path, si);
						}
					}
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
		}

		/**
		 * Writes the current snapshot, not the old one, so the next run compares against the
		 * sources that were just compiled. HashMap order makes the line order unspecified.
		 */
		private void flush() throws Exception {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(listFile));

				for (SourceInfo si : currentList.values()) {
					writer.write(si.toString() + LINE_SEPARATOR);
				}

				writer.flush();
		
			} finally {
				if (writer != null) {
					writer.close();
				}				
			}
		}

		/**
		 * A size difference catches added or removed files. With equal sizes, every current path
		 * present with the same time means both maps hold the same entries.
		 */
		private boolean hasChanged() {

			if (persistentList.size() != currentList.size()) {
				return true;
			}

			for (SourceInfo currentInfo :currentList.values() ) {
				SourceInfo persistentInfo = persistentList.get(currentInfo.path);
				
				if (persistentInfo == null) {
					return true;
				}

				if (persistentInfo.modified != currentInfo.modified) {
					return true;
				}
			}

			return false;
		}

		private void loadCurrentList(File rootDir) {
			currentList = new HashMap<String, SourceInfo>();

			FileFilter filter = new FileFilter() {

				@Override
				public boolean accept(File f) {
					String fileName = f.getName();

					// The snapshot file is excluded by name wherever it sits in the tree.
					if (LIST_FILES_NAME.equals(f.getName())) {
						return false;
					}

					if (f.isDirectory()) {
						return true;
					}
					
					int sepPos = fileName.lastIndexOf(".");

					if (sepPos == -1) {
						return false;
					}

					String ext = fileName.substring(sepPos);

					// ext keeps its dot and is looked up as a substring of the joined list: ".css"
					// is found, ".txt" gives -1.
					if (".mxml.as.png.css.jpg.swf.gif".indexOf(ext) > -1) {
						return true;
					}
					
					return false;
				}
			};

			for(File f : FileUtil.allFilesRecurve(rootDir, filter)) {
				String fName = f.getPath();
				
				// Keyed by getPath(), which follows how srcPath was written, so the same file
				// named by a relative and by an absolute path counts as two entries.
				currentList.put(fName, new SourceInfo(fName, f.lastModified()));
			}
		}
	}

	private static final String LIST_FILES_NAME = "list_files.tmp";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String FILE_SEPARATOR = "/";

	private Configuration rslLinkedConfig;
	private Configuration staticLinkedConfig;
	/**
	 * Static, so compiled SWC data is shared between applications and between task instances in
	 * the same JVM.
	 */
	private static LibraryCache swcCache;
	
	private String compInfoStorePath;
	private String flexHome;
	private String outPutPath;
	private String rslURLBase;
	private String srcPath;
	private String storeDir;
	private String swcHome;
	private String useStaticLinkAppNames;
	private String[] libNames;
	private boolean forceCompile;
	private boolean onlyDefaultMeldariaApplication;
	private String nameSufix;
	
	@Override
	public void execute() {
		try {

			if (storeDir == null) {
				throw new IllegalAccessException("Informe o atributo 'storeDir'.");
			}
			
			// Text after the last '-' of storeDir: "app-1.2" gives "1.2"; with no '-', lastIndexOf
			// is -1 and the whole string is used.
			String versao = this.storeDir.substring(this.storeDir.lastIndexOf("-") + 1);
			// Boolean.getBoolean reads a JVM system property, not an Ant property. When it is set,
			// versao "1.2" and buildNumber 40 give the suffix "-1.2b40".
			boolean sufixarFlex = Boolean.getBoolean("sufixarFlex");
			
			this.nameSufix = "";
			
			if(sufixarFlex) {
				this.nameSufix = "-"+versao+"b"+this.getProject().getProperty("buildNumber");
			}
			

			// Defaults to <user.home>/compilerFlex/<storeDir>.
			if (compInfoStorePath == null) {
				compInfoStorePath = System.getProperty("user.home") + FILE_SEPARATOR + 
						"compilerFlex" + FILE_SEPARATOR + storeDir;
			}

			File storeDir = new File(compInfoStorePath);

			if (!storeDir.exists()) {
				if (!storeDir.mkdirs()) {
					throw new Exception("Impossível criar: " + storeDir.toString());
				}
			}

			File srcDir = new File(srcPath);

			SourceInfoList infoList = null;
			
			File listSourcesFile = new File(compInfoStorePath, LIST_FILES_NAME);
			
			// Deleting the snapshot forces a rebuild, but the per-application .tmp stores are
			// still loaded below.
			if(listSourcesFile.exists() && forceCompile) {
				listSourcesFile.delete();
			}
			
			infoList = new SourceInfoList(listSourcesFile);
			infoList.loadCurrentList(srcDir);

			// Returns without compiling or touching the output directory.
			if (!infoList.hasChanged()) {
				System.out.println("Os fontes de '" + srcPath
						+ "' não foram alterados desde a última compilação.");
				return;
			}

			File outPutDir = new File(outPutPath);

			if (outPutDir.exists()) {
				outPutDir.delete();
			}
			
			outPutDir.mkdirs();
			
			// Old .swf files are removed first, so removed applications or a changed suffix leave
			// no stale output.
			File[] oldSwfs = outPutDir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".swf");
				}
			});
			
			if(oldSwfs != null) {
				for (File oSwf : oldSwfs) {
					oSwf.delete();
				}
			}

			File[] src = srcDir.listFiles();
			// listFiles returns null when srcPath is not a readable directory; qtd -1 then skips
			// the loop, and the snapshot is still flushed.
			int qtd = -1;

			if (src != null) {
				qtd = src.length;
			}

			for (int i = 0; i < qtd; i++) {

				// Only the second dot-separated part is checked: "Main.mxml" compiles, while
				// "Main.test.mxml" gives "test" and is skipped. Subdirectories are not searched.
				String[] fileNameParts = src[i].getName().split("\\.");
				if (src[i].isFile() && fileNameParts.length > 1 && "mxml".equals(fileNameParts[1])) {
					
					// A single top-level mxml whose root element is not one of the accepted names
					// aborts the whole run.
					if(onlyDefaultMeldariaApplication && !isDefaultMeldariaApplicationOrModule(src[i])) {
						throw new Exception("Arquivo inválido '" + src[i].getPath() +
								"'. A pasta 'src' do projeto flex deve conter somente 'DefaultMeldariaApplication'.");
					}
					
					Application app = new Application(src[i]);

					File persistentStore = new File(compInfoStorePath, fileNameParts[0] + ".tmp");

					if (persistentStore.exists()) {
						FileInputStream storeIn = new FileInputStream(persistentStore);
						app.load(storeIn);
						storeIn.close();
					} else {
						persistentStore.createNewFile();
					}
					
					app.setSwcCache(swcCache);	   			

					// Substring match on the attribute text: with "Main.mxml,Other.mxml",
					// Main.mxml is linked statically. A null attribute puts every application on
					// runtime shared libraries.
					app.setConfiguration(getConfiguration(
							app, useStaticLinkAppNames == null
									|| useStaticLinkAppNames.indexOf(src[i].getName()) == -1));
									
									
					// The configuration object is cached and shared, so this locale setting
					// applies to every application that uses it.
					app.getConfiguration().setLocale(new String[] {"pt_BR", "en_US"});

					// Base name plus suffix, e.g. Main with "-1.2b40" becomes Main-1.2b40.swf.
					app.setOutput(new File(outPutPath, fileNameParts[0] + nameSufix + ".swf"));

					// true asks for an incremental build; a result of zero or less counts as
					// failure.
					long ret = app.build(true);

					if (ret <= 0) {
						throw new IllegalStateException(
								"Não foi possível compilar o arquivo: " + (src[i].getAbsolutePath()));
					}

					// State is saved only after a successful build, and the updated SWC cache is
					// passed on to the next application.
					FileOutputStream storeOut = new FileOutputStream(persistentStore);
					app.save(storeOut);
					storeOut.close();
					swcCache = app.getSwcCache();
				}
			}
			
			// An exception from any application skips this flush, so the next run still sees
			// changes and compiles again.
			infoList.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	public static void main(String[] args) {
		try {
			File outputSwf = new File("D:\\SK-JAVA\\AS\\jbossAS-405\\server\\default\\deploy\\swbcotacao.war\\flex");



			File[] swfs = outputSwf.listFiles();
			if(swfs != null) {
				for(File swf : swfs) {
					if(swf.getName().endsWith(".swf")) {
						swf.delete();
					}
				}
			}

			

			File baseDir = new File("D:\\SK-JAVA\\workspace\\trunk\\Cotacao-VC-Flex");
			
			
			SNKFlexCompiler task = new SNKFlexCompiler();
			
			task.setOutPutPath(outputSwf.getAbsolutePath());
			task.setRslURLBase("/mge/flex/lib");
			task.setSrcPath(new File(baseDir,"src").getAbsolutePath());
			task.setSwcHome("D:\\SK-JAVA\\workspace\\trunk\\api_sankhya\\flex");			
			task.setFlexHome("D:\\SK-JAVA\\flex-3.6");
			task.setLibNames("framework,datavisualization,sanutil-fx,google-fx,controls,sandb-fx,commons-fx,dashboard-fx,extensoes-fx,map_flex_1_20,analytics,as3corelib,as3crypto");
			task.setStoreDir("cotacao");
			task.setForceCompile(true);
			task.execute();

		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void setCompInfoStorePath(String compInfoStorePath) {
		this.compInfoStorePath = compInfoStorePath;
	}


	public void setFlexHome(String flexHome) {
		this.flexHome = flexHome;
	}

	public void setForceCompile(boolean forceCompile) {
		this.forceCompile = forceCompile;
	}

	/**
	 * Splits on commas and trims each name: "a, b" gives ["a", "b"]. Null leaves the previous list
	 * in place.
	 */
	public void setLibNames(String strLibNames) {
		if (strLibNames != null) {
			this.libNames = strLibNames.split(",");

			for(int i=0; i < libNames.length; i++){
				libNames[i]= libNames[i].trim();
			}
		}
	}

	public void setOnlyDefaultMeldariaApplication(boolean onlyDefaultMeldariaApplication) {
		this.onlyDefaultMeldariaApplication = onlyDefaultMeldariaApplication;
	}


	public void setOutPutPath(String outPutPath) {
		this.outPutPath = outPutPath;
	}


	public void setRslURLBase(String rslURLBase) {
		this.rslURLBase = rslURLBase;
	}


	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}


	public void setStoreDir(String storeDir) {
		this.storeDir = storeDir;
	}

	public void setSwcHome(String swcHome) {
		this.swcHome = swcHome;
	}


	public void setUseStaticLinkAppNames(String useStaticLinkAppNames) {
		this.useStaticLinkAppNames = useStaticLinkAppNames;
	}

	/**
	 * Builds each configuration lazily from the first application's default configuration and
	 * reuses it, so libraries are added only once per instance. The RSL variant marks the SWCs as
	 * external and loads them at runtime from rslURLBase; the static variant links the Flex
	 * framework libraries and the listed SWCs.
	 */
	private Configuration getConfiguration(Application app, boolean useRSL) {

		if (useRSL) {
			if (rslLinkedConfig == null) {
				rslLinkedConfig = app.getDefaultConfiguration();
				
				if (libNames != null && libNames.length > 0){
					rslLinkedConfig.addExternalLibraryPath(getExternalLibrary(swcHome, libNames));
					rslLinkedConfig.addRuntimeSharedLibraries(getStrRSLs(rslURLBase + "/", libNames));
				}
			}
			return rslLinkedConfig;
		}

		if (staticLinkedConfig == null) {
			
			String flexLibsPath =  flexHome + "/" + "frameworks" + "/" + "libs";

			staticLinkedConfig = app.getDefaultConfiguration();

			staticLinkedConfig.addLibraryPath(new File[] { new File(flexLibsPath), new File(flexLibsPath, "player") });
			
			if (libNames != null && libNames.length > 0) {
				staticLinkedConfig.addLibraryPath(getExternalLibrary(swcHome, libNames));
			}
		}
				
		return staticLinkedConfig;
	}

	private File[] getExternalLibrary(String path, String[] libNames) {
		File[] arr = new File[libNames.length];

		for (int i = 0; i < libNames.length; i++) {
			// The placeholder is removed for the SWC file: "commons$P{VERSION_SUFIX}" becomes
			// <swcHome>/commons.swc.
			String libName = libNames[i].replace("$P{VERSION_SUFIX}", "");
			arr[i] = new File(path, libName + ".swc");
		}
		return arr;
	}

	private String[] getStrRSLs(String path, String[] libNames) {
		String[] arr = new String[libNames.length];
		
		for (int i = 0; i < libNames.length; i++) {
			// Here the placeholder takes the suffix: with path "/lib/" and "-1.2b40",
			// "commons$P{VERSION_SUFIX}" becomes "/lib/commons-1.2b40.swf".
			String libName = libNames[i].replace("$P{VERSION_SUFIX}", nameSufix);
			arr[i] = path + libName + ".swf";
		}
		
		return arr;
	}
	
	private boolean isDefaultMeldariaApplicationOrModule(File file) throws Exception {
		
		SAXBuilder sb = new SAXBuilder();
		
		// Parses the whole file with JDOM; getName returns the local name, so any namespace prefix
		// on the root is ignored.
		Element mainEl = sb.build(file).getRootElement();
		
		String rootElemName = mainEl.getName();
		
		if(!"DefaultMeldariaApplication".equals(rootElemName) &&
				!"Module".equals(rootElemName)) {
			return false;
		}
		
		return true;
	}

}
