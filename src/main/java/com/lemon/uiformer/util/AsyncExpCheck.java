package com.lemon.uiformer.util;

import com.lemon.toolkit.ExpParser;
import com.lemon.uiformer.DataCellBlock;
import com.lemon.uiformer.WebGrid;

/**
 * Checks an expression instead of evaluating it: functions give "" and each variable is looked up
 * among the grid's data cell blocks to find which table alias it belongs to. After parsing,
 * isValid is true only if every variable was found and all of them resolved to the same alias,
 * which getTableAlias returns. reset clears the error flag but keeps the alias found earlier.
 */
public class AsyncExpCheck extends ExpParser {

	private WebGrid grid = null;
	private String sTableAlias = "";
	private boolean bCheckedError = false;

	public AsyncExpCheck(WebGrid grid) {
		this.grid = grid;
	}

	public String functionValue(String sFunctionName, String[] aParam) {
		return "";
	}

	public String variableValue(String sVariable) {
		DataCellBlock[] dbs = grid.enumerateDataCellBlock();

		boolean bFoundAlias = false;
		// The field list is compared in lower case, so the variable is too.
		String sName = sVariable.toLowerCase();

		for (int i = 0; i < dbs.length; i++) {
			// Commas are added around the list so that the first and last fields match like the
			// others, e.g. "id, t.name" becomes ",id, t.name," and "name" matches ".name,".
			String sFields = "," + dbs[i].getFields() + ",";
			if (sFields.toLowerCase().indexOf("," + sName + ",") != -1
					|| sFields.toLowerCase().indexOf("." + sName + ",") != -1
					|| sFields.toLowerCase().indexOf(" " + sName + ",") != -1) {
				bFoundAlias = true;
				String sNewTableAlias = dbs[i].getTable();
				// The alias is the last word of the table text, so "users u" gives "u" and a bare
				// "users" gives "users".
				sNewTableAlias = sNewTableAlias.substring(sNewTableAlias
						.lastIndexOf(' ') + 1);
				if (sTableAlias.length() == 0)
					sTableAlias = sNewTableAlias;
				else if (!sTableAlias.equalsIgnoreCase(sNewTableAlias)) {
					// A second, different alias makes the expression span tables; scanning stops
					// there.
					bCheckedError = true;
					break;
				}
			}
		}

		if (!bFoundAlias) {
			sError += "不能确定" + sVariable + "所在的表";
			bCheckedError = true;
		}

		return "";
	}

	public void reset() {
		bCheckedError = false;
	}

	public boolean isValid() {
		return !bCheckedError;
	}

	public String getTableAlias() {
		return sTableAlias;
	}

}
