/*
 * Stand-in for br.com.meldaria.skw.environment.utils.EnvironmentUtil, from the maker's own library,
 * which can't be had. Only the members that the tasks call.
 */
package br.com.meldaria.skw.environment.utils;

public class EnvironmentUtil {

	public static void close(AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * "major.minor.patch" para a versão de script de 7 dígitos: os três primeiros são o major e o
	 * minor com dois dígitos ("3.10.0" -> 3100000, "2.8.1" -> 2080100).
	 */
	public static int getDBScriptVersion(String version) {
		String[] parts = version.trim().split("\\.");
		return Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 10000 + Integer.parseInt(parts[2]) * 100;
	}
}
