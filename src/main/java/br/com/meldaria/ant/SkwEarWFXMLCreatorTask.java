/*
 * Ant task that writes application.xml and jboss-app.xml into destDir for an EAR. The three path
 * setters resolve Ant reference ids to Path objects through the project, so those references must
 * exist when the attributes are set. application.xml lists each web path entry as a web module
 * under web/, then each EJB entry and each distinct library file name as java modules under ejb/
 * and lib/, and ends with an empty library-directory element. jboss-app.xml holds only a
 * loader-repository named after earName.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SkwEarWFXMLCreatorTask extends Task {

	private Path webPath;
	private Path ejbPath;
	private Path libPath;
	private String destDir;
	private String earName;

	public Path getWebPath() {
		return webPath;
	}

	public void setWebPath(String webPath) {
		// An id that names no reference leaves the field null, and execute then has no list to
		// read.
		this.webPath = (Path) getProject().getReference(webPath);
	}

	public Path getEjbPath() {
		return ejbPath;
	}

	public void setEjbPath(String ejbPath) {
		this.ejbPath = (Path) getProject().getReference(ejbPath);
	}

	public Path getLibPath() {
		return libPath;
	}

	public void setLibPath(String libPath) {
		this.libPath = (Path) getProject().getReference(libPath);
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	/**
	 * Returns the same directory as getDestDir; no separate EAR directory field exists.
	 */
	public String getEarDestDir() {
		return destDir;
	}

	public void setEarName(String earName) {
		this.earName = earName;
	}

	public void execute() {

		this.createApplicationXml();

		this.createJBossAppXml();
	}

	/**
	 * Gera o application.xml
	 */
	private void createApplicationXml() {

		Element app = new Element("application");

		Element displayName = new Element("display-name");
		displayName.setText("MeldariaW");
		app.addContent(displayName);

		app.addContent(new Comment("Web's"));
		// Only the last path segment is kept, so /build/a/x.war is listed as web/x.war relative to
		// the EAR root.
		for (String path : this.webPath.list()) {
			String warFileName = "web/" + this.extractFileName(path);
			Element webModuleElem = this.createWebModule(warFileName);
			app.addContent(webModuleElem);
		}

		app.addContent(new Comment("EJB's"));
		for (String path : this.ejbPath.list()) {
			String ejbFileName = "ejb/" + this.extractFileName(path);
			// EJB archives are declared with the java element, the same as libraries, giving
			// <module><java>ejb/name</java></module>.
			Element ejbModuleElem = this.createModule("java", ejbFileName);
			app.addContent(ejbModuleElem);
		}

		app.addContent(new Comment("Libraries"));
		String[] libPaths = this.libPath.list();
		// The set is used only for membership. Output follows path order, and two entries with the
		// same file name in different directories produce a single module.
		Set<String> libsSet = new TreeSet<String>();
		for (String libPath : libPaths) {
			String libFileName = this.extractFileName(libPath);
			if (!libsSet.contains(libFileName)) {
				libsSet.add(libFileName);

				String libFilePath = "lib/" + libFileName;
				Element libFileElem = this.createModule("java", libFilePath);
				app.addContent(libFileElem);
			}
		}

		app.addContent(new Element("library-directory"));

		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		File appXmlFile = new File(this.destDir, "application.xml");
		// The result of delete is ignored; FileOutputStream creates or truncates the file either
		// way.
		appXmlFile.delete();
		try {
			FileOutputStream fos = new FileOutputStream(appXmlFile);
			out.output(app, fos);
			fos.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cria o jboss-app.xml
	 */
	private void createJBossAppXml() {
		Element jbossAppElem = new Element("jboss-app");

		Element loaderRepElem = new Element("loader-repository");
		// The text is the fixed prefix plus earName, so "app.ear" gives
		// br.com.meldaria:archive=app.ear. An unset earName yields the text "null".
		loaderRepElem.setText("br.com.meldaria:archive=" + this.earName);
		jbossAppElem.addContent(loaderRepElem);

		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		File jbAppXmlFile = new File(this.destDir, "jboss-app.xml");
		jbAppXmlFile.delete();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(jbAppXmlFile);
			out.output(jbossAppElem, fos);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// Closing happens in finally, and the stream is passed along even when opening it
			// failed and it is still null.
			EnvironmentUtil.close(fos);
		}
	}

	/**
	 * Any type other than "web" becomes a module wrapping a single element named after the type,
	 * so ("java","lib/a.jar") gives <module><java>lib/a.jar</java></module>.
	 */
	private Element createModule(String moduleType, String filePath) {
		if ("web".equals(moduleType)) {
			return this.createWebModule(filePath);
		}

		Element moduleElem = new Element("module");
		Element moduleTypeElem = new Element(moduleType);
		moduleTypeElem.setText(filePath);

		moduleElem.addContent(moduleTypeElem);
		return moduleElem;
	}

	private Element createWebModule(String warPath) {
		Element moduleElem = new Element("module");
		Element webElem = new Element("web");

		moduleElem.addContent(webElem);

		Element webUriElem = new Element("web-uri");
		webUriElem.setText(warPath);
		webElem.addContent(webUriElem);

		return moduleElem;
	}

	/**
	 * Obtem o nome do arquivo de acordo com qualquer caminho (no caso de linux
	 * e windows).
	 */
	private String extractFileName(String path) {
		// Backslashes become slashes, so Windows and Unix paths split the same way. With no
		// separator, lastIndexOf gives -1 and the whole string is returned; C:\libs\a.jar gives
		// a.jar.
		String filePath = path.replace("\\", "/");
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}
	
}
