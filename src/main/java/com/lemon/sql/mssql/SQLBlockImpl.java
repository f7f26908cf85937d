/*
 * Assembles a SQL Server batch: declarations accumulate in sDeclare, statements go through append,
 * and if/else nesting uses the inherited aSQLStack with nArrayIndex as the current depth. beginIf
 * starts a new level, beginElse wraps that level in begin/end before the else and starts a fresh
 * level, and endIf wraps and leaves it, so each beginIf needs a matching endIf.
 */
package com.lemon.sql.mssql;

import com.lemon.sql.Field;
import com.lemon.sql.SQLBlock;

public class SQLBlockImpl extends SQLBlock {

	public SQLBlockImpl() {
		super();
	}

	public void declare(String sValueName, int nType, int nLength,
			int nDecimalBits) {
		// Only the string, int, double and date types yield a declaration, with double mapped to
		// float.
		if (nType == Field.TYPE_STRING)
			sDeclare += "declare @" + sValueName + " varchar(" + nLength
					+ ") \n";
		if (nType == Field.TYPE_INT)
			sDeclare += "declare @" + sValueName + " int \n";
		if (nType == Field.TYPE_DOUBLE)
			sDeclare += "declare @" + sValueName + " float \n";
		if (nType == Field.TYPE_DATE)
			sDeclare += "declare @" + sValueName + " datetime\n";
	}

	public void setVariableValue(String sValueName, String sValue) {
		append("set @" + sValueName + "=" + sValue + "\n");
	}

	public void selectIntoVariable(String sVariableName, String sSQL) {
		sSQL = formatSQL(sSQL);
		// For "select name from users", nPos1 is 6 and nPos2 is 11, giving "select @v=name  from
		// users", so only the first select item is assigned.
		int nPos1 = sSQL.indexOf(" ");
		int nPos2 = sSQL.indexOf(" ", nPos1 + 1);
		append("select @" + sVariableName + "=" + sSQL.substring(nPos1 + 1, nPos2) + " "
				+ sSQL.substring(nPos2) );
	}

	public void beginIf(String sBoolExp) {
		append("if " + sBoolExp + " \n");
		nArrayIndex++;
		aSQLStack[nArrayIndex] = "";
	}

	public void beginElse() {
		String sSQL = "begin \n";
		sSQL += aSQLStack[nArrayIndex];
		sSQL += "end \n";
		sSQL += "else \n";
		nArrayIndex--;
		append(sSQL);
		nArrayIndex++;
		aSQLStack[nArrayIndex] = "";
	}

	public void endIf() {
		String sSQL = "begin \n";
		sSQL += aSQLStack[nArrayIndex];
		sSQL += "end \n";
		nArrayIndex--;
		append(sSQL);
	}

	public String getOutput() {
		if (this.sDeclare.length() == 0 && this.sBody.length() == 0)
			return "";
		return this.sDeclare + "\n" + this.sBody;
	}
}
