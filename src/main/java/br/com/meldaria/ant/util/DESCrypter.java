/*
 * Encrypts byte streams with password-based DES. The constructor derives a key from the pass
 * phrase and sets up one cipher in encrypt mode, using the fixed salt and iteration count. The
 * encrypt method then pipes the input through that cipher to the output.
 */
package br.com.meldaria.ant.util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Criptografia DES com chave derivada da frase secreta (PBEWithMD5AndDES).
 */
public class DESCrypter {

	public static final String ALGORITHM = "PBEWithMD5AndDES";
	public static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	public static final int ITERATION_COUNT = 19;

	private Cipher encipher;

	public DESCrypter(String passPhrase) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passPhrase.toCharArray()));
		encipher = Cipher.getInstance(ALGORITHM);
		encipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, ITERATION_COUNT));
	}

	/**
	 * Grava todo o texto cifrado de in em out e fecha os dois streams.
	 */
	public void encrypt(InputStream in, OutputStream out) throws Exception {
		OutputStream cipherOut = new CipherOutputStream(out, encipher);
		try {
			byte[] buf = new byte[1024];
			int n;
			// The loop stops only when read returns -1, at end of stream.
			while ((n = in.read(buf)) > -1) {
				cipherOut.write(buf, 0, n);
			}
		} finally {
			in.close();
			// Closing cipherOut writes the final padded block and closes out; without it the last
			// block would be lost.
			cipherOut.close();
		}
	}
}
