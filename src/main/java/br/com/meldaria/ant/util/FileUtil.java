/*
 * Collects files from a directory tree: a recursive walk that skips .svn and CVS folders,
 * single-level listings of .as/.mxml or .css files, and a filter-driven recursive walk. All
 * listings except the filter walk first run validateDirectory, so a bad root throws rather than
 * returning an empty list.
 */
package br.com.meldaria.ant.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtil {

	/**
	 * Non-files are treated as directories and recursed, each revalidated, so one unreadable
	 * subfolder aborts the whole call.
	 */
	public static List<File> listFiles(File dirPath) throws FileNotFoundException {
		validateDirectory(dirPath);

		List<File> result = new ArrayList<File>();

		File[] filesAndDirs = dirPath.listFiles();

		// File.listFiles returns null on an I/O error, giving an empty list.
		if (filesAndDirs == null) {
			return result;
		}

		for (File file : filesAndDirs) {
			if (file.isFile()) {
				result.add(file);
				continue;
			}
			String fileName = file.getName();

			// Exact, case-sensitive names.
			if (fileName.equals(".svn") || fileName.equals("CVS")) {
				continue;
			}
			List<File> deeperList = listFiles(file);
			result.addAll(deeperList);
		}

		Collections.sort(result);

		return result;
	}

	public static List<File> listAppFiles(File dirPath) throws FileNotFoundException {
		validateDirectory(dirPath);

		List<File> result = new ArrayList<File>();

		File[] filesAndDirs = dirPath.listFiles();

		if (filesAndDirs == null) {
			return result;
		}

		for (File file : filesAndDirs) {
			if (file.isFile() && isFlexFile(file.getPath())) {
				result.add(file);
			}

		}

		Collections.sort(result);

		return result;
	}

	public static List<File> listCSSFiles(File dirPath) throws FileNotFoundException {
		validateDirectory(dirPath);

		List<File> result = new ArrayList<File>();

		File[] filesAndDirs = dirPath.listFiles();

		if (filesAndDirs == null) {
			return result;
		}
		
		for (File file : filesAndDirs) {
			// (?i) makes "style.CSS" match too; this list is left unsorted.
			if (file.isFile() && file.getAbsolutePath().matches("(?i).*?\\.css")) {
				result.add(file);
			}
		}

		return result;
	}

	/**
	 * Null, non-directory and unreadable paths throw IllegalArgumentException; a missing path
	 * throws FileNotFoundException.
	 */
	public static void validateDirectory(File dirPath) throws FileNotFoundException {
		if (dirPath == null) {
			throw new IllegalArgumentException("O diretório não pode ser null.");
		}

		if (!dirPath.exists()) {
			throw new FileNotFoundException("Diretório inexistente: " + dirPath);
		}

		if (!dirPath.isDirectory()) {
			throw new IllegalArgumentException("Não é um diretório: " + dirPath);
		}

		if (!dirPath.canRead()) {
			throw new IllegalArgumentException("Diretório não pode ser lido: " + dirPath);
		}
	}

	/**
	 * Takes the text after the last dot of the whole path: "src/Main.as" gives ".as", true;
	 * "lib.v2/README" gives ".v2/README", false.
	 */
	public static boolean isFlexFile(String filePath) {
		int dotIndex = filePath.lastIndexOf(".");
		if (dotIndex < 0) {
			return false;
		}
		String extension = filePath.substring(dotIndex);
		return extension.equals(".as") || extension.equals(".mxml");
	}

	public static ArrayList<File> allFilesRecurve(File root, FileFilter filter) {
		ArrayList<File> list = new ArrayList<>();
		putFiles(root, filter, list);
		return list;
	}

	private static void putFiles(File file, FileFilter filter, List<File> list) {
		// The filter also screens directories, so a rejected folder is never descended.
		File[] childs = file.listFiles(filter);
		if (childs == null)
			return;
		for (File child : childs) {
			if (child.isDirectory()) {
				putFiles(child, filter, list);
			} else {
				list.add(child);
			}
		}
	}
}
