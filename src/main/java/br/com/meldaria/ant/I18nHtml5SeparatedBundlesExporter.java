/*
 * Turns the .properties bundles under <i18nProjectPath>/locale/<locale> into JSON files, one per
 * bundle name, under <destPath>/<locale>. Bundles of modules named in defaultBundlesList go into
 * the defaultBundlesFolder subfolder, unless module.bundle appears in the exception list. Each
 * JSON file is an object keyed by module.bundle, or by the bare bundle name for files at the top
 * of the locale folder. An existing file is read and extended rather than replaced, so same-named
 * bundles from different modules end up together in one file. The attributes must be set before
 * execute, and the exception list is parsed when it is set.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class I18nHtml5SeparatedBundlesExporter extends Task {
	
	private final static String P_VARIABLE = "\\{(\\d)\\}";
	
	private String i18nProjectPath;
	private String locale;
	private String destPath;
	private String defaultBundlesFolder;
	private String defaultBundlesList;
	/**
	 * Maps a module name to the bundle names that stay in the main folder even though the module
	 * is a default one.
	 */
	private Map<String, List<String>> defaultBundlesExceptionMap;
	/**
	 * Set by execute before any bundle is processed; processBundle writes non-default bundles
	 * here.
	 */
	private File destPathFile;
	/**
	 * Created on first use and cached, so the directory is made only once per run.
	 */
	private File defaultBundlesFile;
	
	public void setI18nProjectPath(String i18nProjectPath) {
		this.i18nProjectPath = i18nProjectPath;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public void setDestPath(String destPah) {
		this.destPath = destPah;
	}
	
	public void setdefaultBundlesFolder(String defaultBundlesFolder) {
		this.defaultBundlesFolder = defaultBundlesFolder;
	}
	
	public void setdefaultBundlesList(String defaultBundlesList) {
		this.defaultBundlesList = defaultBundlesList;
	}
	
	/**
	 * For example "Controls.Charts,DWF.NumericField" gives {Controls: [Charts], DWF:
	 * [NumericField]}. Each entry needs the module.bundle form: an entry without a dot makes
	 * exceptionData[1] throw, and anything after a second dot is ignored.
	 */
	public void setDefaultBundlesExceptionList(String defaultBundlesExceptionList) {
		this.defaultBundlesExceptionMap = new HashMap<String, List<String>>();
		List<String> exceptionList = Arrays.asList(defaultBundlesExceptionList.split(","));
		for (String exception : exceptionList) {
			String[] exceptionData = exception.split("\\.");
			if (defaultBundlesExceptionMap.containsKey(exceptionData[0])) {
				defaultBundlesExceptionMap.get(exceptionData[0]).add(exceptionData[1]);
			} else {
				List<String> exceptions = new ArrayList<String>();
				exceptions.add(exceptionData[1]);
				defaultBundlesExceptionMap.put(exceptionData[0], exceptions);
			}
		}
	}
	
	@Override
	public void execute() throws BuildException {
		try {
			if (i18nProjectPath == null) this.setI18nProjectPath(getProject().getBaseDir().getPath());
			
			String i18nFolderPath = this.i18nProjectPath + "/locale/" + locale;
			
			File i18nFolder = new File(i18nFolderPath);
			File[] modules = i18nFolder.listFiles();
			
			// Unlike the single-file exporter, an empty locale folder also fails the build.
			if(modules == null || modules.length == 0) {
				throw new BuildException("Não encontramos nenhum módulo no diretório de i18n!");
			}
			
			this.destPathFile = new File(this.destPath, locale);
			destPathFile.mkdirs();
			
			// At least one default module is required, so an unset or blank defaultBundlesList
			// stops the build.
			List<String> defaultList = this.getDefaultBundlesList();
			
			if(defaultList.isEmpty()) {
				throw new BuildException("A lista de módulos padrão está vazia!");
			}
			
			for (File module : modules) {
				String moduleName = module.getName();
				if (module.isDirectory()) {
					File[] bundles = module.listFiles();
					// A module directory holding no files fails the build instead of being
					// skipped.
					if (bundles != null && bundles.length != 0) {
						for (File bundle : bundles) {
							processBundle(bundle, moduleName, isDefaultModule(defaultList, moduleName));
						}
					} else {
						throw new BuildException("O módulo: " + moduleName + " não contém bundles!");
					}
				} else {
					// A top-level file is checked against the default list by its name up to the
					// first dot, and passes no module name, so no exception entry can apply to it.
					processBundle(module, isDefaultModule(defaultList, moduleName));
				}
			}	
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	
	/**
	 * Compares only the text before the first dot: Geral.properties is checked as Geral, and a
	 * directory name without dots is checked as is.
	 */
	private boolean isDefaultModule(List<String> defaultModules, String name) {
		String processedName = null;
		if(name.indexOf(".") > -1) {
			processedName = name.split("\\.")[0];
		} else {
			processedName = name;
		}
		
		return defaultModules.contains(processedName);
	}
	
	private File getDefaultBundlesFolder() {
		if(this.defaultBundlesFile == null) {
			this.defaultBundlesFile = new File(getDefaultBundlesPath());
			// mkdir creates only the last level; destPath/locale already exists because execute
			// ran mkdirs on it.
			defaultBundlesFile.mkdir();
		}
		
		return defaultBundlesFile;
	}
	
	private String getDefaultBundlesPath() {
		return this.destPath + "//" + locale + "//" + defaultBundlesFolder;
		
	}
	
	private List<String> getDefaultBundlesList() {
		List<String> defaultBundles = null;
		if (this.defaultBundlesList == null || this.defaultBundlesList.isEmpty()) {
			defaultBundles = new ArrayList<String>(); 
		} else {
			defaultBundles = new ArrayList<String>(Arrays.asList(this.defaultBundlesList.split(",")));
		}
		// Drops empty names, for example "SanDB,,DWF" gives [SanDB, DWF]; names are not trimmed,
		// so " DWF" would not match the DWF folder.
		defaultBundles.removeAll(Arrays.asList("", null));
		return defaultBundles;
	}
	
	private void processBundle(File bundle, boolean isDefault) throws Exception {
		this.processBundle(bundle, null, isDefault);
	}
	
	private void processBundle(File bundle, String moduleName, boolean isDefault) throws Exception {
		if (!bundle.getName().endsWith(".properties")) return;
		
		String bundleName = getBundleName(bundle);
		// A bundle listed as an exception for its module goes to the main folder even though its
		// module is a default one.
		isDefault = isDefault && !isException(moduleName, bundleName);
		String bundleFileName = bundleName + ".json";
		
		JsonObject jsBundle = new JsonObject();
		
		Properties bundleProp = new Properties();
		FileInputStream bundleIn = new FileInputStream(bundle);
		bundleProp.load(bundleIn);
		bundleIn.close();
		
		Iterator<Entry<Object, Object>> entries = bundleProp.entrySet().iterator();
		
		while (entries.hasNext()) {
			Entry<Object, Object> entry = entries.next();
			String key = (String) entry.getKey();
			// Same repair as in the single-file exporter: the ISO-8859-1 text from Properties.load
			// is decoded again as UTF-8.
			String value = new String(((String)entry.getValue()).getBytes("ISO-8859-1"), "UTF-8");
			
			// Entries whose key or value StringUtils.getEmptyAsNull maps to null are left out of
			// the JSON.
			if (StringUtils.getEmptyAsNull(key) != null && StringUtils.getEmptyAsNull(value) != null) {
				value = value.replaceAll(P_VARIABLE, "{{p$1}}");
				value = value.replaceAll("\n", "<br>");
				jsBundle.addProperty(key, value);
			}
		}
		
		JsonObject rootJson = null;
		File destFile = null;
		
		if(isDefault) {
			destFile = new File(this.getDefaultBundlesFolder(), bundleFileName);
		} else {
			destFile = new File(this.destPathFile, bundleFileName);
		}

		// Merging with the existing file lets Controls/Grid.properties and DWF/Grid.properties
		// share Grid.json under the keys Controls.Grid and DWF.Grid. It also means keys written by
		// an earlier run remain unless the file is removed first.
		if (destFile.exists()) {
			JsonParser parser = new JsonParser();
			InputStreamReader destReader = new InputStreamReader(new FileInputStream(destFile), Charset.forName("UTF-8"));
			JsonElement element = parser.parse(destReader);
			destReader.close();
			// A file holding JSON null starts a fresh object; any other content must be a JSON
			// object for the cast to succeed.
			if(!element.isJsonNull()) {
				rootJson = (JsonObject) element;
			} else {
				rootJson = new JsonObject();
			}
		} else {
			rootJson = new JsonObject();
		}
		
		String propertyName = null;
		
		if (moduleName != null) {
			propertyName = moduleName + "." + bundleName;
		} else {
			propertyName = bundleName;
		}
		
		// A key already present, for example from an earlier run, is replaced by the bundle just
		// read.
		rootJson.add(propertyName, jsBundle);
		
		this.writeJsonToFile(destFile, rootJson);
		
	}
	
	/**
	 * Writes the whole merged object in UTF-8, replacing the file's previous content.
	 */
	private void writeJsonToFile(File destFile, JsonObject rootJson) throws FileNotFoundException, IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFile);
			OutputStreamWriter os = new OutputStreamWriter(fos, Charset.forName("UTF8"));
			BufferedWriter w = new BufferedWriter(os);
			w.write(rootJson.toString());
			w.flush();
			w.close();
		} finally {
			EnvironmentUtil.close(fos);
		}
	}

	/**
	 * True only when the module has an exception list that names this bundle; a null module name,
	 * as passed for top-level files, finds no entry.
	 */
	private boolean isException(String moduleName, String bundleName) {
		if(this.defaultBundlesExceptionMap != null && this.defaultBundlesExceptionMap.containsKey(moduleName)) {
			if(this.defaultBundlesExceptionMap.get(moduleName).contains(bundleName)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Same rule as in the single-file exporter: only the text after the last dot is removed.
	 */
	private String getBundleName(File bundle) {
		String bundleName = bundle.getName();
		int index = bundleName.lastIndexOf(".");
		if (index > -1) {
			return bundleName.substring(0, bundleName.lastIndexOf("."));
		} else {
			return bundleName;
		}
	}
	
	/**
	 * Runs the export once for each of three locales, building a fresh exporter each time with the
	 * same paths, default modules and exceptions.
	 */
	public static void main(String[] args) throws Exception {
		List<String> locales = Arrays.asList("pt_BR", "en_US", "es_ES");
		
		for (String locale : locales) {
			System.out.println("gerando bundles do locale: " + locale);
			I18nHtml5SeparatedBundlesExporter exporter = new I18nHtml5SeparatedBundlesExporter();
			exporter.setI18nProjectPath("D:/sk-java/workspaces/trunk/SnkI18n");
			exporter.setDestPath("D:/sk-java/workspaces/trunk/SnkI18n/build-js");
			exporter.setdefaultBundlesFolder("default");
			exporter.setdefaultBundlesList("SanDB,Controls,DWF,Sanutil,Geral");
			exporter.setDefaultBundlesExceptionList("Controls.Charts,Controls.Filter,Controls.QueryBuilder,Controls.CronSyntaxSelector,Controls.BPMDiagram,Controls.Dashboard,DWF.NumericField,SanDB.DynamicFilterPanel,SanDB.Dynaform");
			exporter.setLocale(locale);
			exporter.execute();
		}
	}
}
