/*
 * Immutable holder for a user code and a type string, set once in the constructor and only read
 * back.
 */
package br.com.meldaria.ant.skwjsonnews;

import java.math.BigDecimal;

public class Executante {
	private BigDecimal codUsu;
	private String tipo;

	public Executante(BigDecimal codUsu, String tipo) {
		this.codUsu = codUsu;
		this.tipo = tipo;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public String getTipo() {
		return tipo;
	}
}
