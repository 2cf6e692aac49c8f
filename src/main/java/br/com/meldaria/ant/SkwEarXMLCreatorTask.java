/*
 * Ant task that writes application.xml and jboss-app.xml into destDir for an EAR, using four Ant
 * path references. The path setters resolve reference ids through the project, and execute reads
 * all four lists, so every path attribute must name an existing reference. application.xml is
 * declared as version 1.4 with an xsi:schemaLocation. It lists web modules, ejb modules and
 * distinct library jars by file name under web/, ejb/ and lib/. jboss-app.xml holds a loader
 * repository named after earName and one service module per service path entry. Both files are
 * deleted and rewritten on each execute.
 */
package br.com.meldaria.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Task para geração do application.xml e do jboss-app.xml para uso
 * de EAR's do MeldariaW.
 * 
 *
 */
public class SkwEarXMLCreatorTask extends Task{

	private Path webPath;
	private Path ejbPath;
	private Path libPath;
	private Path servicePath;
	private String destDir;
	private String earName;
	
	public Path getWebPath() {
		return webPath;
	}
	public void setWebPath(String webPath) {
		// The attribute is a reference id, not a path string; an unknown id leaves the field null.
		this.webPath = (Path)getProject().getReference(webPath);
	}
	
	public Path getEjbPath() {
		return ejbPath;
	}
	public void setEjbPath(String ejbPath) {
		this.ejbPath = (Path)getProject().getReference(ejbPath);
	}
	
	public Path getServicePath() {
		return servicePath;
	}
	public void setServicePath(String servicePath) {
		this.servicePath = (Path)getProject().getReference(servicePath);
	}

	public Path getLibPath() {
		return libPath;
	}
	public void setLibPath(String libPath) {
		this.libPath = (Path)getProject().getReference(libPath);
	}
	
	public String getDestDir() {
		return destDir;
	}
	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}
	public String getEarDestDir() {
		return destDir;
	}
	
	public void setEarName(String earName) {
		this.earName = earName;
	}

	public void execute(){
		
		this.createApplicationXml();//gera o application.xml
		
		this.createJBossAppXml();//gera o jboss-app.xml
		
	}

	/**
	 * Gera o application.xml
	 */
	private void createApplicationXml(){

		Element app = new Element("application");//raiz
		
		// The xsi prefix is declared on the root so the attribute below is written as
		// xsi:schemaLocation; the application element itself stays in no namespace.
		Namespace xsiNS = Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
		app.addNamespaceDeclaration(xsiNS);
		app.setAttribute(new Attribute("schemaLocation","http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd",xsiNS));
		app.setAttribute("version","1.4");
		
		Element displayName = new Element("display-name"); //display-name
		displayName.setText("MeldariaW");
		app.addContent(displayName);
		
		app.addContent(new Comment("Web's"));
		for(String path : webPath.list()){//monta webs
			String warFileName = "web/"+extractFileName(path);
			Element webModuleElem = createWebModule(warFileName);
			app.addContent(webModuleElem);
		}
		
		app.addContent(new Comment("EJB's"));
		for(String path : ejbPath.list()){//monta ejb's
			String ejbFileName = "ejb/"+extractFileName(path);
			// Unlike libraries, EJB archives get an ejb element, giving
			// <module><ejb>ejb/name</ejb></module>.
			Element ejbModuleElem = createModule("ejb",ejbFileName);
			app.addContent(ejbModuleElem);
		}

		app.addContent(new Comment("Libraries"));
		String [] libPaths = libPath.list();
		Set<String> libsSet = new TreeSet<String>();
		/* adiciona libs no aplication.xml (não permite paths
		 duplicados, ex. opencsv-1.8.jar) */
		for(String libPath:libPaths){
			// Duplicates are detected by file name alone, and output keeps path order with the
			// first entry for each name.
			String libFileName = this.extractFileName(libPath);
			if(!libsSet.contains(libFileName)){
				libsSet.add(libFileName);
				
				String libFilePath = "lib/"+libFileName;
				Element libFileElem = createModule("java",libFilePath);
				app.addContent(libFileElem);
			}
		}
		
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		File appXmlFile = new File(this.destDir,"application.xml");
		// The result of delete is ignored; FileOutputStream creates or truncates the file anyway.
		appXmlFile.delete();
		try{
			FileOutputStream fos = new FileOutputStream(appXmlFile);
			out.output(app,fos);
			fos.close();
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	/**
	 *	Cria o jboss-app.xml
	 */
	private void createJBossAppXml(){
		Element jbossAppElem = new Element("jboss-app");
		
		Element loaderRepElem = new Element("loader-repository");
		// Prefix plus earName, so "app.ear" gives br.com.meldaria:archive=app.ear; an unset
		// earName gives the text "null".
		loaderRepElem.setText("br.com.meldaria:archive="+this.earName);
		jbossAppElem.addContent(loaderRepElem);
		
		// Each service path entry adds <module><service>service/name</service></module> after the
		// loader repository.
		String [] servPaths = servicePath.list();
		for(String path:servPaths){
			String servNodeFileName = "service/"+extractFileName(path);
			Element servNodeElem = this.createModule("service",servNodeFileName);
			jbossAppElem.addContent(servNodeElem);
		}

		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		File jbAppXmlFile = new File(this.destDir,"jboss-app.xml");
		jbAppXmlFile.delete();
		try{
			FileOutputStream fos = new FileOutputStream(jbAppXmlFile);
			out.output(jbossAppElem,fos);
			fos.close();
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	
	/**
	 * A type other than "web" wraps one element named after the type, so ("java","lib/a.jar")
	 * gives <module><java>lib/a.jar</java></module>.
	 */
	private Element createModule(String moduleType, String filePath){
		if("web".equals(moduleType)){
			return this.createWebModule(filePath);
		}
		
		Element moduleElem = new Element("module");
		Element moduleTypeElem = new Element(moduleType);
		moduleTypeElem.setText(filePath);
		
		moduleElem.addContent(moduleTypeElem);
		return moduleElem;
	}
	
	/**
	 * Web modules need the nested web and web-uri shape, so "web/x.war" gives
	 * <module><web><web-uri>web/x.war</web-uri></web></module>.
	 */
	private Element createWebModule(String warPath){
		Element moduleElem = new Element("module");
		Element webElem = new Element("web");
		
		moduleElem.addContent(webElem);
		
		Element webUriElem = new Element("web-uri");
		webUriElem.setText(warPath);
		webElem.addContent(webUriElem);
		
		return moduleElem;
	}

	/**
	 * Obtem o nome do arquivo de acordo com qualquer caminho 
	 * (no caso de linux e windows).
	 */
	private String extractFileName(String path){
		// Backslashes become slashes so both separators split alike. With no separator,
		// lastIndexOf returns -1 and the whole string is kept; C:\libs\a.jar gives a.jar.
		String filePath = path.replace("\\", "/");
		return filePath.substring(filePath.lastIndexOf("/")+1);
	}

}
