/*
 * Stand-in for br.com.meldaria.themesync.processor.ThemeSyncProcessor, from the maker's ThemeSync
 * library, which can't be had. The result folder gets every file of the base theme, replaced by the
 * theme-to-sync's own copy where it has one, plus the files that only the theme-to-sync has.
 */
package br.com.meldaria.themesync.processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class ThemeSyncProcessor {

	private boolean verbose;

	private ThemeSyncProcessor(boolean verbose) {
		this.verbose = verbose;
	}

	public static ThemeSyncProcessor newInstance(boolean verbose) {
		return new ThemeSyncProcessor(verbose);
	}

	public void runSync(String base, String toSync, String result) throws IOException {
		File baseDir = new File(base);
		File toSyncDir = new File(toSync);
		if (!baseDir.isDirectory() || !toSyncDir.isDirectory()) {
			throw new IOException("Tema inexistente: " + (baseDir.isDirectory() ? toSync : base));
		}
		List<String> basePaths = list(baseDir, "", new ArrayList<String>());
		for (String path : basePaths) {
			File own = new File(toSyncDir, path);
			copy(own.isFile() ? own : new File(baseDir, path), new File(result, path), path);
		}
		for (String path : list(toSyncDir, "", new ArrayList<String>())) {
			if (!basePaths.contains(path)) {
				copy(new File(toSyncDir, path), new File(result, path), path);
			}
		}
	}

	private static List<String> list(File root, String relative, List<String> paths) {
		File[] files = new File(root, relative).listFiles();
		if (files != null) {
			for (File file : files) {
				String path = relative.length() == 0 ? file.getName() : relative + "/" + file.getName();
				if (file.isDirectory()) {
					list(root, path, paths);
				} else {
					paths.add(path);
				}
			}
		}
		return paths;
	}

	private void copy(File source, File target, String path) throws IOException {
		target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (verbose) {
			System.out.println(path + " <- " + source.getPath());
		}
	}
}
