/*
 * Stand-in for the Flex SDK compiler's flex2.tools.oem.Configuration, which can't be had: it keeps the
 * options that SNKFlexCompiler sets.
 */
package flex2.tools.oem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The options are only stored here and nothing reads them, whereas in Flex they reach the
 * compiler.
 */
public class Configuration {

	private List<File> externalLibraryPath = new ArrayList<File>();
	private List<String> runtimeSharedLibraries = new ArrayList<String>();
	private List<File> libraryPath = new ArrayList<File>();
	private String[] locale;

	public void addExternalLibraryPath(File[] paths) {
		externalLibraryPath.addAll(Arrays.asList(paths));
	}

	public void addRuntimeSharedLibraries(String[] urls) {
		runtimeSharedLibraries.addAll(Arrays.asList(urls));
	}

	public void addLibraryPath(File[] paths) {
		libraryPath.addAll(Arrays.asList(paths));
	}

	public void setLocale(String[] locale) {
		this.locale = locale;
	}
}
