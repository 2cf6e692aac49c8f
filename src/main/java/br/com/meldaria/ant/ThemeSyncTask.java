/*
 * Defines an Ant task that takes base, toSync and result paths and a verbose flag as attributes.
 * On execute, it hands them to a ThemeSyncProcessor created with that flag and prints progress to
 * standard output.
 */
package br.com.meldaria.ant;

import br.com.meldaria.themesync.processor.ThemeSyncProcessor;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ThemeSyncTask extends Task {

	private String themeBasePath;
	private String themeToSyncPath;
	private String resultThemePath;
	private boolean verbose;

	public void setBase(String path) {
		this.themeBasePath = path;
	}

	public void setToSync(String path) {
		this.themeToSyncPath = path;
	}

	public void setResult(String path) {
		this.resultThemePath = path;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	public void execute() throws BuildException {
		try {
			System.out.println("Sincronizando tema..");
			if (this.verbose) {
				System.out.println(":-< Sincronizar " + this.themeToSyncPath);
				System.out.println(":-< Base " + this.themeBasePath);
				System.out.println(":-> Gerar " + this.resultThemePath);
			}

			ThemeSyncProcessor themeProcessor = ThemeSyncProcessor.newInstance(this.verbose);
			// The paths are passed as given, unchecked, in the order base, to-sync, result.
			themeProcessor.runSync(this.themeBasePath, this.themeToSyncPath, this.resultThemePath);

			System.out.println("Tema sincronizado.");
		} catch (Exception e) {
			// Any exception from the processor, checked or not, is rethrown as a BuildException
			// whose message carries the original one. initCause is allowed here because this
			// constructor leaves the cause unset.
			BuildException error = new BuildException("Erro ao sincronizar tema...\n" + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
}
