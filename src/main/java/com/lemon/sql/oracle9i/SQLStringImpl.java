package com.lemon.sql.oracle9i;

import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

public class SQLStringImpl extends SQLString {
	public String bitAnd(String sLeft, String sRight) {
		return new StringBuffer().append("bitand(").append(sLeft).append(",").append(sRight).append(")").toString();
	}

	public String sqlBlock(String sBody) {
		return new StringBuffer().append("begin \n").append(sBody).append("\nend ; \n").toString();
	}

	public String callProc(String sProcName, String sArgs) {
		return new StringBuffer().append(sProcName).append("(").append(sArgs).append(")").toString();
	}

	public String chr(String sCode) {
		return new StringBuffer().append("chr(").append(sCode).append(")").toString();
	}

	public String charIndex(String sString, String sSubstring) {
		return charIndex(sString, sSubstring, 1);
	}

	public String charIndex(String sString, String sSubstring, int nStart) {
		return new StringBuffer().append("instr(").append(sString).append(",")
				.append(sSubstring).append(",").append(nStart).append(")").toString();

	}

	public String checkEmptyString(String sExpr, boolean bIsNull) {
		return new StringBuffer().append(sExpr).append(" is ")
				.append(bIsNull ? "" : "not").append(" null").toString();
	}

	public String concat() {
		return "||";
	}

	public String dateAdd(String sDate, String sValue, int nUnit) {
		switch (nUnit) {
		case 1:
			return new StringBuffer().append(sDate).append("+(")
					.append(sValue).append("/86400)").toString();
		case 2:
			return new StringBuffer().append(sDate).append("+(")
					.append(sValue).append("/1440)").toString();
		case 3:
			return new StringBuffer().append(sDate).append("+(")
					.append(sValue).append("/24)").toString();
		case 4:
			return new StringBuffer().append(sDate).append("+(")
					.append(sValue).append(")").toString();
		case 5:
			return new StringBuffer().append("add_months(").append(sDate)
					.append(",").append(sValue).append(")").toString();
		case 6:
			return new StringBuffer().append("add_months(").append(sDate)
					.append(",").append(sValue).append("*12)").toString();
		}
		return "";
	}

	public String dateDiff(String sStartDate, String sEndDate, int nUnit) {
		String sRet = new StringBuffer().append(sEndDate).append("-")
				.append(sStartDate).toString();

		if (nUnit == 2) {
			sRet = new StringBuffer().append("(").append(sRet).append(")*1440")
					.toString();
		}
		if (nUnit == 1)
			sRet = new StringBuffer().append("(").append(sRet).append(")*86400")
					.toString();
		if (nUnit == 3)
			sRet = new StringBuffer().append("(").append(sRet).append(")*24")
					.toString();
		return sRet;
	}

	public String delimiter() {
		return ";\n";
	}

	public String emptyCLOB() {
		return "EMPTY_CLOB()";
	}

	public String formatString(String sValue, boolean bEscapeAmp) {
		String sRet = StringUtil.replace(sValue, "'", "''");
		if (bEscapeAmp) {
			sRet = StringUtil.replace(sRet, "&", "'||chr(38)||'");
		}
		return sRet;
	}

	public String getCreateSQL(Table table, boolean bDrop) {
		SQLCommand command = new SQLCommand(connConfig);
		command.setErrorOutput(false);
		String sCheckSQL = new StringBuffer().append("select count(*) from all_tables where owner='").append(connConfig.getDBUser().toUpperCase())
				.append("' and table_name='").append(formatString(table.getName().toUpperCase(), false)).append("'").toString();

		if (connConfig.getDBVendor().equals("proxydb")) {
			sCheckSQL = "@CHECK TABLE:" + table.getName().toUpperCase();
		}

		command.setErrorOutput(false);
		String sCount = command.queryScalar(sCheckSQL);
		boolean bExist = !sCount.equals("0") && !sCount.equals("");
		if (bExist && !bDrop)
			return "";
		String sDropSQL = "";
		if (bDrop) {
			sDropSQL = new StringBuffer().append(sDropSQL).append("drop table ").append(table.getName()).append(delimiter()).toString();
		}

		String sSQL = new StringBuffer().append(sDropSQL).append("create table ")
				.append(table.getName()).append("( \n").toString();
		Field field = null;
		String sSpacer = "";
		for (int i = 0; i < table.getFieldsCount(); i++) {
			field = table.getField(i);

			sSQL = new StringBuffer().append(sSQL).append(field.getName()).append(" ")
					.append(getFieldTypeSQL(field)).append(field.getAllowNull() ? "" : " NOT NULL").toString();
			sSpacer = i == table.getFieldsCount() - 1 ? "" : ",";

			sSQL = new StringBuffer().append(sSQL).append(sSpacer).append("\n").toString();
		}

		if (table.getPrimaryKeyName().length() > 0) {
			sSQL = new StringBuffer().append(sSQL).append(",primary key(").append(table.getPrimaryKeyName()).append(") \n").toString();
		}

		String sCreate = new StringBuffer().append(sSQL).append(")").append(delimiter()).toString();

		return new StringBuffer().append(sCreate).append(super.getCreateIndexSQL(table)).toString();
	}

	public String isNull(String sExpr, String sDefault) {
		return new StringBuffer().append("nvl(").append(sExpr).append(",").append(sDefault).append(")").toString();
	}

	public String length(String sValue) {
		return new StringBuffer().append("length(").append(sValue).append(")").toString();
	}

	public String lowerCase(String sValue) {
		return new StringBuffer().append("lower(").append(sValue).append(")").toString();
	}

	public String lpad(String sValue, char cPad, String sLength) {
		return new StringBuffer().append("lpad(").append(sValue).append(",")
				.append(sLength).append(",'").append(cPad).append("')").toString();

	}

	public String rpad(String sValue, char cPad, String sLength) {
		return new StringBuffer().append("rpad(").append(sValue).append(",")
				.append(sLength).append(",'").append(cPad).append("')").toString();

	}

	public String round(String sNumber, String sPlaces, String sOther) {
		return new StringBuffer().append("round(").append(sNumber).append(",")
				.append(sPlaces).append(")").toString();
	}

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
				sResult = new StringBuffer().append(sResult).append(sPart).toString();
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
						sPart = new StringBuffer().append(sPart).append(c).toString();
					}

				} else {
					sPart = new StringBuffer().append(sPart).append(c).toString();
				}

			} else {
				sPart = new StringBuffer().append(sPart).append(c).toString();
			}
		}

		sPart = StringUtil.replace(sPart, " from dual ", "");
		sPart = StringUtil.replace(sPart, " union all ",
				" from dual \n UNION all \n");
		sPart = StringUtil.replace(sPart, " union ", " from dual \n union \n");
		sPart = StringUtil.replace(sPart, " UNION ", " union ");

		sPart = new StringBuffer().append(sPart).append(" from dual").toString();
		return new StringBuffer().append(sResult).append(sPart).toString();
	}

	public String selectTopNFrom(String sSql) {
		return selectTopNFrom(sSql, "1");
	}

	public String selectTopNFrom(String sSql, String sRows) {
		return new StringBuffer().append("select top_n_temp.* from (").append(sSql).append(") top_n_temp where rownum<=").append(sRows)
				.toString();
	}

	public String selectTopNRandom(String sSql, int nCount) {

		String sTrimmed = sSql.trim();

		// Select索引
		int nSelect = sTrimmed.indexOf(" ");

		return new StringBuffer().append("select top_n_temp.* from (select dbms_random.value(1,9000000000) as rnd_id,")
				.append(sTrimmed.substring(nSelect)).append(" order by rnd_id) top_n_temp where rownum<=").append(nCount).toString();
	}

	public String sign(String sValue) {
		return new StringBuffer().append("sign(").append(sValue).append(")").toString();
	}

	public String sysdate() {
		return "sysdate";
	}

	public String substring(String sValue, String sStart, String sLength) {
		return new StringBuffer().append("substr(").append(sValue).append(",")
				.append(sStart).append(",").append(sLength).append(")").toString();

	}

	public String toChar(String sValue, int nFormat) {
		return new StringBuffer().append("to_char(").append(sValue).append(")").toString();
	}

	public String randId() {
		return "dbms_random.value";
	}

	public String toDate(String sValue) {
		if (sValue.length() == 0)
			return "NULL";
		if (sValue.equalsIgnoreCase(sysdate())) {
			return sysdate();
		}

		if (DateUtil.isDate(sValue)
				|| DateUtil.isDate(new StringBuffer().append(sValue).append(":00").toString())
				|| DateUtil.isDate(new StringBuffer().append(sValue).append(":00:00").toString())) {
			if (sValue.indexOf('.') != -1)
				sValue = sValue.substring(0, sValue.indexOf('.'));
			return new StringBuffer().append("to_date('").append(DateUtil.getDateString(sValue, "YY-MM-DD HH24:MI:SS")).append("','YY-MM-DD HH24:MI:SS')")
					.toString();

		}
		return new StringBuffer().append("to_date(").append(sValue).append(",'YY-MM-DD HH24:MI:SS')").toString();
	}

	public String toInt(String sValue) {
		return new StringBuffer().append("to_number(").append(sValue).append(")").toString();
	}

	public String toDouble(String sValue) {
		return new StringBuffer().append("to_number(").append(sValue).append(")").toString();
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
		if (sAddFields != null && sAddFields.length() > 0) {
			sTemp = new StringBuffer().append("ALTER TABLE ").append(table.getName().toUpperCase()).append(" ADD(").toString();
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sAddFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sAddFields.equals("*") == false)
					continue;
				if (!sTemp.endsWith("ADD(")) {
					sTemp = new StringBuffer().append(sTemp).append(",").toString();
				}
				sTemp = new StringBuffer().append(sTemp).append("\"").append(field.getName().toUpperCase()).append("\" ").append(getFieldTypeSQL(field)).toString();

				if (!field.getAllowNull()) {
					sTemp = new StringBuffer().append(sTemp).append(" NOT NULL").toString();
				}
			}
			sAddSQL = new StringBuffer().append(sTemp).append(");\n").toString();
		}

		if (sModifyFields != null && sModifyFields.length() > 0) {
			sTemp = new StringBuffer().append("ALTER TABLE ").append(table.getName().toUpperCase()).append(" MODIFY(").toString();
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sModifyFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sModifyFields.equals("*") == false)
					continue;
				if (!sTemp.endsWith("MODIFY(")) {
					sTemp = new StringBuffer().append(sTemp).append(",").toString();
				}
				sTemp = new StringBuffer().append(sTemp).append("\"").append(field.getName().toUpperCase()).append("\" ").append(getFieldTypeSQL(field)).toString();

				if (!field.getAllowNull()) {
					sTemp = new StringBuffer().append(sTemp).append(" NOT NULL").toString();
				}
			}
			sModifySQL = new StringBuffer().append(sTemp).append(");\n").toString();
		}

		if (sDropFields != null && sDropFields.length() > 0) {
			sTemp = new StringBuffer().append("ALTER TABLE ").append(table.getName().toUpperCase()).append(" SET UNUSED(").toString();
			for (int i = 0; i < table.getFieldsCount(); i++) {
				field = table.getField(i);
				if (("," + sDropFields.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") == -1
						&& sDropFields.equals("*") == false)
					continue;

				if (!sTemp.endsWith("UNUSED(")) {
					sTemp = new StringBuffer().append(sTemp).append(",").toString();
				}
				sTemp = new StringBuffer().append(sTemp).append("\"").append(field.getName().toUpperCase()).append("\"").toString();

			}
			sDropSQL = new StringBuffer().append(sTemp).append(") CASCADE CONSTRAINTS;\n").toString();

		}

		return new StringBuffer().append(sAddSQL).append(sModifySQL).append(sDropSQL).toString();
	}

	public String getFieldTypeSQL(Field field) {
		String sType = "";
		switch (field.getType()) {
		case 0:
		case 9:
			sType = new StringBuffer().append(sType).append("number(").append(field.getLength()).append(")").toString();
			break;
		case 1:
			sType = new StringBuffer().append(sType).append("varchar2 (").append(field.getLength()).append(")").toString();
			break;
		case 2:
		case 3:
			sType = new StringBuffer().append(sType).append("date").toString();
			break;
		case 4:
			sType = new StringBuffer().append(sType).append("number(").append(field.getLength()).append(",")
					.append(field.getLength2()).append(")").toString();
			break;
		case 5:
		case 6:
			sType = new StringBuffer().append(sType).append("CLOB").toString();
			break;
		case 7:
			sType += "number(1)";
			break;

		}

		return sType;
	}

	// 取年，月，日，时，分，秒的函数
	public String getDatePart(String sDate, int nPart) {
		String[] aDateParts = new String[] { "SS", "MI", "HH24", "day",
				"month", "year" };
		if (nPart == 6 || nPart == 5 || nPart == 4) {
			return new StringBuffer().append("extract (").append(aDateParts[nPart-1]).append(" from ").append(sDate).append(")").toString();
		} else {
			return new StringBuffer().append("to_number(to_char(").append(sDate).append(",'").append(aDateParts[nPart-1]).append("'))").toString();
		}
	}
	
	// ltrim,rtrim,trim函数
	public String ltrim(String sValue){
		return new StringBuffer().append("ltrim(").append(sValue).append(")").toString();
	}
	public String rtrim(String sValue){
		return new StringBuffer().append("rtrim(").append(sValue).append(")").toString();
	}
	public String trim(String sValue){
		return new StringBuffer().append("trim(").append(sValue).append(")").toString();
	}
	
	// 多字段更新
	public String updateFrom(String sTable, String sColumns, String sValues) {
		int indexOf=sTable.indexOf(' ');
		String sTableName=(indexOf==-1)?sTable:sTable.substring(0, indexOf);
		
		StringBuffer buffer=new StringBuffer();
		buffer.append(new StringBuffer().append("update ").append(sTableName).append(" set(").toString());
		buffer.append(sColumns).append(")=");
		buffer.append(new StringBuffer().append("(").append(sValues).append(")").toString());
		
		return buffer.toString();		
	}

}
