/*
 * Defines an Ant task that stores its nested text in the project property named by property. The
 * text has property references expanded and surrounding whitespace trimmed. Before it is stored,
 * each line break can be replaced with replaceBreakLine and the text can be re-encoded between two
 * charsets.
 */
package br.com.meldaria.ant;

import java.io.UnsupportedEncodingException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class TextPropertyTask extends Task {

	private String property;
	private String message;
	private String fromEncoding;
	private String toEncoding;
	private String replaceBreakLine;

	public void setFromEncoding(String fromEncoding) {
		this.fromEncoding = fromEncoding;
	}

	public void setToEncoding(String toEncoding) {
		this.toEncoding = toEncoding;
	}
	
	public void setReplaceBreakLine(String replaceBreakLine) {
		this.replaceBreakLine = replaceBreakLine;
	}

	@Override
	public void execute() throws BuildException {
		if (message == null || property == null) {
			throw new BuildException("Os atributo 'message' e 'property' devem ser informados!");
		}

		// Sets the untransformed text first; the final assignment at the end of execute overwrites
		// it.
		getProject().setProperty(this.property, this.message);

		if (replaceBreakLine != null) {
			// Each carriage return and each line feed is replaced on its own, so with
			// replaceBreakLine "|" the text "a\r\nb" becomes "a||b".
			this.message = this.message.replaceAll("\\r|\\n", replaceBreakLine);
		}
		
		if (fromEncoding != null && toEncoding != null) {
			try {
				// Encodes in fromEncoding, decodes those bytes with the platform default charset,
				// then encodes the result in toEncoding; the next line decodes again with the
				// default charset.
				byte[] utfBytes = new String(this.message.getBytes(fromEncoding)).getBytes(toEncoding);
				this.message = new String(utfBytes);
			} catch (UnsupportedEncodingException e) {
				throw new BuildException("Erro ao converter encoding da propriedade: " + property, e);
			}
		}

		getProject().setProperty(this.property, this.message);
		
	}

	public void setProperty(String property) {
		this.property = property;
	}
	
	public void addText(String msg) {
		// Ant passes the nested text here, and property references are resolved against the
		// project before trimming.
		this.message = getProject().replaceProperties(msg).trim();
	}

	public static void main(String[] args) throws Exception {
	}
}
