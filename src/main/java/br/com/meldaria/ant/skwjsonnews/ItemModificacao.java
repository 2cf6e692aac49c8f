/*
 * Holds one modification entry: title, description, a BigDecimal numOs, the dtAlter string,
 * detalhes text and an executantes map from BigDecimal keys to String values. Both constructors
 * set every field, and only detalhes can change afterwards through its setter.
 */
package br.com.meldaria.ant.skwjsonnews;

import java.math.BigDecimal;
import java.util.Map;

public class ItemModificacao {
	private String titulo;
	private String descricao;
	private BigDecimal numOs;
	private String dtAlter;
	private String detalhes;
	private Map<BigDecimal, String> executantes;

	public String getDtAlter() {
		return dtAlter;
	}

	public BigDecimal getNumOs() {
		return numOs;
	}

	public ItemModificacao(String titulo, String descricao, BigDecimal numOs, String dtAlter, Map<BigDecimal, String> executantes) {
	    this.titulo = titulo;
	    this.descricao = descricao;
	    this.numOs = numOs;
	    this.dtAlter = dtAlter;
	    // The caller's map reference is stored, so later changes to that map show through
	    // getExecutantes.
	    this.executantes = executantes;
	    // Starts detalhes as the empty string instead of leaving it null.
	    setDetalhes("");
	}
	
	public ItemModificacao(String titulo, String descricao, BigDecimal numOs, String dtAlter, String detalhes, Map<BigDecimal, String> executantes) {
		this.titulo = titulo;
		this.descricao = descricao;
		this.numOs = numOs;
		this.dtAlter = dtAlter;
		this.executantes = executantes;
		// Passes detalhes through unchanged, so a null argument stays null.
		setDetalhes(detalhes);
	}

	public String getTitulo() {
		return titulo;
	}

	public String getDescricao() {
		return descricao;
	}
	
	public Map<BigDecimal, String> getExecutantes() {
		return executantes;
	}

	public String getDetalhes() {
		return detalhes;
	}

	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}
}
