/*
 * Loads documentation items from the database with one JDBC query and returns them keyed by
 * service order number. getItens gets its SQL from montaSql and then binds the optional version,
 * line and level filters in the same order montaSql added their placeholders, so the two methods
 * must keep these conditions in step. Several rows with the same NUMOS become one ItemDoc: only
 * their descriptions are joined. The LinkedHashMap keeps items in the order the query sorts them.
 */
package br.com.meldaria.ant.skwnews;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemDocFinder {

	public static final int BRIEF_SIZE = 500;
	/**
	 * Values for orderBy: montaSql sorts by module only for ORDERBY_MODULO, and any other value
	 * sorts by date.
	 */
	public static final int ORDERBY_DTITEM = 0;
	public static final int ORDERBY_MODULO = 1;

	private Connection connection;

	public ItemDocFinder(Connection connection) {
		this.connection = connection;
	}

	public Map<Integer, ItemDoc> getItens(String version, String linha, String[] niveis, int orderBy) throws Exception {
		Map<Integer, ItemDoc> itens = new LinkedHashMap<Integer, ItemDoc>();

		PreparedStatement ps = connection.prepareStatement(montaSql(version, linha, niveis, orderBy));

		// Binds the filter values in the same order montaSql adds their placeholders.
		int paramIndex = 1;
		if (version != null || linha != null || (niveis != null && niveis.length > 0)) {
			if (version != null && !"".equals(version)) {
				ps.setString(paramIndex++, version);
			}
			if (linha != null && !"".equals(linha)) {
				ps.setString(paramIndex++, linha);
			}
			for (String nivel : niveis) {
				ps.setString(paramIndex++, nivel);
			}
		}

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			int numOS = rs.getInt("NUMOS");
			// getInt yields 0 for a zero or SQL NULL NUMOS, so such rows are logged to standard
			// output and never become map keys.
			if (numOS == 0) {
				System.out.println("Existem registro com nro de OS nulos ou igual a zero \n");
				continue;
			}

			// A later row for a NUMOS already seen only adds its description, with no separator,
			// so "A" then "B" gives "AB". Every other field keeps the first row's value.
			if (itens.containsKey(numOS)) {
				ItemDoc itemExistente = itens.get(numOS);

				String complementoDescricao = rs.getString("DESCRICAO");
				itemExistente.setDescricao(itemExistente.getDescricao() + prepareText(complementoDescricao));
				continue;
			}
			ItemDoc novoItem = new ItemDoc();
			novoItem.setNumOs(numOS);
			novoItem.setCodigo(rs.getInt("CODIGO"));
			novoItem.setCodUsu(rs.getInt("CODUSU"));
			novoItem.setCodProd(rs.getInt("CODPROD"));
			novoItem.setDescrProd(ItemDoc.formatDescrProd(rs.getString("DESCRPROD")));
			novoItem.setDtAlter(rs.getTimestamp("DTALTER"));
			novoItem.setVersao(rs.getString("VERSAO"));
			novoItem.setCompilacao(rs.getString("COMPILACAO"));
			novoItem.setLinha(rs.getString("LINHA"));
			novoItem.setNivel(rs.getString("NIVEL"));
			novoItem.setDescricao(prepareText(rs.getString("DESCRICAO")));
			novoItem.setLink(rs.getString("LINK"));
			novoItem.setEnunciado(prepareText(rs.getString("ENUNCIADO")));
			String resumo = prepareText(rs.getString("RESUMO"));
			if (resumo == null || resumo.equals("")) {
				novoItem.setResumo("");
			} else {
				novoItem.setResumo(resumo);
			}
			itens.put(numOS, novoItem);
		}
		ps.close();

		return itens;
	}

	/**
	 * Returns "" for null, drops every CR and turns each LF into "<br/>" plus LF, so "a\r\nb"
	 * becomes "a<br/>\nb".
	 */
	public static String prepareText(String texto) {
		if (texto == null) {
			return "";
		}
		texto = texto.replaceAll("\r", "");
		texto = texto.replaceAll("\n", "<br/>\n");
		return texto;
	}

	/**
	 * The WHERE clause always keeps documents whose ESPECIFICO is 'N' or null, within product
	 * group 1003. The optional filters after it add one placeholder per bound value.
	 */
	private static String montaSql(String version, String linha, String[] niveis, int orderBy) {
		StringBuilder sql = new StringBuilder();
		sql.append("\n SELECT ");
		sql.append("\n   VRS.NUMOS,");
		sql.append("\n   VRS.CODIGO,");
		sql.append("\n   DOC.CODUSU,");
		sql.append("\n   DOC.CODPROD,");
		sql.append("\n   DOC.DTALTER,");
		sql.append("\n   PROD.DESCRPROD,");
		sql.append("\n   VRS.VERSAO,");
		sql.append("\n   VRS.COMPILACAO,");
		sql.append("\n   DOC.LINHA,");
		sql.append("\n   DOC.NIVEL,");
		sql.append("\n   DOC.DESCRICAO,");
		sql.append("\n   DOC.LINK,");
		sql.append("\n   DOC.ENUNCIADO,");
		sql.append("\n   DOC.RESUMO");

		sql.append("\n FROM AD_TSIVRS VRS ");
		sql.append("\n   INNER JOIN AD_TSIDOC DOC ");
		sql.append("\n      ON (VRS.NUMOS = DOC.NUMOS AND VRS.CODIGO = DOC.CODIGO)");

		sql.append("\n   INNER JOIN TGFPRO PROD ");
		sql.append("\n      ON (DOC.CODPROD = PROD.CODPROD)");

		sql.append("\n WHERE ");
		sql.append("\n   (DOC.ESPECIFICO = 'N' OR DOC.ESPECIFICO IS NULL) ");
		sql.append("\n\t AND PROD.CODGRUPOPROD = 1003 \n");

		if (version != null || linha != null || (niveis != null && niveis.length > 0)) {
			if (version != null && !"".equals(version)) {
				// The version is compared with VERSAO from its third character onward, while linha
				// is compared with the first character alone.
				sql.append("   AND SUBSTR (VRS.VERSAO, 3) = ?");
			}
			if (linha != null && !"".equals(linha)) {
				sql.append("   AND SUBSTR (VRS.VERSAO, 1, 1) = ?");
			}
			if (niveis.length > 0) {
				sql.append("   AND DOC.NIVEL IN(");
				// Placeholders are separated by commas, so two levels give "IN( ?,  ? ) ".
				for (int i = 0; i < niveis.length; i++) {
					sql.append(" ?");
					if ((niveis.length - 1) > i) {
						sql.append(", ");
					}
				}
				sql.append(" ) ");
			}
		}

		// ORDERBY_MODULO sorts by product description first, so items of one module stay together.
		// Within a module the newest changes come first.
		if (orderBy == ORDERBY_MODULO) {
			sql.append("\n ORDER BY PROD.DESCRPROD, DOC.DTALTER DESC, VRS.NUMOS, VRS.CODIGO ");
		} else {
			sql.append("\n ORDER BY DOC.DTALTER DESC, DOC.CODPROD, VRS.NUMOS, VRS.CODIGO ");
		}

		return sql.toString();
	}

}
