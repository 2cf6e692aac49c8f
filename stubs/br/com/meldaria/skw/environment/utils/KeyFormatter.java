/*
 * Stand-in for br.com.meldaria.skw.environment.utils.KeyFormatter, from the maker's own library,
 * which can't be had. encode: the UTF-8 bytes XOR the key (the salt, or a key fixed here), in Base64;
 * decode reverses it.
 */
package br.com.meldaria.skw.environment.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class KeyFormatter {

	private static final byte[] DEFAULT_KEY = "Meldaria-W".getBytes(StandardCharsets.UTF_8);

	public static String encode(String text, byte[] salt) {
		return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), salt));
	}

	public static String decode(String text, byte[] salt) {
		return new String(xor(Base64.getDecoder().decode(text.trim()), salt), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] data, byte[] salt) {
		byte[] key = salt == null || salt.length == 0 ? DEFAULT_KEY : salt;
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}
}
