/*
 * Holds one documentation item as a mutable bean: OS number, product, user, version, build, line,
 * level, change date and texts. It also supplies static helpers for presenting this data.
 * getNivelDescription turns a level code into a label. formatDescrProd turns an upper-case product
 * description into title case, and uses isPreposition to keep de, da, do and para in lower case.
 * main prints formatDescrProd results for sample descriptions.
 */
package br.com.meldaria.ant.skwnews;

import com.meldaria.util.StringUtils;

import java.sql.Timestamp;

public class ItemDoc {

	/**
	 * Level codes; getNivelDescription maps each to a label, and ErrorPageBuilder passes
	 * NIVEL_CORRECAO as the level filter.
	 */
	public static final String NIVEL_NOVIDADE = "N";
	public static final String NIVEL_IMPLEMENTACAO = "I";
	public static final String NIVEL_CORRECAO = "E";

	/**
	 * Line codes; ErrorPageBuilder uses LINHA_JAVA to select items.
	 */
	public static final String LINHA_JAVA = "J";
	public static final String LINHA_DELPHI = "D";

	private int numOs;
	private int codigo;
	private int codProd;
	private String descrProd;
	private int codUsu;
	private String versao;
	private String compilacao;
	private String linha;
	private String nivel;
	private Timestamp dtAlter;
	private String descricao;
	private String link;
	private String enunciado;
	private String resumo;

	/**
	 * Compares with the constant on the left, so a null code falls through like an unknown one and
	 * yields an empty string.
	 */
	public static String getNivelDescription(String nivel) {
		if (NIVEL_NOVIDADE.equals(nivel)) {
			return "Novidades";
		} else if (NIVEL_IMPLEMENTACAO.equals(nivel)) {
			return "Implementações";
		} else if (NIVEL_CORRECAO.equals(nivel)) {
			return "Correção de erro";
		}
		return "";
	}

	/**
	 * Writes the item's values to standard output as labelled lines, with blank lines after the
	 * statement.
	 */
	public void print() {
		System.out.println("          OS: " + numOs);
		System.out.println("      Codigo: " + codigo);
		System.out.println("     Produto: " + codProd + " - ");
		System.out.println("     Usuário: " + codUsu);
		System.out.println("      Versão: " + versao);
		System.out.println("  Compilação: " + compilacao);
		System.out.println("       Linha: " + linha);
		System.out.println("       Nivel: " + nivel);
		System.out.println("Dt. Ateração: " + dtAlter);
		System.out.println("   Descrição: " + descricao);
		System.out.println("        Link:" + link);
		System.out.println("   Enunciado:" + enunciado +"\n\n");
		System.out.println("       Resumo:" + resumo);
	}

	public int getNumOs() {
		return numOs;
	}

	public void setNumOs(int numos) {
		this.numOs = numos;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public int getCodProd() {
		return codProd;
	}

	public void setCodProd(int codprod) {
		this.codProd = codprod;
	}

	public int getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(int codusu) {
		this.codUsu = codusu;
	}

	public String getDescrProd() {
		return descrProd;
	}

	public void setDescrProd(String descrProd) {
		this.descrProd = descrProd;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public String getCompilacao() {
		return compilacao;
	}

	public void setCompilacao(String compilacao) {
		this.compilacao = compilacao;
	}

	public String getLinha() {
		return linha;
	}

	public void setLinha(String linha) {
		this.linha = linha;
	}

	public String getNivel() {
		return nivel;
	}

	public void setNivel(String nivel) {
		this.nivel = nivel;
	}

	public Timestamp getDtAlter() {
		return dtAlter;
	}

	public void setDtAlter(Timestamp dtAlter) {
		this.dtAlter = dtAlter;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getEnunciado() {
		return enunciado;
	}

	public void setEnunciado(String enunciado) {
		this.enunciado = enunciado;
	}

	public String getResumo() {
		return resumo;
	}

	public void setResumo(String resumo) {
		this.resumo = resumo;
	}

	/**
	 * Returns an empty string when StringUtils.getEmptyAsNull yields null for the input. Otherwise
	 * it removes every "/W", which must be upper case because removal comes before lowercasing. It
	 * then trims, lowercases, and capitalizes the first character and each character that follows
	 * a separator. Example: "CONTROLE DE SERVIÇOS OS /W   " becomes "controle de serviços os" and
	 * then "Controle de Serviços Os", because "de " at index 9 counts as a preposition.
	 */
	public static String formatDescrProd(String descrProd) {
		if (StringUtils.getEmptyAsNull(descrProd) == null) {
			return "";
		}
		// At least one character must remain after this step, since charAt(0) below reads the
		// first one.
		String rawDescr = descrProd.replace("/W", "").trim().toLowerCase();
		StringBuilder stb = new StringBuilder();
		stb.append(String.valueOf(rawDescr.charAt(0)).toUpperCase());

		// Stays true across consecutive separators and is reset by the first non-separator
		// character, so only the first letter of each word is considered.
		boolean toUpper = false;
		for (int i = 1; i < rawDescr.length(); i++) {
			String sChar = rawDescr.substring(i, i + 1);
			if (" -_.|".contains(sChar)) {
				toUpper = true;
				stb.append(sChar);
			} else if (toUpper) {
				// A preposition keeps its lower case; for example, "gestão de performance do
				// parceiro" yields "Gestão de Performance do Parceiro".
				if (!isPreposition(i, sChar, rawDescr)) {
					stb.append(sChar.toUpperCase());
				} else {
					stb.append(sChar);
				}
				toUpper = false;
			} else {
				stb.append(sChar);
			}
		}

		return stb.toString();
	}

	/**
	 * Checks whether the text starting at currentIndex is de, da, do or para followed by a space;
	 * the length tests keep subSequence within bounds. A preposition at the very end of the text
	 * has no trailing space, so it is not matched and gets capitalized.
	 */
	private static boolean isPreposition(int currentIndex, String currentChar, String word) {
		boolean foundPrep = "d".equals(currentChar) && word.length() >= currentIndex + 3
				&& ("de ".equals(word.subSequence(currentIndex, currentIndex + 3))
						|| "da ".equals(word.subSequence(currentIndex, currentIndex + 3))
						|| "do ".equals(word.subSequence(currentIndex, currentIndex + 3)));
		if (foundPrep)
			return true;

		if ("p".equals(currentChar) && word.length() >= currentIndex + 5
				&& "para ".equals(word.subSequence(currentIndex, currentIndex + 5)))
			return true;

		return false;
	}

	/**
	 * Prints formatted sample descriptions, some padded with a trailing "/W" and some split by
	 * hyphens. For example, "MOB-AUTOMAÇÃO FORÇA VENDA-PRE VENDA" becomes "Mob-Automação Força
	 * Venda-Pre Venda", since "pre v" does not match "para ".
	 */
	public static void main(String... strings) {

		System.out.println(formatDescrProd("CONTROLE DE SERVIÇOS OS /W              "));
		System.out.println(formatDescrProd("EDITOR DE DASHBOARD /W                  "));
		System.out.println(formatDescrProd("BI MÓVEL /W                             "));
		System.out.println(formatDescrProd("CENTRAL DE ATENDIMENTO MÓVEL /W         "));
		System.out.println(formatDescrProd("COMERCIAL /W                            "));
		System.out.println(formatDescrProd("INVENTARIO /W                           "));
		System.out.println(formatDescrProd("PESQUISA /W                             "));
		System.out.println(formatDescrProd("PESSOAL /W                              "));
		System.out.println(formatDescrProd("SINCRONIZADOR DE TABELAS /W             "));
		System.out.println(formatDescrProd("SLA /W                                  "));
		System.out.println(formatDescrProd("VENDA CONSULTIVA /W                     "));
		System.out.println(formatDescrProd("WMS /W                                  "));
		System.out.println(formatDescrProd("WORKFLOW /W                             "));
		System.out.println(formatDescrProd("MOB-AUTOMAÇÃO FORÇA VENDA-PRE VENDA     "));
		System.out.println(formatDescrProd("MOB-AUTOMAÇÃO FORÇA VENDA-PRONTA ENTREGA"));
		System.out.println(formatDescrProd("NOTA FISCAL DE SERVIÇO ELETRÔNICA /W    "));
		System.out.println(formatDescrProd("NOTA FISCAL ELETRÔNICA /W               "));
		System.out.println(formatDescrProd("OS WEB PARA CLIENTES /W                 "));
		System.out.println(formatDescrProd("CONFIGURAÇÕES /W                        "));
		System.out.println(formatDescrProd("CONSTRUTOR DE TELAS /W                  "));
		System.out.println(formatDescrProd("CONTABILIZAÇÃO /W                       "));
		System.out.println(formatDescrProd("CONTROLE DE PROJETOS /W                 "));
		System.out.println(formatDescrProd("E-PEDIDO /W                             "));
		System.out.println(formatDescrProd("FINANCEIRO /W                           "));
		System.out.println(formatDescrProd("GESTÃO DE PERFORMANCE DO PARCEIRO /W   "));
	}
}
