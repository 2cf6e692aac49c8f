/*
 * Builds one CSS file per theme by filling a shared template with each theme's own variables. The
 * theme directories are the subdirectories of assetsDir, skipping any named CVS. For each theme,
 * vars.txt is read into a map, and every $[name] placeholder in the template is replaced with its
 * value. The theme's optional append.css is then added, and the result is written to destDir as
 * the theme name plus ".css". The readers and the writer are reused across themes and closed once
 * more in the finally block, and any failure aborts the whole task as a BuildException.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The three attributes are set by Ant through the setters and must all be given before execute
 * runs.
 */
public class BuildCSSThemeTask extends Task {
	private String	assetsDir;
	private String	destDir;
	private String	templateFile;
	
	public void execute() {
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			for(File themeDir: getThemeDirectories(new File(assetsDir))) {
				String themeName = themeDir.getName();
				String line;
				String [] arrStr;
				Map<String, String> vars = new HashMap<String, String>();
				String varsFile = assetsDir + "/" + themeName + "/vars.txt";
				
				br = new BufferedReader(new FileReader(varsFile));
				
				while((line = br.readLine()) != null) {
					// Only lines with exactly one '=' are kept, so "a=b=c", lines without '=' and
					// "a=" (a trailing empty part is dropped by split) are silently ignored.
					arrStr = line.split("=");
					
					if(arrStr.length == 2) {
						vars.put(arrStr[0].trim(), arrStr[1].trim());
					}
				}
				br.close();
				
				// Put after vars.txt is read, so it overrides any assets.dir defined there and
				// points at this theme's directory.
				vars.put("assets.dir", assetsDir + "/" + themeName);
				
				br = new BufferedReader(new FileReader(templateFile));
				
				{
					String lineSeparator = System.getProperty("line.separator");
					StringBuilder outStr = new StringBuilder();
					// The lazy prefix makes group 1 the first "$[...]" on the line and group 2 its
					// name without brackets, and matches() needs the rest of the line to match
					// too.
					Pattern pattern = Pattern.compile(".*?(\\$\\[([^\\]]+)\\]).*");
					Matcher matcher;
					String varName;
					
					while((line = br.readLine()) != null) {
						matcher = pattern.matcher(line);
						
						// Each pass emits the text before the placeholder plus its value, then
						// rescans only the remainder, so inserted values are never expanded again;
						// "a $[x] b $[y]" with x=1, y=2 gives "a 1", then " b 2", then an empty
						// tail.
						while(matcher.matches()) {
							varName = matcher.group(2);
							
							if(vars.containsKey(varName)) {
								outStr.append(line.substring(0, matcher.start(1)))
								.append(vars.get(varName));
								matcher = pattern.matcher(line = line.substring(matcher.end(1)));
							} else {
								// A placeholder missing from vars.txt stops the build for every
								// theme, not just this one.
								throw new IllegalStateException("A variável '" + varName + "' não foi definida no arquivo '" + varsFile);
							}
						}
						outStr.append(line);
						
						outStr.append(lineSeparator);
					}
					br.close();
					
					// append.css is optional: only a missing file is ignored, while other read
					// errors still abort the task.
					try {
						br = new BufferedReader(new FileReader(assetsDir + "/" + themeName + "/append.css"));
						
						while((line = br.readLine()) != null) {
							outStr.append(line).append(lineSeparator);
						}
						br.close();
					} catch(FileNotFoundException ignoredException) {}
					
					// Overwrites any earlier output for this theme, and destDir must already
					// exist.
					bw = new BufferedWriter(new FileWriter(destDir + "/" + themeName + ".css"));

					bw.write(outStr.toString());
					bw.flush();
					bw.close();
				}
			}
		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			try {
				if(br != null) {
					br.close();
				}
				if(bw != null) {
					bw.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setAssetsDir(String assetsDir) {
		this.assetsDir = assetsDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}
	
	// Método para buscar somente diretórios
	private List<File> getThemeDirectories(final File dirPath) throws FileNotFoundException {
		// The FileNotFoundException that this method declares can only come from this check.
		FileUtil.validateDirectory(dirPath);
		
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = dirPath.listFiles();
		
		// listFiles returns null on an I/O error, which then simply yields no themes.
		if(filesAndDirs == null) {
			return result;
		}
		
		for (File file : filesAndDirs) {
			if(file.isDirectory()) {
				if(!file.getName().equals("CVS")) { // Retira os diretórios do CVS
					result.add(file);
				}
			}
		}
		
		return result;
	}
}
