/*
 * Builds one HTML release-notes page and returns it as a string. build writes the page head, a
 * table and the closing tags through a PrintWriter into a StringWriter, and then closes the
 * writer. The table has one section for each of two levels. Each section asks ItemDocFinder for
 * the Java line's items of the given version, sorted by module, and adds a module heading row each
 * time the product code changes.
 */
package br.com.meldaria.ant.skwnews;

import br.com.meldaria.ant.MeldariaWNewsTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class NewsPageBuilder {

	private String version;
	private StringWriter stringWriter;
	private PrintWriter writer;
	/**
	 * Product code of the last module heading written. writeItem resets it to 0 at the start of
	 * each section, so the first item gets a heading unless its product code is also 0.
	 */
	private int currentCodProd;
	private ItemDocFinder itemDocFinder;

	public NewsPageBuilder(String version, ItemDocFinder itemDocFinder) {
		this.version = version;

		this.itemDocFinder = itemDocFinder;
		stringWriter = new StringWriter();
		writer = new PrintWriter(stringWriter);
		currentCodProd = 0;
	}

	public String build() throws Exception {
		writeInception();
		writeMainTable();
		writeEnd();

		writer.flush();
		writer.close();

		return stringWriter.toString();
	}

	private void writeInception() {
		writer.println("<html>");
		writer.println("<head>");
		writer.println("\t<title>Informações sobre esta versão</title>");
		writer.println("\t<link rel='stylesheet' type='text/css' href='estilo/skwdoc-style.css'> ");
		writer.println("</head>");
		writer.println("<body>");
	}

	private void writeMainTable() throws Exception {
		writer.println("<table>");
		writer.println("\t<tr>");
		writer.println("\t\t<td class='Titulo_TD'>Informações sobre esta versão" + "</td>");
		writer.println("\t</tr>");
		writeItem(ItemDoc.NIVEL_NOVIDADE);
		writeItem(ItemDoc.NIVEL_IMPLEMENTACAO);
		writer.println("\t</tr>");
		writer.println("</table>");
	}

	private void writeEnd() {
		writer.println("</body>");
		writer.println("</html>");
	}

	/**
	 * Writes nothing, not even the level heading, when the finder returns no items for that level.
	 */
	public void writeItem(String nivel) throws Exception {
		String[] niveis = { nivel };
		Map<Integer, ItemDoc> itens = itemDocFinder.getItens(version, ItemDoc.LINHA_JAVA, niveis,
				ItemDocFinder.ORDERBY_MODULO);

		if (itens.isEmpty()) {
			return;
		}

		writer.println("\t<tr>");
		writer.println("\t\t<td class='TypeHeader_TD'> <img src='estilo/img/star.png'/> " + ItemDoc.getNivelDescription(nivel) + "</td>");
		writer.println("\t</tr>");
		currentCodProd = 0;
		int i = 0;
		Iterator<Integer> ite = itens.keySet().iterator();
		while (ite.hasNext()) {
			Integer numOS = ite.next();

			i++;

			ItemDoc item = itens.get(numOS);

			// Agrupamos por CODPROD.
			int codprod = item.getCodProd();
			// This grouping relies on ORDERBY_MODULO keeping a module's items together. Product
			// codes 10, 10, 20 produce headings before the first and third items.
			if (currentCodProd != codprod) {
				writer.println("\t<tr>");
				writer.println("\t\t<td class='ModuleName_TD'  height='70px'>");
				writer.println("\t\t    " + ItemDoc.formatDescrProd(item.getDescrProd()));
				writer.println("\t\t</td>");
				writer.println("\t</tr>");
				currentCodProd = codprod;
			}

			// i starts at 1 in each section, so odd items use ItemParent2_TR and even items use
			// ItemParent_TR, giving alternating row styles.
			writer.println("\t<tr class='" + ((i % 2) == 0 ? "ItemParent_TR" : "ItemParent2_TR") + "'>");
			writer.println("\t\t<td>");

			writer.println("\t\t<table width='100%' class='ItemTable_TABLE'>");
			writer.println("\t\t\t<tr>");
			writer.println("\t\t\t\t<td class='ItemEnunciado_TD'>");
			// Enunciado and resumo are written as they are. ItemDocFinder already converted their
			// line breaks to "<br/>" with prepareText when it loaded them.
			writer.println("        \t\t<img src='estilo/img/arrowEnum.gif'/>  " + item.getEnunciado());
			writer.println("\t\t\t\t</td>");
			writer.println("\t\t\t</tr>");
			writer.println("\t\t\t<tr>");
			writer.println("\t\t\t\t<td class='ItemResumo_TD'>");
			writer.println("          \t\t" + item.getResumo());
			writer.println("\t\t\t\t<br/><span class='legenda'>OS: " + item.getNumOs() + " - " + " "
					+ MeldariaWNewsTask.formatDate(item.getDtAlter())+"</span>");
			writer.println("\t\t\t\t</td>");
			writer.println("\t\t\t</tr>");
			writer.println("\t\t</table>");

			writer.println("\t\t</td>");
			writer.println("\t</tr>");
		}
	}

}
