/*
 * Ant task that encrypts the file named by input into the file named by output, using a DESCrypter
 * built from the pass phrase; Ant sets the three attributes through the setters before calling
 * execute.
 */
package br.com.meldaria.ant;

import br.com.meldaria.ant.util.DESCrypter;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.tools.ant.Task;

public class EncryptFileTask extends Task {
	private String input;
	private String output;
	private String passPhrase;

	@Override
	public void execute() {
		try {
			DESCrypter crypter = new DESCrypter(passPhrase);
			
			crypter.encrypt(new FileInputStream(input), new FileOutputStream(output));
		} catch (Exception e) {
			// Any failure, such as a missing input file, is rethrown unchecked with the original
			// exception as its cause.
			throw new RuntimeException(e);
		}
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}
}
