package br.com.meldaria.ant;

import br.com.meldaria.ant.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A classe PreFlexTask itera nos arquivos de aplicacao flex e, para cada um, gera uma tarefa mxmlc
 * a partir do template. A tag applications associa cada fonte (atributo src) a uma tarefa de
 * compilacao (atributo compileTask).
 */
public class PreFlexTask extends Task {
	
	private String template;
	private String src;
	private String outputDir;
	
	private static final String DEFAULT_TARGET_NAME = "compile-flex-app";

	/**
	 * Keeps each mxmlc element of the template's first target as a template keyed by taskName. It
	 * then emits one filled copy per application file in place of the target's content.
	 */
	@Override
	public void execute() {
		
		BufferedReader input = null;
		BufferedWriter output = null;
		
		try {
			List<File> files = FileUtil.listAppFiles(new File(this.src));
			
			// Lendo o template
			SAXBuilder sax = new SAXBuilder();
			Document templateDocument = sax.build(new File(this.template));
			
			// obtem o target
			Element targetElement = templateDocument.getRootElement().getChild("target"); 

			@SuppressWarnings("unchecked")
			Map<String, Element> mxmlcElements = new HashMap<String, Element>();
			
			Iterator<Element> ite = targetElement.getChildren("mxmlc").iterator();
			
			while (ite.hasNext()) {
				
				Element mxmlcElement = ite.next();
				
				// An mxmlc without taskName is keyed as DEFAULT_TARGET_NAME. A later mxmlc with
				// the same key replaces an earlier one. The attribute is removed so it does not
				// reach the output.
				String taskName = mxmlcElement.getAttributeValue("taskName");
				
				if (taskName == null) {
					
					taskName = DEFAULT_TARGET_NAME;
				} else {
				
					mxmlcElement.removeAttribute("taskName");
				}
				
				mxmlcElements.put(taskName, mxmlcElement);
			}
			
			// preenche o mapa com as definicoes de compilacao intermediaria
			Element applicationsElement = targetElement.getChild("applications");
			Map<String, String> mxmlcBySource = new HashMap<String, String>();
			
			if (applicationsElement != null) {
				
				List<Element> applicationElementList = applicationsElement.getChildren("application");
				
				for (Element applicationElement : applicationElementList) {
					
					// src must equal the path relative to the src directory, as
					// processAppFlexFiles builds it with the platform separator. compileTask must
					// equal a template's taskName. A repeated src keeps the last entry.
					String target = applicationElement.getAttributeValue("compileTask");
					String src = applicationElement.getAttributeValue("src");

					mxmlcBySource.put(src, target);
				}			
			}
			
			// limpa o conteudo do target
			targetElement.removeContent();
			
			// adicionando as tarefas
			StringBuffer mxmlcTask = new StringBuffer();
			XMLOutputter out = new XMLOutputter();
			
			for (File file : files) {

				String filePath = file.getPath();
				
				System.out.println(filePath);

				String appFileName = this.processAppFlexFiles(filePath);
				
				String taskName = null;
				
				if (mxmlcBySource.containsKey(appFileName)) {

					taskName = mxmlcBySource.get(appFileName);
				} else {
					
					taskName = DEFAULT_TARGET_NAME;
				}
				
				Element compileTemplateElement = mxmlcElements.get(taskName);
				
				StringBuffer compileTemplate = new StringBuffer();
				// Each generated task starts on a new line with CRLF.
				compileTemplate.append("\r\n" + out.outputString(compileTemplateElement));

				// substituindo nomes fontes e swf
				com.meldaria.util.StringUtils.replaceString("$flexApp", appFileName, compileTemplate, false);
				// "sub/App.mxml" gives "sub/App.swf".
				com.meldaria.util.StringUtils.replaceString("$flexSwf", this.processSwfName(appFileName), compileTemplate, false); 
				
				mxmlcTask.append(compileTemplate);
			}
			
			// substituindo as tasks do target
			targetElement.setText("${__templateContent__}\r\n");
			
			// substituindo tasks
			StringBuffer strTemplate = new StringBuffer();
			strTemplate.append(out.outputString(templateDocument));
			
			com.meldaria.util.StringUtils.replaceString("${__templateContent__}", mxmlcTask.toString(), strTemplate, false);
			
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
			output.write(strTemplate.toString());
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
	 * Processa os arquivos flex
	 * 
	 * @param filePath o path do arquivo flex
	 * @return o path do arquivo relativo ao src
	 */
	private String processAppFlexFiles(String filePath) {
		
		// The file must lie under src. One extra character is cut for the separator.
		return filePath.substring(new File(src).getPath().length() + 1);
	}
	
	/**
	 * Processa o nome do swf
	 * 
	 * @param appFileName o nome do arquivo da aplicacao
	 * @return o nome do swf
	 */
	private String processSwfName(String appFileName) {
		
		StringBuffer swfName = new StringBuffer();
		
		swfName.append(appFileName.substring(0, appFileName.lastIndexOf(".")));
		swfName.append(".swf");
		
		return swfName.toString();
	}
}
