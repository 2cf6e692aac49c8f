/*
 * Loads a build file from src/test/resources into a new Ant Project, sets user properties and
 * executes one target, and adds helpers that capture System.out and read or write UTF-8 files. The
 * tests call run, then check the returned Project's properties or the files the target left
 * behind.
 */
package br.com.meldaria.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the targets of the build files under src/test/resources the way Ant does.
 */
public class AntSupport {

	/**
	 * Both arrays hold key, value pairs, so each length must be even. The pairs in properties are
	 * set after those in common, so a repeated key takes its value from properties.
	 */
	public static Project run(String buildFile, String target, String[] common, String... properties) {
		Project project = new Project();
		project.init();
		for (int i = 0; i < common.length; i += 2) {
			project.setUserProperty(common[i], common[i + 1]);
		}
		for (int i = 0; i < properties.length; i += 2) {
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		ProjectHelper.configureProject(project, new File("src/test/resources", buildFile));
		project.executeTarget(target);
		return project;
	}

	/**
	 * Runs the executable and returns what it printed on System.out.
	 */
	public static String printed(Executable executable) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			executable.execute();
		} finally {
			// Restoring in finally keeps a failing executable from leaving System.out redirected
			// for the tests that follow.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	public static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
