/*
 * Converts the .properties bundles under <i18nProjectPath>/locale/<locale> into one JSON object
 * written as UTF-8 to <destPath>/<locale>/<fileName>. Each subdirectory becomes a module object
 * keyed by its directory name, holding one object per bundle file, while .properties files lying
 * directly in the locale folder become top-level bundle objects. Values are reshaped for
 * templates: {n} placeholders become {{pn}} and newlines become <br>.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class I18nHtml5Exporter extends Task {
	
	/**
	 * Matches a single digit in braces; {12} has two digits and is left unchanged.
	 */
	private final static String P_VARIABLE = "\\{(\\d)\\}";
	
	private String i18nProjectPath;
	private String locale;
	private String destPath;
	private String fileName;
	
	public void setI18nProjectPath(String i18nProjectPath) {
		this.i18nProjectPath = i18nProjectPath;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public void setDestPath(String destPah) {
		this.destPath = destPah;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void execute() throws BuildException {
		try {
			
			// Without an explicit path the Ant project's base directory is used.
			if (i18nProjectPath == null) 
				this.setI18nProjectPath(getProject().getBaseDir().getPath());
			
			String i18nFolderPath = this.i18nProjectPath + "/locale/" + locale;
			
			File i18nFolder = new File(i18nFolderPath);
			File[] modules = i18nFolder.listFiles();
			// listFiles returns null when the locale folder does not exist or is not a directory.
			if (modules == null) {
				throw new BuildException("Não encontramos nenhum módulo no diretório de i18n");
			} else {
				JsonObject destJson = new JsonObject();
				for (File module : modules) {
					String moduleName = module.getName();
					if (module.isDirectory()) {
						JsonObject moduleJson = new JsonObject();
						File[] bundles = module.listFiles();
						// A module whose listing fails is left out; an empty directory is still
						// added as an empty object.
						if (bundles != null) {
							for (File bundle : bundles) {
								processBundle(bundle, moduleJson);
							}							
							destJson.add(moduleName, moduleJson);
						}
					} else {
						processBundle(module, destJson);
					}
				}
				File destPathFile = new File(this.destPath, locale);
				// Creates the locale folder under destPath so the output file can be opened.
				destPathFile.mkdirs();
				FileOutputStream fos = null;
				try {
					File destDir = new File(destPathFile, this.fileName);
					fos = new FileOutputStream(destDir);
					Charset utf8 = Charset.forName("UTF8");
					OutputStreamWriter os = new OutputStreamWriter(fos, utf8);
					BufferedWriter w = new BufferedWriter(os);
					w.write(destJson.toString());
					w.flush();
					w.close();
				} finally {
					EnvironmentUtil.close(fos);
				}
			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	private void processBundle(File bundle, JsonObject parentJson) throws Exception {
		// Files that are not .properties are ignored, in module folders and at the top level
		// alike.
		if (!bundle.getName().endsWith(".properties")) return;
		
		String bundleName = getBundleName(bundle);
		
		Properties bundleProp = new Properties();
		FileInputStream bundleIn = new FileInputStream(bundle);
		bundleProp.load(bundleIn);
		bundleIn.close();
		
		JsonObject jsObj = new JsonObject();
		Iterator<Entry<Object, Object>> entries = bundleProp.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<Object, Object> entry = entries.next();
			String key = (String) entry.getKey();
			// Properties.load(InputStream) decodes bytes as ISO-8859-1; turning the text back into
			// those bytes and decoding them as UTF-8 restores files saved in UTF-8, so é stored as
			// two bytes comes back as one character.
			String value = new String(((String)entry.getValue()).getBytes("ISO-8859-1"), "UTF-8");
			
			// For example "Olá {0}" becomes "Olá {{p0}}".
			value = value.replaceAll(P_VARIABLE, "{{p$1}}");
			value = value.replaceAll("\n", "<br>");
			jsObj.addProperty(key, value);
		}
		parentJson.add(bundleName, jsObj);
	}

	/**
	 * Strips only the last extension: Geral.properties gives Geral, and a.b.properties gives a.b.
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
	
	public static void main(String[] args) throws Exception {
	}
}
