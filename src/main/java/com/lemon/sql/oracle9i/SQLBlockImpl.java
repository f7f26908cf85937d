/*
 * Builds an Oracle PL/SQL anonymous block in pieces. declare adds typed variables to sDeclare,
 * statement methods go through the inherited append, and getOutput wraps everything in
 * declare/begin/end. if/else nesting uses aSQLStack indexed by nArrayIndex. beginIf appends the
 * header and opens a fresh empty level, while beginElse and endIf take the current level's text,
 * step down a level and append it there. Calls therefore have to be balanced, with each beginIf
 * closed by an endIf.
 */
package com.lemon.sql.oracle9i;

import com.lemon.sql.Field;
import com.lemon.sql.SQLBlock;

public class SQLBlockImpl extends SQLBlock {
	/**
	 * Only the four listed field types produce a declaration, and date ignores both lengths; for
	 * example, ("v_n", TYPE_DOUBLE, 10, 2) adds "v_n number(10,2) ;".
	 */
	public void declare(String sVariableName, int nFieldType, int length, int length2) {
		if (nFieldType == Field.TYPE_STRING) {
			sDeclare += sVariableName + " " + "varchar2(" + length + ")" + " ;\n";
		}
		if (nFieldType == Field.TYPE_INT) {
			sDeclare += sVariableName + " " + "number(" + length + ")" + " ;\n";
		}
		if (nFieldType == Field.TYPE_DOUBLE) {
			sDeclare += sVariableName + " " + "number(" + length + ","
					+ length2 + ")" + " ;\n";

		}
		if (nFieldType == Field.TYPE_DATE) {
			sDeclare += sVariableName + " " + "date" + ";\n";
		}
	}

	public void setVariableValue(String sVariableName, String sValue) {
		// dual has one row, so the select evaluates sValue once and stores it in the variable.
		String sql = "select " + sValue + " into " + sVariableName + " from dual;\n";
		append(sql);

	}

	public void selectIntoVariable(String sVariableName, String sql) {
		sql = formatSQL(sql);

		// Select索引
		int nSelect = sql.indexOf(" ");

		int nTopN = sql.indexOf(" ", nSelect + 1);

		sql = "select " + sql.substring(nSelect + 1, nTopN) + " into "
				+ sVariableName + " " + sql.substring(nTopN);

		append(sql);

	}

	public void beginIf(String sBoolExp) {
		String sql = "if " + sBoolExp + " then \n";
		append(sql, false);
		nArrayIndex++;
		aSQLStack[nArrayIndex] = "";
	}

	public void beginElse() {
		// The accumulated if-branch text is moved down one level with "else" added, and a new
		// empty level then collects the else-branch.
		String sql = aSQLStack[nArrayIndex];
		sql += "else \n";
		nArrayIndex--;
		append(sql, false);
		nArrayIndex++;
		aSQLStack[nArrayIndex] = "";

	}

	public void endIf() {
		String sql = aSQLStack[nArrayIndex];
		sql += "end if;\n";
		nArrayIndex--;
		append(sql, false);

	}

	public String getOutput() {
		// With an empty body nothing is emitted, even if variables were declared.
		if (sBody.length() == 0) {
			return "";
		}
		String sRet = "";

		if (sDeclare.length() > 0) {
			sRet += "declare \n";
			sRet += sDeclare;
		}
		sRet += "begin \n";
		sRet += sBody + "\n";
		sRet += "end ;\n";

		return sRet;
	}

}
