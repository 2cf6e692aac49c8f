/*
 * Stand-in for com.meldaria.util.PasswordFormat, from the maker's own library, which can't be had.
 * The stand-in's stored form of a database password (the text of license.dat) is the password
 * in Base64; white space around it is ignored. license.dat is a password file, not a licence.
 */
package com.meldaria.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordFormat {

	public static String unformat(String stored) {
		return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
	}
}
