/*
 * Builds an HTML page listing the Java-line error-correction items for one version, and returns it
 * as a String. build runs three steps in order: writeInception opens the document and the table,
 * writeContent adds rows for each item fetched through ItemDocFinder, and writeEnd closes the
 * table and the document. All three write through one shared PrintWriter over a StringWriter, so
 * the order of calls fixes the markup.
 */
package br.com.meldaria.ant.skwnews;

import br.com.meldaria.ant.MeldariaWNewsTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class ErrorPageBuilder {

	private String version;
	private ItemDocFinder itemDocFinder;
	private StringWriter stringWriter;
	private PrintWriter writer;

	public ErrorPageBuilder(String version, ItemDocFinder itemDocFinder) {
		this.version = version;
		this.itemDocFinder = itemDocFinder;
		stringWriter = new StringWriter();
		writer = new PrintWriter(stringWriter);
	}

	/**
	 * Closes the shared writer once the page is produced, so each instance builds a single page.
	 * An exception from writeContent propagates before flush and close are reached.
	 */
	public String build() throws Exception {
		writeInception();
		writeContent();
		writeEnd();
		writer.flush();
		writer.close();

		return stringWriter.toString();
	}

	/**
	 * Leaves the table open after the title and spacer rows; writeEnd must follow to close the
	 * table, body and html elements.
	 */
	public void writeInception() {
		writer.println("<html>");
		writer.println("<head>");
		writer.println("\t<title>Correções eftuadas</title>");
		writer.println("\t<link rel='stylesheet' type='text/css' href='estilo/skwdoc-style.css'> ");
		writer.println("</head>");
		writer.println("<body>");
		writer.println("\t<table>");
		writer.println("\t\t<tr>");
		writer.println("\t\t\t<td class='Titulo_TD'>");
		writer.println("\t\t\t\tCorreções Efetuadas ");
		writer.println("\t\t\t</td>");
		writer.println("\t\t</tr>");
		writer.println("\t\t<tr>");
		writer.println("\t\t\t<td class='ItemMaisDetalhes_TD'>");
		writer.println("\t\t\t\t&nbsp; <!-- herda o tracejado da classe -->");
		writer.println("\t\t\t</td>");
		writer.println("\t\t</tr>");
	}

	/**
	 * Queries items for the builder's version, limited to LINHA_JAVA and the NIVEL_CORRECAO level.
	 * For each entry it emits four rows: statement, OS number with formatted date, description,
	 * and a spacer. The map key, not the item's numOs, is printed as the OS number. With no items,
	 * the table holds only the title and spacer rows.
	 */
	public void writeContent() throws Exception {
		Map<Integer, ItemDoc> itens = itemDocFinder
				.getItens(version, ItemDoc.LINHA_JAVA, new String[] { ItemDoc.NIVEL_CORRECAO }, ItemDocFinder.ORDERBY_DTITEM);
		Iterator<Integer> ite = itens.keySet().iterator();
		while (ite.hasNext()) {
			int numOS = ite.next();
			ItemDoc item = itens.get(numOS);

			writer.println("\t\t<tr>");
			writer.println("\t\t\t<td class='ItemEnunciado_TD'>");
			writer.println("\t\t\t\t<img src='estilo/img/arrowEnum.gif'/> " + item.getEnunciado());
			writer.println("\t\t\t</td>");
			writer.println("\t\t</tr>");

			writer.println("\t\t<tr>");
			writer.println("\t\t\t<td class='ItemNumOS_TD'>");
			writer.println(" \t\t\t\tOS: " + numOS + " | Data: "
					+ MeldariaWNewsTask.formatDate(item.getDtAlter()));
			writer.println("\t\t\t</td>");
			writer.println("\t\t</tr>");

			writer.println("\t\t<tr>");
			writer.println("\t\t\t<td class='ItemDescricao_TD'>");
			writer.println("\t\t\t\t" + item.getDescricao());
			writer.println("\t\t\t</td>");
			writer.println("\t\t</tr>");

			writer.println("\t\t<tr>");
			writer.println("\t\t\t<td class='ItemMaisDetalhes_TD'>");
			writer.println("\t\t\t\t&nbsp; <!-- herda o tracejado da classe -->");
			writer.println("\t\t\t</td>");
			writer.println("\t\t</tr>");

		}

	}

	public void writeEnd() {
		writer.println("\t</table>");
		writer.println("</body>");
		writer.println("</html>");
	}
}
