/*
 * Stand-in for com.meldaria.util.StringUtils, from the maker's own library, which can't be had.
 * Only the members that the tasks call, written from their callers.
 */
package com.meldaria.util;

public class StringUtils {

	public static String getEmptyAsNull(String value) {
		return isEmpty(value) ? null : value;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Troca a primeira (all = false) ou todas (all = true) as ocorrências de search por replacement
	 * no próprio buffer; o texto inserido não é examinado de novo.
	 */
	public static void replaceString(String search, String replacement, StringBuffer buffer, boolean all) {
		if (search == null || search.length() == 0) {
			return;
		}
		int index = buffer.indexOf(search);
		while (index > -1) {
			buffer.replace(index, index + search.length(), replacement);
			if (!all) {
				return;
			}
			index = buffer.indexOf(search, index + replacement.length());
		}
	}
}
