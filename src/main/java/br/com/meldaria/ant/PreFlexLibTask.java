package br.com.meldaria.ant;

import br.com.meldaria.ant.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A classe PreFlexLibTask itera nos arquivos do src, separando as classes flex dos resources,
 * e gera o build a partir do template substituindo $classes e $resources.
 */
public class PreFlexLibTask extends Task {
	
	private String template;
	private String src;
	private String outputDir;

	/**
	 * Lists every file under src. Flex files become dotted class names separated by spaces for
	 * $classes. Any other file becomes an include-file element for $resources.
	 */
	@Override
	public void execute() {
		
		BufferedReader input = null;
		BufferedWriter output = null;
		
		try {
			List<File> files = FileUtil.listFiles(new File(this.src));
			
			StringBuffer classes = new StringBuffer();
			StringBuffer resources = new StringBuffer();
			
			for (File file : files) {

				String filePath = file.getPath();
				
				System.out.println(filePath);
				
				if (FileUtil.isFlexFile(filePath)) {

					classes.append(this.processClassFileName(filePath));
					classes.append(" ");
				} else {
					
					String resPath = this.processResourceFileName(filePath);

					// The name is relative to src and path is prefixed with src. For src "lib" and
					// file "lib\img\a.png", this gives name="img/a.png" path="lib/img/a.png".
					resources.append("<include-file name=\"");
					resources.append(resPath);
					resources.append("\" path=\"");
					resources.append(this.src);
					resources.append("/");
					resources.append(resPath);
					resources.append("\"/>");
				}
			}
			
			// verifica se ha classes
			if (classes.length() == 0) {
				throw new Exception("Não foram encontradas classes válidas em " + this.src);
			}
			
			StringBuffer buildFile = new StringBuffer();
			
			input = new BufferedReader(new FileReader(this.template));
			// Lendo o template
			String line;
			// readLine drops the template's own line endings, so the output uses the separator of
			// the machine running the build.
			while ((line = input.readLine()) != null) {
				
				buildFile.append(line);
				buildFile.append(System.getProperty("line.separator"));
			}

			// substituindo $classes
			com.meldaria.util.StringUtils.replaceString("$classes", classes.toString(), buildFile, false);
			
			// substituindo $resources
			com.meldaria.util.StringUtils.replaceString("$resources", resources.toString(), buildFile, false);
			
			// saida
			String outputFilePath = "build-flex.xml";
			
			// With no outputDir, build-flex.xml is written relative to the working directory.
			if (this.outputDir != null) {
				
				StringBuffer path = new StringBuffer();
				path.append(this.outputDir);
				path.append("/");
				path.append(outputFilePath);
				
				outputFilePath = path.toString();
			}

			output = new BufferedWriter(new FileWriter(outputFilePath));
			output.write(buildFile.toString());
			output.flush();
		} catch (Exception e) {

			throw new BuildException(e);
		} finally {
			
			try {
				if (input != null) {
					input.close();
				}
				
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Defini o template
	 * 
	 * @param template o path do template
	 */
	public void setTemplate(String template) {
		
		this.template = template;
	}

	/**
	 * Defini o src
	 * 
	 * @param src o path do src
	 */
	public void setSrc(String src) {
		
		this.src = src;
	}

	/**
	 * Defini o outputDir
	 * 
	 * @param outputDir o path do outputDir
	 */
	public void setOutputDir(String outputDir) {
		
		this.outputDir = outputDir;
	}
	
	/**
	 * Processa o nome do arquivo de classe
	 *  
	 * @param filePath o path do arquivo
	 * @return o nome qualificado da classe
	 */
	private String processClassFileName(String filePath) {
		
		StringBuffer className = new StringBuffer();
		
		// path/className.as -> path/className
		className.append(filePath.substring(new File(this.src).getPath().length() + 1, filePath.lastIndexOf(".")));
		
		// path/className -> path.className (separator == '.')
		String separator = File.separator;
		
		com.meldaria.util.StringUtils.replaceString(separator, ".", className, true);

		return className.toString();
	}
	
	/**
	 * Processa o nome do arquivo de resource
	 * 
	 * @param filePath o path do arquivo
	 * @return o path relativo do resource
	 */
	private String processResourceFileName(String filePath) {
		
		StringBuffer path = new StringBuffer();
		
		path.append(filePath.substring(new File(this.src).getPath().length() + 1));
		
		// Windows separators become '/', so resource paths look the same on every platform.
		com.meldaria.util.StringUtils.replaceString("\\", "/", path, true);
		
		return path.toString();
	}
}
