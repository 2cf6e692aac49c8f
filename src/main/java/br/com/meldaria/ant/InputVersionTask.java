/*
 * Ant task that chooses a version name, from the property input.sankhyaw.version or else by
 * prompting with message, and maps it to a URL under svn.repository. It sets sankhyaw.version and
 * svn.url for later targets.
 */
package br.com.meldaria.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.input.DefaultInputHandler;
import org.apache.tools.ant.input.InputRequest;

public class InputVersionTask extends Task {
	private String message = "Escolha a versão a ser gerada:";
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void execute() {
		String input = getProject().getProperty("input.sankhyaw.version");
		if (input == null) {
			DefaultInputHandler inputHandler = new DefaultInputHandler();
			InputRequest inputRequest = new InputRequest(this.message);
			inputHandler.handleInput(inputRequest);
			input = inputRequest.getInput();
		}
		
		String repository = getProject().getProperty("svn.repository");
		// The check runs after any prompt, so the user may answer before the build fails.
		if (repository == null) throw new BuildException("É necessário setar o valor da propriedade 'svn.repository'");
		
		StringBuffer url = new StringBuffer();
		url.append(repository);
		url.append("/sankhyaw/");
		// Null, blank or whitespace-only answers all become trunk with version desenvolvimento.
		if (input == null || "".equals(input.trim()) || "desenvolvimento".equals(input)) {
			url.append("trunk");
			input = "desenvolvimento";
		} else {
			// "1.2.3" gives tags/1.2.3, while "1.2" or " 1.2.3" (untrimmed) gives branches/.
			if (input.matches("\\d+\\.\\d+\\.\\d+")) {
				url.append("tags/");
			} else {
				url.append("branches/");
			}
			
			url.append(input);
		}
		
		getProject().setProperty("sankhyaw.version", input);	
		getProject().setProperty("svn.url", url.toString());
	}
	
}
