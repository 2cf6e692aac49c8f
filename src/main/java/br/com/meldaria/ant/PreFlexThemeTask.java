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
 * A classe PreFlexThemeTask itera nos arquivos css de tema e, para cada um, replica o bloco
 * de compilacao do template, substituindo $themeCSS e $themeSwf.
 */
public class PreFlexThemeTask extends Task {
	
	private String template;
	private String src;
	private String outputDir;
	
	private static final String START_REPLICABLE_BLOCK = "<!-- Start replicable block  -->";
	private static final String END_REPLICABLE_BLOCK = "<!-- End replicable block  -->";

	@Override
	public void execute() {
		
		BufferedReader input = null;
		BufferedWriter output = null;
		
		try {
			List<File> files = FileUtil.listCSSFiles(new File(this.src));
			
			StringBuffer buildFile = new StringBuffer();
			
			input = new BufferedReader(new FileReader(this.template));
			// Lendo o template
			String line;
			// The template is rejoined with the same separator used to locate and later replace
			// the block, so the block text matches buildFile exactly.
			String lineSeparator = System.getProperty("line.separator");
			
			while ((line = input.readLine()) != null) {
				
				buildFile.append(line);
				buildFile.append(lineSeparator);
			}
			
			int startIndex = buildFile.indexOf(START_REPLICABLE_BLOCK);
			int endIndex = buildFile.indexOf(END_REPLICABLE_BLOCK);
			
			String compileTemplate = null;
			
			// The text between the markers, excluding the markers themselves, is replicated. If
			// either marker is missing, the first mxmlc element is used instead. The +9 keeps the
			// 8 characters of "</mxmlc>" plus the one character after it.
			if (startIndex > -1 && endIndex > -1) {
				
				compileTemplate = buildFile.substring(startIndex + START_REPLICABLE_BLOCK.length(), endIndex);
			} else {
			
				compileTemplate = buildFile.substring(buildFile.indexOf("<mxmlc"), buildFile.indexOf("</mxmlc>") + 9);
			}
			
			// adicionando as tarefas
			StringBuffer mxmlcTask = new StringBuffer();
			
			for (File file : files) {
				
				// Placeholders in earlier copies are already replaced, so replacing all
				// occurrences only affects the copy just appended.
				mxmlcTask.append(compileTemplate);
				
				// substituindo os swf e css
				final String cssName = file.getName();
				// The match ignores case: "Dark.CSS" gives "Dark.swf".
				final String swfName = cssName.replaceAll("(?i)\\.css$", ".swf");

				com.meldaria.util.StringUtils.replaceString("$themeCSS", cssName, mxmlcTask, true);
				com.meldaria.util.StringUtils.replaceString("$themeSwf", swfName, mxmlcTask, true);
			}
			
			// substituindo tasks
			com.meldaria.util.StringUtils.replaceString(compileTemplate, mxmlcTask.toString(), buildFile, false);
			
			// saida
			String outputFilePath = "build-flex.xml";
			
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
}
