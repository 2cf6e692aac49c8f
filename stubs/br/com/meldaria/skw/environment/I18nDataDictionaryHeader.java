/*
 * Stand-in for br.com.meldaria.skw.environment.I18nDataDictionaryHeader, from the maker's own library,
 * which can't be had. Its fields are what Gson writes as the header line of an I18nExporter table.
 */
package br.com.meldaria.skw.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class I18nDataDictionaryHeader {

	private String tableName;
	private List<Integer> pks = new ArrayList<Integer>();
	private Map<Integer, String> columns = new TreeMap<Integer, String>();
	private Map<Integer, Integer> columnTypes = new TreeMap<Integer, Integer>();

	public I18nDataDictionaryHeader(String tableName) {
		this.tableName = tableName;
	}

	public void addPk(int index) {
		pks.add(index);
	}

	public void addColumn(int index, String name) {
		columns.put(index, name);
	}

	public void addColumnType(int index, int sqlType) {
		columnTypes.put(index, sqlType);
	}
}
