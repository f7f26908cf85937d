/*
 * Generates Oracle-dialect SQL text for portable operations: functions, date arithmetic, literal
 * escaping, paging, and table creation or alteration. Almost every method only concatenates its
 * arguments into a fragment for the caller to embed. getCreateSQL is the exception: it queries the
 * database through SQLCommand to check whether the table exists before producing DDL. The type and
 * date-part mappings used by the DDL and date helpers must stay consistent with the Field and
 * DATE_* constants.
 */
package com.lemon.sql.oracle9i;

import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

public class SQLStringImpl extends SQLString {
	public String bitAnd(String sLeft, String sRight) {
		return "bitand(" + sLeft + "," + sRight + ")";
	}

	public String sqlBlock(String sBody) {
		return "begin \n" + sBody + "\nend ; \n";
	}

	public String callProc(String sProcName, String sArgs) {
		return sProcName + "(" + sArgs + ")";
	}

	public String chr(String sCode) {
		return "chr(" + sCode + ")";
	}

	public String charIndex(String sString, String sSubstring) {
		return charIndex(sString, sSubstring, 1);
	}

	public String charIndex(String sString, String sSubstring, int nStart) {
		// instr positions are 1-based, and the two-argument overload searches from position 1.
		return "instr(" + sString + "," + sSubstring + "," + nStart + ")";

	}

	public String checkEmptyString(String sExpr, boolean bIsNull) {
		// true gives "x is  null" and false gives "x is not null"; Oracle stores an empty string
		// as NULL, so this also tests for empty strings.
		return sExpr + " is " + (bIsNull ? "" : "not") + " null";
	}

	public String concat() {
		return "||";
	}

	/**
	 * Oracle DATE arithmetic counts days, so seconds, minutes and hours are fractions of a day;
	 * for example, ("d","30",DATE_MINUTE) gives "d+(30/1440)". Months and years use add_months,
	 * and an unknown unit returns "".
	 */
	public String dateAdd(String sDate, String sValue, int nUnit) {
		switch (nUnit) {
		case DATE_SECOND:
			return sDate + "+(" + sValue + "/86400)";
		case DATE_MINUTE:
			return sDate + "+(" + sValue + "/1440)";
		case DATE_HOUR:
			return sDate + "+(" + sValue + "/24)";
		case DATE_DAY:
			return sDate + "+(" + sValue + ")";
		case DATE_MONTH:
			return "add_months(" + sDate + "," + sValue + ")";
		case DATE_YEAR:
			return "add_months(" + sDate + "," + sValue + "*12)";
		}
		return "";
	}

	public String dateDiff(String sStartDate, String sEndDate, int nUnit) {
		// Subtracting dates gives days, which are scaled up for minutes, seconds and hours; every
		// other unit, day included, returns the raw day difference.
		String sRet = sEndDate + "-" + sStartDate;

		if (nUnit == DATE_MINUTE) {
			sRet = "(" + sRet + ")*1440";
		}
		if (nUnit == DATE_SECOND)
			sRet = "(" + sRet + ")*86400";
		if (nUnit == DATE_HOUR)
			sRet = "(" + sRet + ")*24";
		return sRet;
	}

	public String delimiter() {
		return ";\n";
	}

	public String emptyCLOB() {
		return "EMPTY_CLOB()";
	}

	public String formatString(String sValue, boolean bEscapeAmp) {
		// Quotes are doubled, and with bEscapeAmp each & becomes a concatenation with chr(38);
		// "a'&b" becomes "a'''||chr(38)||'b", which inside quotes still reads a'&b but contains no
		// & character.
		String sRet = StringUtil.replace(sValue, "'", "''");
		if (bEscapeAmp) {
			sRet = StringUtil.replace(sRet, "&", "'||chr(38)||'");
		}
		return sRet;
	}

	public String getCreateSQL(Table table, boolean bDrop) {
		SQLCommand command = new SQLCommand(connConfig);
		command.setErrorOutput(false);
		// Oracle stores unquoted identifiers in upper case, so owner and table name are
		// upper-cased before comparing with all_tables.
		String sCheckSQL = "select count(*) from all_tables where owner='" + connConfig.getDBUser().toUpperCase() +
				"' and table_name='" + formatString(table.getName().toUpperCase(), false) + "'";

		if (connConfig.getDBVendor().equals("proxydb")) {
			sCheckSQL = "@CHECK TABLE:" + table.getName().toUpperCase();
		}

		command.setErrorOutput(false);
		String sCount = command.queryScalar(sCheckSQL);
		// A count of "0" or an empty result both mean the table is absent; an existing table
		// without bDrop yields "" so no DDL runs.
		boolean bExist = !sCount.equals("0") && !sCount.equals("");
		if (bExist && !bDrop)
			return "";
		String sDropSQL = "";
		if (bDrop) {
			sDropSQL += "drop table " + table.getName() + delimiter();
		}

		String sSQL = sDropSQL + "create table " + table.getName() + "( \n";
		Field field = null;
		String sSpacer = "";
		for (int i = 0; i < table.getFieldsCount(); i++) {
			field = table.getField(i);

			sSQL += field.getName() + " " + getFieldTypeSQL(field) + (field.getAllowNull() ? "" : " NOT NULL");
			// A comma goes after every column except the last, which is why the primary key clause
			// supplies its own leading comma.
			sSpacer = i == table.getFieldsCount() - 1 ? "" : ",";

			sSQL += sSpacer + "\n";
		}

		if (table.getPrimaryKeyName().length() > 0) {
			sSQL += ",primary key(" + table.getPrimaryKeyName() + ") \n";
		}

		String sCreate = sSQL + ")" + delimiter();

		return sCreate + super.getCreateIndexSQL(table);
	}

	public String isNull(String sExpr, String sDefault) {
		return "nvl(" + sExpr + "," + sDefault + ")";
	}

	public String length(String sValue) {
		return "length(" + sValue + ")";
	}

	public String lowerCase(String sValue) {
		return "lower(" + sValue + ")";
	}

	public String lpad(String sValue, char cPad, String sLength) {
		return "lpad(" + sValue + "," + sLength + ",'" + cPad + "')";

	}

	public String rpad(String sValue, char cPad, String sLength) {
		return "rpad(" + sValue + "," + sLength + ",'" + cPad + "')";

	}

	public String round(String sNumber, String sPlaces, String sOther) {
		return "round(" + sNumber + "," + sPlaces + ")";
	}

	/**
	 * Outside quotes, text is lower-cased, newlines become spaces and runs of spaces collapse,
	 * while quoted text is copied unchanged, quotes included. Each segment ending at an opening
	 * quote, and the last segment, get " from dual" before every union. "SELECT 1 UNION SELECT 2"
	 * becomes "select 1 from dual \n union \nselect 2 from dual".
	 */
	public String selectConst(String sSql) {
		String sPart = "";
		String sResult = "";
		int nQuoteState = 0;
		char c = 0;
		char[] cs = sSql.toCharArray();
		for (int nPos = 0; nPos < cs.length; nPos++) {
			c = cs[nPos];
			if (c == '\'') {
				if (nQuoteState == 0) {
					sPart = StringUtil.replace(sPart, " from dual ", "");
					sPart = StringUtil.replace(sPart, " union all ",
							" from dual \n UNION all \n");
					sPart = StringUtil.replace(sPart, " union ",
							" from dual \nunion \n");
					sPart = StringUtil.replace(sPart, " UNION ",
							"union ");
				}
				sResult += sPart;
				// Every quote flips the state, and the quote itself is then added to the new part,
				// so a doubled '' inside a literal flips twice and the literal stays whole.
				nQuoteState = nQuoteState == 0 ? 1 : 0;
				sPart = "";
			}
			if (nQuoteState == 0) {
				if (c == '\n' || c == '\r') {
					c = ' ';
				}
				if (c >= 'A' && c <= 'Z') {
					c += 32;
				}
				if (c == ' ') {
					if (sPart.length() == 0 || sPart.charAt(sPart.length() - 1) != ' ') {
						sPart += c;
					}

				} else {
					sPart += c;
				}

			} else {
				sPart += c;
			}
		}

		sPart = StringUtil.replace(sPart, " from dual ", "");
		sPart = StringUtil.replace(sPart, " union all ",
				" from dual \n UNION all \n");
		sPart = StringUtil.replace(sPart, " union ", " from dual \n union \n");
		sPart = StringUtil.replace(sPart, " UNION ", " union ");

		sPart += " from dual";
		return sResult + sPart;
	}

	public String selectTopNFrom(String sSql) {
		return selectTopNFrom(sSql, "1");
	}

	public String selectTopNFrom(String sSql, String sRows) {
		// rownum is applied outside the wrapped query because Oracle assigns rownum before ORDER
		// BY within one query level.
		return "select top_n_temp.* from (" + sSql + ") top_n_temp where rownum<=" + sRows;
	}

	public String selectTopNRandom(String sSql, int nCount) {

		String sTrimmed = sSql.trim();

		// Select索引
		int nSelect = sTrimmed.indexOf(" ");

		return "select top_n_temp.* from (select dbms_random.value(1,9000000000) as rnd_id," +
				sTrimmed.substring(nSelect) + " order by rnd_id) top_n_temp where rownum<=" + nCount;
	}

	public String sign(String sValue) {
		return "sign(" + sValue + ")";
	}

	public String sysdate() {
		return "sysdate";
	}

	public String substring(String sValue, String sStart, String sLength) {
		return "substr(" + sValue + "," + sStart + "," + sLength + ")";

	}

	public String toChar(String sValue, int nFormat) {
		return "to_char(" + sValue + ")";
	}

	public String randId() {
		return "dbms_random.value";
	}

	public String toDate(String sValue) {
		// An empty value gives NULL and "sysdate" in any case gives sysdate. Text that DateUtil
		// accepts as a date, alone or with ":00" or ":00:00" appended, is cut at any '.' and
		// reformatted. Anything else is wrapped as a SQL expression.
		if (sValue.length() == 0)
			return "NULL";
		if (sValue.equalsIgnoreCase(sysdate())) {
			return sysdate();
		}

		if (DateUtil.isDate(sValue)
				|| DateUtil.isDate(sValue + ":00")
				|| DateUtil.isDate(sValue + ":00:00")) {
			if (sValue.indexOf('.') != -1)
				sValue = sValue.substring(0, sValue.indexOf('.'));
			return "to_date('" + DateUtil.getDateString(sValue, "YY-MM-DD HH24:MI:SS") + "','YY-MM-DD HH24:MI:SS')";

		}
		return "to_date(" + sValue + ",'YY-MM-DD HH24:MI:SS')";
	}

	public String toInt(String sValue) {
		return "to_number(" + sValue + ")";
	}

	public String toDouble(String sValue) {
		return "to_number(" + sValue + ")";
	}

	public String variableName(String sName) {
		return sName;
	}

	// Oracle 修改字段的SQL
	public String getAlterSQL(Table table, String sAddFields,
			String sModifyFields, String sDropFields) {
		String sAddSQL = "";
		String sModifySQL = "";
		String sDropSQL = "";

		Field field = null;
		String sTemp = "";
		// Names are matched case-insensitively with commas around both sides, so "ID" does not
		// match "USERID", and "*" selects every field. Columns come out in table order, and a
		// comma goes before all but the first.
		if (sAddFields != null && sAddFields.length() > 0) {
			sTemp = "ALTER TABLE " + table.getName().toUpperCase() + " ADD(";
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sAddFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sAddFields.equals("*") == false)
					continue;
				if (!sTemp.endsWith("ADD(")) {
					sTemp += ",";
				}
				sTemp += "\"" + field.getName().toUpperCase() + "\" " + getFieldTypeSQL(field);

				if (!field.getAllowNull()) {
					sTemp += " NOT NULL";
				}
			}
			sAddSQL = sTemp + ");\n";
		}

		if (sModifyFields != null && sModifyFields.length() > 0) {
			sTemp = "ALTER TABLE " + table.getName().toUpperCase() + " MODIFY(";
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sModifyFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sModifyFields.equals("*") == false)
					continue;
				if (!sTemp.endsWith("MODIFY(")) {
					sTemp += ",";
				}
				sTemp += "\"" + field.getName().toUpperCase() + "\" " + getFieldTypeSQL(field);

				if (!field.getAllowNull()) {
					sTemp += " NOT NULL";
				}
			}
			sModifySQL = sTemp + ");\n";
		}

		if (sDropFields != null && sDropFields.length() > 0) {
			// Removed columns are marked unused rather than physically dropped, and CASCADE
			// CONSTRAINTS also removes constraints that reference them.
			sTemp = "ALTER TABLE " + table.getName().toUpperCase() + " SET UNUSED(";
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sDropFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sDropFields.equals("*") == false)
					continue;

				if (!sTemp.endsWith("UNUSED(")) {
					sTemp += ",";
				}
				sTemp += "\"" + field.getName().toUpperCase() + "\"";

			}
			sDropSQL = sTemp + ") CASCADE CONSTRAINTS;\n";

		}

		return sAddSQL + sModifySQL + sDropSQL;
	}

	public String getFieldTypeSQL(Field field) {
		String sType = "";
		// INT and LONG share number(length), BOOLEAN maps to number(1), and any type not listed
		// produces "".
		switch (field.getType()) {
		case Field.TYPE_INT:
		case Field.TYPE_LONG:
			sType += "number(" + field.getLength() + ")";
			break;
		case Field.TYPE_STRING:
			sType += "varchar2 (" + field.getLength() + ")";
			break;
		case Field.TYPE_DATE:
		case Field.TYPE_DATETIME:
			sType += "date";
			break;
		case Field.TYPE_DOUBLE:
			sType += "number(" + field.getLength() + "," + field.getLength2() + ")";
			break;
		case Field.TYPE_CLOB:
		case Field.TYPE_TEXT:
			sType += "CLOB";
			break;
		case Field.TYPE_BOOLEAN:
			sType += "number(1)";
			break;

		}

		return sType;
	}

	// 取年，月，日，时，分，秒的函数
	public String getDatePart(String sDate, int nPart) {
		// nPart is a 1-based index into this array, so DATE_SECOND through DATE_YEAR must follow
		// this order; day, month and year use extract, and the time parts use to_char with the
		// format then to_number.
		String[] aDateParts = new String[] { "SS", "MI", "HH24", "day",
				"month", "year" };
		if (nPart == DATE_YEAR || nPart == DATE_MONTH || nPart == DATE_DAY) {
			return "extract (" + aDateParts[nPart-1] + " from " + sDate + ")";
		} else {
			return "to_number(to_char(" + sDate + ",'" + aDateParts[nPart-1] + "'))";
		}
	}
	
	// ltrim,rtrim,trim函数
	public String ltrim(String sValue){
		return "ltrim(" + sValue + ")";
	}
	public String rtrim(String sValue){
		return "rtrim(" + sValue + ")";
	}
	public String trim(String sValue){
		return "trim(" + sValue + ")";
	}
	
	// 多字段更新
	public String updateFrom(String sTable, String sColumns, String sValues) {
		// Any alias after the first space is dropped; updateFrom("T a","x,y","select 1,2 from
		// dual") gives "update T set(x,y)=(select 1,2 from dual)".
		int indexOf=sTable.indexOf(' ');
		String sTableName=(indexOf==-1)?sTable:sTable.substring(0, indexOf);
		
		StringBuffer buffer=new StringBuffer();
		buffer.append("update " + sTableName + " set(");
		buffer.append(sColumns).append(")=");
		buffer.append("(" + sValues + ")");
		
		return buffer.toString();		
	}

}
