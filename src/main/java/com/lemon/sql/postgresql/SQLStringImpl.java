package com.lemon.sql.postgresql;

import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.Convertor;

public class SQLStringImpl extends SQLString
{

	/**
	 * 获取调用存储过程的语句，PostgreSQL下未实现，返回空字符串
	 * 
	 * @param sProcName 过程名称
	 * @param sParamsList 过程参数列表
	 */
	public String callProc(String sProcName,String sParamsList)
	{
		String sql = "";

		return sql;
	}

	/**
	 * 求子字符串在父字符串中的位置
	 * 
	 * @param sParentExp 父字符串表达式
	 * @param sSubExp 子字符串表达式 nStart 从父字符串的何处开始搜索子字符串，注意：第一个字符的位置是从1开始
	 *          nStart为整数，在此方法同样适用表达式
	 * @param nStart int
	 * @return 子字符串在父字符串中的位置
	 */
	public String charIndex(String sParentExp,String sSubExp,int nStart)
	{
		if (nStart == 1)
		{
			return "position(" + sSubExp + " in " + sParentExp + ")";
		}else{
			String sPos = "position(" + sSubExp + " in substring(" + sParentExp + " from " + nStart + "))";
			return "(case " + sPos + " when 0 then 0 else " + sPos + "+" + (nStart - 1) + " end)";
		}
	}

	/**
	 * 联接两个字符串
	 * 
	 * @param sExp1 第一个表达式
	 * @param sExp2 第二个表达式 返回：联接两个字符串的表达式
	 * @return String
	 */
	public String concat(String sExp1,String sExp2)
	{
		return sExp1 + "||" + sExp2;
	}

	/**
	 * 计算两个日期之间的间隔
	 * 
	 * @param sDateBegin 日期开始表达式
	 * @param sDateEnd 日期结束表达式
	 * @param nUnit 日期间隔类型，为4时按天计算，其余按秒计算
	 * @return String
	 */
	public String dateDiff(String sDateBegin,String sDateEnd,int nUnit)
	{
		if (sDateBegin.charAt(0) == '\'' && sDateBegin.charAt(sDateBegin.length() - 1) == '\'')
		{
			sDateBegin = " TIMESTAMP " + sDateBegin;
		}
		if (sDateEnd.charAt(0) == '\'' && sDateEnd.charAt(sDateEnd.length() - 1) == '\'')
		{
			sDateEnd = " TIMESTAMP " + sDateEnd;
		}
		String sRet = "EXTRACT(EPOCH FROM " + sDateEnd + ")-EXTRACT(EPOCH FROM " + sDateBegin + ")";
		if (nUnit == DATE_DAY)
		{
			sRet = "(" + sRet + ")/86400";
		}
		return sRet;
	}

	/**
	 * getDelimiter
	 * 
	 * @return String 分号和回车换行符号的组合
	 */
	public String delimiter()
	{
		return ";\n";
	}

	/**
	 * 求空CLOB类型的表达式
	 */
	public String emptyClob()
	{
		return "''";
	}

	/**
	 * 获取创建表语句
	 * 
	 * @param table TableImpl 表对象
	 * @return String
	 */
	public String getCreateSQL(Table table,boolean bReplace)
	{
		SQLCommand sqlCmd = new SQLCommand(connConfig);
		String sCount = sqlCmd.queryScalar("SELECT count(*) FROM pg_class WHERE upper(relname) = '" + formatString(table.getName().toUpperCase(), false) + "'");
		boolean bExist = !sCount.equals("0") && !sCount.equals("");
		if (bExist && !bReplace)
		{
			return "";
		}
		String sql = "";
		sql += "create table " + table.getName() + "( \n";
		Field field = null;
		for (int i = 0; i < table.getFieldsCount(); i++)
		{
			field = table.getField(i);
			sql += field.getName() + " " + getFieldTypeSQL(field) + ((field.getAllowNull()) ? "" : " NOT NULL");
			sql += (i == table.getFieldsCount() - 1) ? "" : ",";
			sql += "\n";
		}
		// Primary Key定义
		if (table.getPrimaryKeyName().length() > 0)
		{
			sql += ",CONSTRAINT sys_key_" + table.getPrimaryKeyName().replace(',', '_') + " primary key(" + table.getPrimaryKeyName() + ") \n";
		}
		// 没有OID字段
		sql += ") WITHOUT OIDS" + delimiter();
		// 索引创建语句
		sql += super.getCreateIndexSQL(table);
		return sql;
	}

	/**
	 * 如果第一个参数为NULL，则返回第二个参数的值
	 * 
	 * @param sExp 第一个表达式
	 * @param sDefault 当第一个参数为NULL时返回的结果（表达式） 返回：第一个表达式为非NULL，返回第一个表达式；反之，返回第二个表达式
	 * @return String
	 */
	public String isNull(String sExp,String sDefault)
	{
		return "COALESCE(" + sExp + "," + sDefault + ")";
	}

	/**
	 * 获取字符串长度
	 * 
	 * @param sExp 表达式
	 * @return String 表达式长度
	 */
	public String length(String sExp)
	{
		return "char_length(" + sExp + ")";
	}

	/**
	 * 向左对齐字符串
	 * 
	 * @param sExp 表达式
	 * @param c char 填充字符
	 * @param length String 长度
	 * @return String
	 */
	public String lpad(String sExp,char c,String length)
	{
		return "LPAD(" + sExp + "," + length + ",'" + c + "')";
	}

	/**
	 * 向右对齐字符串
	 * 
	 * @param sExp 表达式
	 * @param c char 填充字符
	 * @param length String 长度
	 * @return String
	 */
	public String rpad(String sExp,char c,String length)
	{
		return "RPAD(" + sExp + "," + length + ",'" + c + "')";
	}
	
	public String round(String sExp,String sLenExp,String sFuncExp)
	{
		return "round(cast(" + sExp + " as numeric),"+ sLenExp + ")";
	}

	/**
	 * 对查询语句进行求顶
	 * 
	 * @param sql sql语句
	 * @param sTopExp 整形表达式
	 * @return String ?
	 */
	public String selectTopNFrom(String sql,String sTopExp)
	{
		if (Convertor.isInt(sTopExp) == false)
		{
			return "";
		}
		return sql + " limit " + sTopExp + " offset 0";
	}

	/**
	 * selectTopNRandom
	 * 
	 * @param sql String
	 * @param n int
	 * @return String
	 */
	public String selectTopNRandom(String sql,int n)
	{
		sql = sql.trim();
		int pos = sql.indexOf(" ");
		sql = "select random() as _tmp_field_rnd_value_," + sql.substring(pos) + " order by _tmp_field_rnd_value_ " + "limit " + n;
		return sql;
	}

	/**
	 * 获取系统日期
	 * 
	 * @return String ?
	 */
	public String sysdate()
	{
		return "NOW()";
	}

	/**
	 * 从一个字符串的某一开始位置某某个长度提取一个子字符串
	 * 
	 * @param sExp 表达式
	 * @param sForm 开始位置
	 * @param sLength 长度 注意：第一个字符的位置是从1开始 返回：提取子字符串
	 * @return String
	 */
	public String substring(String sExp,String sForm,String sLength)
	{
		return "substring(" + sExp + " from " + sForm + " for " + sLength + ")";
	}

	/**
	 * 数值类型转换为字符类型
	 * 
	 * @param sExp String ?
	 * @param nLength int ?
	 * @return String ?
	 */
	public String toChar(String sExp,int nLength)
	{
		return "cast(" + sExp + " as varchar(" + nLength + "))";
	}

	/**
	 * 字符类型转换为日期类型
	 * 
	 * @param sDate String ?
	 * @return String ?
	 */
	public String toDate(String sDate)
	{
		if (sDate.length() == 0)
		{
			return "NULL";
		}
		if (sDate.equalsIgnoreCase(sysdate()))
		{
			return sysdate();
		}
		return "'" + formatString(sDate,true) + "'";
	}

	/**
	 * 将字符表达式转换为数值类型，PostgreSQL下未实现
	 * 
	 * @param sExp 字符表达式
	 * @return 空字符串
	 */
	public String toInt(String sExp)
	{
		return "";
	}

	/**
	 * 获取变量命名方法，PostgreSQL下未实现
	 * 
	 * @param sName 变量名称
	 * @return 空字符串
	 */
	public String variableName(String sName)
	{
		return "";
	}

	/**
	 * 获取修改表结构语句
	 * 
	 * @param table TableImpl 新的表结构
	 * @param sFieldsAdded String
	 * @param sFieldsUpdated String
	 * @param sFieldsDeleted String
	 * @return String ?
	 */
	public String getAlterSQL(Table table,String sFieldsAdded,String sFieldsUpdated,String sFieldsDeleted){
		String sAddSQL = "";
		String sUpdateSQL = "";
		String sDeleteSQL = "";
		Field field = null;
		if(sFieldsAdded != null && sFieldsAdded.length()>0){
			sAddSQL = "ALTER TABLE " + table.getName() + " ";
			for(int i=0;i< table.getFieldsCount();i++){
				field = table.getField(i);
				if( ("," + sFieldsAdded.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") !=-1 ||  sFieldsAdded.equals("*") ){
					if(!sAddSQL.endsWith(" ")){
						sAddSQL += ",";
					}
					sAddSQL += "ADD COLUMN ";
					sAddSQL += field.getName() +" ";
					sAddSQL += getFieldTypeSQL(field);
					if(!field.getAllowNull()){
						sAddSQL += " NOT NULL";
					}
				}
			}
			sAddSQL += ";\n";
		}
		if(sFieldsUpdated != null && sFieldsUpdated.length()>0){
			sUpdateSQL = "ALTER TABLE " + table.getName() + " ";
			for(int i=0;i< table.getFieldsCount();i++){
				field = table.getField(i);
				if( ("," + sFieldsUpdated.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") !=-1 ||  sFieldsUpdated.equals("*") ){
					if(!sUpdateSQL.endsWith(" ")){
						sUpdateSQL += ",";
					}
					sUpdateSQL += "ALTER COLUMN " + field.getName() +" TYPE ";
					sUpdateSQL += getFieldTypeSQL(field);
					if(!field.getAllowNull()){
						sUpdateSQL += ",ALTER COLUMN " + field.getName() + " SET NOT NULL";
					}
				}
			}
			sUpdateSQL += ";\n";
		}
		if(sFieldsDeleted != null && sFieldsDeleted.length()>0){
			sDeleteSQL = "ALTER TABLE " + table.getName() + " ";
			for(int i=0;i< table.getFieldsCount();i++){
				field = table.getField(i);
				if( ("," + sFieldsDeleted.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") !=-1 ||  sFieldsDeleted.equals("*") ){
					if(!sDeleteSQL.endsWith(" ")){
						sDeleteSQL += ",";
					}
					sDeleteSQL += "drop "+ field.getName();
				}
			}
			sDeleteSQL += ";\n";
		}
		return sAddSQL +sUpdateSQL + sDeleteSQL;
	}


	/**
	 * 获取获取字段类型语句
	 * 
	 * @param field 表字段定义
	 * @return String ?
	 */
	public String getFieldTypeSQL(Field field){
		String sRet = "";
			switch (field.getType()) {
			case Field.TYPE_INT:
			case Field.TYPE_LONG:
				sRet += "int8";
				break;
			case Field.TYPE_STRING:
				sRet += "varchar (" + field.getLength() + ")";
				break;
			case Field.TYPE_DATE:
				sRet += "timestamp";
				break;
			case Field.TYPE_DATETIME:
				sRet += "timestamp";
				break;
			case Field.TYPE_DOUBLE:
				sRet += "float8";
				break;
			case Field.TYPE_CLOB:
				sRet += "text";
				break;
			case Field.TYPE_TEXT:
				sRet += "text";
				break;
			case Field.TYPE_BOOLEAN:
				sRet += "int2";
				break;
			}
			return sRet;
	}
	/**
	 * 获取日期时间中某一部分，PostgreSQL下未实现
	 *
	 * @param sDateExp 表达式
	 * @param nDatePart 部分参数
	 * @return 空字符串
	 */
	public String getDatePart(String sDateExp, int nDatePart) {
	    return "";
	}

	/**
	 * 左边去除空格
	 *
	 * @param sExp 表达式
	 * @return String ?
	 */
	public String ltrim(String sExp) {
	    return "ltrim(" + sExp + ")" ;
	}

	/**
	 * 右边去除空格
	 *
	 * @param sExp 表达式
	 * @return String ?
	 */

	public String rtrim(String sExp) {
	    return "rtrim(" + sExp + ")" ;
	}

	/**
	 * 去除空格
	 *
	 * @param sExp 表达式
	 * @return String ?
	 */
	public String trim(String sExp) {
	    return "trim(" + sExp + ")";
	}

	/**
	 * 日期运算，PostgreSQL下未实现
	 *
	 * @param sDateExp 日期
	 * @param sNumber 运算因子
	 * @param nDatePart 日期操作单位
	 * @return 空字符串
	 */
	public String dateAdd(String sDateExp, String sNumber, int nDatePart) {
	    return "";
	}

	/**
	 * 将字符表达式转换为数值类型，PostgreSQL下未实现
	 *
	 * @param sExp 字符表达式
	 * @return 空字符串
	 */
	public String toDouble(String sExp) {
	    return "" ;
	}

	/**
	 * 在一个SQL语句中更新表中的字段，PostgreSQL下未实现
	 *
	 * @param sTable 表名
	 * @param sFields 字段
	 * @param sSelectSQL select查询语句
	 * @return 空字符串
	 */
	public String updateFrom(String sTable,String sFields,String sSelectSQL){
		return "";
	}

}
