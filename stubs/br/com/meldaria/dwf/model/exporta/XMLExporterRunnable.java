/*
 * Stand-in for br.com.meldaria.dwf.model.exporta.XMLExporterRunnable, from the maker's DWF framework,
 * which can't be had. Reads the data dictionary of the connected user (its tables and their columns,
 * from DatabaseMetaData) into an XML document whose root carries usuario, dh_alter and skwFullVersion.
 */
package br.com.meldaria.dwf.model.exporta;

import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XMLExporterRunnable implements Runnable {

	public interface DDExportHandler {
		void onFinnish(String xml);

		void onError(Throwable e);

		void onAbort();

		void logInfo(String msg);
	}

	private Map<String, Object> filtros;
	private String skwFullVersion;
	private DDExportHandler handler;

	public XMLExporterRunnable(Map<String, Object> filtros, String skwFullVersion, DDExportHandler handler) {
		this.filtros = filtros;
		this.skwFullVersion = skwFullVersion;
		this.handler = handler;
	}

	@Override
	public void run() {
		String xml;
		try {
			Connection conn = ServiceLocator.getInstance().getConnection();
			DatabaseMetaData metadata = conn.getMetaData();
			String usuario = metadata.getUserName();
			Element root = new Element("dicionario");
			root.setAttribute("usuario", usuario);
			root.setAttribute("dh_alter", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			root.setAttribute("skwFullVersion", skwFullVersion);
			ResultSet rsTables = metadata.getTables(null, usuario.toUpperCase(), "%", new String[] { "TABLE" });
			while (rsTables.next()) {
				String tableName = rsTables.getString("TABLE_NAME");
				handler.logInfo("Exportando tabela " + tableName);
				Element table = new Element("tabela");
				table.setAttribute("nome", tableName);
				ResultSet rsColumns = metadata.getColumns(null, usuario.toUpperCase(), tableName, "%");
				while (rsColumns.next()) {
					Element column = new Element("campo");
					column.setAttribute("nome", rsColumns.getString("COLUMN_NAME"));
					column.setAttribute("tipo", rsColumns.getString("TYPE_NAME"));
					table.addContent(column);
				}
				rsColumns.close();
				root.addContent(table);
			}
			rsTables.close();
			xml = new XMLOutputter().outputString(new Document(root));
		} catch (Throwable e) {
			handler.onError(e);
			return;
		}
		handler.onFinnish(xml);
	}
}
