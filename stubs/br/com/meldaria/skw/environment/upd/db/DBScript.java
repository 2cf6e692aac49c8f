/*
 * Stand-in for br.com.meldaria.skw.environment.upd.db.DBScript, from the maker's JBoss updater,
 * which can't be had: a *.sql entry of an update package.
 */
package br.com.meldaria.skw.environment.upd.db;

public class DBScript {

	private String numScript;
	private String objetivo;
	private String texto;

	public DBScript(String numScript, String texto) {
		this.numScript = numScript;
		this.texto = texto;
		this.objetivo = texto.split("\\r?\\n", 2)[0];
	}

	public String getNumScript() {
		return numScript;
	}

	public String getObjetivo() {
		return objetivo;
	}

	public String getTexto() {
		return texto;
	}
}
