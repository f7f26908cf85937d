/*
 * Builds SQL Server (Transact-SQL) text for the dialect hooks declared by SQLString, mostly by
 * splicing the caller's expressions into calls such as DateAdd, CharIndex, isnull, convert and
 * newid. The DDL methods walk a Table's fields in index order and use getFieldTypeSQL to map each
 * Field type to a column type. The two top-N methods share one scan of the leading select
 * keywords, and updateFrom splits a select list at top-level commas. The class keeps no state
 * between calls.
 */
package com.lemon.sql.mssql;

import com.lemon.sql.Field;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

import java.util.Vector;

public class SQLStringImpl extends SQLString {
	@Override
	public String callProc(String sProcName,String sParamsList){
		return "exec "+sProcName+" "+sParamsList;
	}

	@Override
	public String charIndex(String sParentExp, String sSubExp, int nStart) {
		return "CharIndex(" + sSubExp + "," + sParentExp + "," + nStart + ")";
	}
	
	@Override
	public String dateAdd(String sDateExp,String sNumber,int nDatePart){
		// nDatePart runs from 1 to 6, so 1 gives second and 4 gives day; any other value throws
		// ArrayIndexOutOfBoundsException.
		String[] aDatePart={"second","minute","hour","day","month","year"};
		return "DateAdd("+aDatePart[nDatePart-1]+","+sNumber+","+sDateExp+")";
	}
	
	@Override
	public String dateDiff(String sDateBegin,String sDateEnd,int nUnit){
		// DATE_DAY maps to d and DATE_MINUTE to mi, and every other unit falls through to seconds.
		return "DateDiff("+(nUnit==DATE_DAY
										?	"d"
										:	(nUnit==DATE_MINUTE
												?	"mi"
												:	"s"))+","+sDateBegin+","+sDateEnd+")";
	}
	
	@Override
	public String delimiter(){
		return "\n";
	}

	public String emptyClob(){
		return "''";
	}

	/**
	 * 构造创建数据表的SQL语句
	 * @param table 数据表定义
	 * @param bReplace 是否替换已存在的表；为false时仅在表不存在时才创建
	 * @return 创建数据表的SQL语句
	 */
	@Override
	public String getCreateSQL(Table table,boolean bReplace){
		String sPrimaryKey="";
		String sql = "";
		// With bReplace an existing user table is dropped first. Otherwise the whole create,
		// including its indexes, sits inside a begin block that is closed by the end appended near
		// the bottom.
		if( bReplace ){
			sql = sql+"if exists (select * from dbo.sysobjects where id = object_id(N'[dbo].[";
			sql = sql + table.getName()+"]') and OBJECTPROPERTY(id, N'IsUserTable') = 1) \n";
			sql = sql+"begin \n";
			sql = sql+"drop table ["+table.getName()+"]\n";
			sql = sql+"end \n";
		}else{
			sql = sql+"if not exists (select * from dbo.sysobjects where id = object_id(N'[dbo].[";
			sql = sql + table.getName()+"]') and OBJECTPROPERTY(id, N'IsUserTable') = 1) \n";
			sql = sql+"begin \n";
		}
		sql=sql+"create table dbo."+table.getName()+"( \n";
		Field field = null;
		for ( int i = 0; i < table.getFieldsCount(); i ++ ){
			field = table.getField(i);
			sql=sql+field.getName()+" "+getFieldTypeSQL(field);
			sql=sql+(field.getAllowNull()?"":" NOT NULL");
			// The comma goes after every column but the last, so a primary key clause must bring
			// its own leading comma.
			sql = sql + ( i==table.getFieldsCount()-1 ? "" : "," ) + "\n";
		}
		if( table.getPrimaryKeyName().length() > 0 ){
			sql = sql + ",primary key(" + table.getPrimaryKeyName() + ") \n";
		}
		sql = sql + ")" + delimiter();
		// Index statements come from the superclass and stay inside the conditional block when
		// bReplace is false.
		sql = sql + super.getCreateIndexSQL(table);
		if( !bReplace ) sql = sql+"\nend";
		sql=sql+";";
		return sql;
	}

	/**
	 * 计算字段表达式
	 * @param sExp 字段表达式，可以是绑定变量
	 * @param sDefault 默认值表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String isNull(String sExp,String sDefault){
		return "isnull("+sExp+","+sDefault+")";
	}
	
	/**
	 * 计算字段表达式各占位数
	 * @param sExp 字段表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String length(String sExp){
		return "len("+sExp+")";
	}
	
	/**
	 * 补前肖
	 * @param sExp 字段表达式，可以是绑定变量
	 * @param c 补位字符
	 * @param length 补位位数表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String lpad(String sExp, char c, String length){
		// REPLICATE puts length pad chars in front and right keeps the last length characters, so
		// right(REPLICATE('0',3)+'7',3) yields '007'; longer values are cut from the left.
		return "right(REPLICATE('"+c+"',"+length+")+"+sExp+","+length+")";
	}
	
	/**
	 * 补后肖
	 * @param sExp 字段表达式，可以是绑定变量
	 * @param c 补位字符
	 * @param length 补位位数表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String rpad(String sExp, char c, String length){
		// This mirrors lpad: padding is appended and left keeps the first length characters, so
		// longer values are cut from the right.
		return "left("+sExp+"+REPLICATE('"+c+"',"+length+")"+","+length+")";
	}

	/**
	 * 对字段表达式四舍五入
	 * @param sExp 字段表达式，可以是绑定变量
	 * @param sLenExp 四舍五入的精度表达式，可以是绑定变量
	 * @param sFuncExp 四舍五入函数类型表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String round(String sExp,String sLenExp,String sFuncExp){
		return "round("+sExp+","+sLenExp+","+sFuncExp+")";
	}
	
	@Override
	public String selectTopNFrom(String sql, String sTopExp) {
		sql = sql.trim();
		boolean bDistinct = false;
		boolean bFirstWord = true;
		String sWord = "";
		// This default start skips the first word when no distinct follows. For "select a from t"
		// with "5" it is 6, giving "select  top 5  a from t".
		int nPos = sql.indexOf(" ");
		for( int i = 0; i < sql.length(); i ++ ){
			String c = sql.substring(i,i+1);
			if( c.equals(" ") || c.equals("\n") || c.equals("\r") ){
				if( sWord.length() != 0 ){
					// A distinct as the second word moves the start past it, so "select distinct a
					// from t" becomes "select distinct top 5 a from t".
					if( sWord.toLowerCase().equals("distinct") ){
						nPos = i + 1;
						bDistinct = true;
						break;
					}
					if( bFirstWord ){
						// Text whose first word is not select is returned trimmed but otherwise
						// unchanged.
						if( !sWord.toLowerCase().equals("select") ) return sql;
						bFirstWord = false;
						sWord = "";
						continue;
					}
					// Any second word other than distinct ends the scan.
					break;
				}
				continue;
			}
			sWord = sWord + c;
		}
		return "select " + (bDistinct?"distinct":"") + " top " + sTopExp + " " + sql.substring(nPos);
	}
	
	@Override
	public String selectTopNRandom(String sql, int n) {
		sql = sql.trim();
		boolean bDistinct = false;
		boolean bFirstWord = true;
		String sWord = "";
		int nPos = sql.indexOf(" ");
		for( int i = 0; i < sql.length(); i ++ ){
			String c = sql.substring(i,i+1);
			if( c.equals(" ") || c.equals("\n") || c.equals("\r") ){
				if( sWord.length() != 0 ){
					if( sWord.toLowerCase().equals("distinct") ){
						nPos = i + 1;
						bDistinct = true;
						break;
					}
					if( bFirstWord ){
						if( !sWord.toLowerCase().equals("select") ) return sql;
						bFirstWord = false;
						sWord = "";
						continue;
					}
					break;
				}
				continue;
			}
			sWord = sWord + c;
		}
		// The random rows come from ordering by newid() inside a subquery and taking the top n
		// from it. A distinct select is made distinct first, in its own subquery.
		sql =
			"select newid() as rnd_id,"
			+ (bDistinct ? " distinct_tmp.* from (select distinct " + sql.substring(nPos) + ") distinct_tmp" : sql.substring(nPos))
			+ ") sub_query order by rnd_id"
		;
		// The inner query ends in ") sub_query order by rnd_id", so the top n are taken from the
		// rows sorted by newid() and wrapped again as top_n_tmp.
		sql =
			"select top_n_tmp.* from (select top " + n + " sub_query.* from ("
			+ sql
			+ ") top_n_tmp"
		;
		return sql;
	}
	
	@Override
	public String sysdate(){
		return "GETDATE()";
	}
	
	@Override
	public String substring(String sExp,String sForm,String sLength){
		return "substring("+sExp+","+sForm+","+sLength+")";
	}
	
	@Override
	public String toBinary(String sExp,boolean bForCompare){
		return "convert(binary,"+sExp+")";
	}

	@Override
	public String toChar(String sExp,int nLength){
		return "convert(varchar("+nLength+"),"+sExp+")";
	}

	@Override
	public String randId(){
		return "newid()";
	}
	
	@Override
	public String toDate(String sDate){
		// An empty string maps to SQL NULL, and the sysdate() text, in any case, maps back to
		// GETDATE().
		if( sDate.length() == 0 ) return "NULL";
		if( sDate.equalsIgnoreCase(sysdate()) ) return sysdate();
		// Appending ":00" or ":00:00" lets a date-time that lacks seconds, or lacks both minutes
		// and seconds, still be recognised. It is then normalised by DateUtil and quoted as a
		// literal.
		if( DateUtil.isDate(sDate)
			|| DateUtil.isDate(sDate+":00")
			|| DateUtil.isDate(sDate+":00:00")
		){
			sDate = DateUtil.getDateString(sDate,"YY-MM-DD HH24:MI:SS");
			return "'"+sDate+"'";
		}
		// Anything that is not a recognisable date is treated as an expression and converted at
		// run time.
		return "convert(datetime,"+sDate+")";
	}
	
	@Override
	public String toDouble(String sExp){
		return "convert(float,"+sExp+")";
	}
	
	@Override
	public String toInt(String sExp){
		return "convert(int,"+sExp+")";
	}
	
	@Override
	public String variableName(String sName){
		return "@"+sName;
	}

	@Override
	public String getAlterSQL(Table table,String sFieldsAdded,String sFieldsUpdated,String sFieldsDeleted){
		String sAddSQL = "";
		String sUpdateSQL = "";
		String sDeleteSQL = "";
		Field field = null;
		if( sFieldsAdded!=null && sFieldsAdded.length()>0 ) {
			sAddSQL = "ALTER TABLE "+table.getName()+" ADD ";
			for ( int i = 0; i < table.getFieldsCount(); i ++ ){
				field = table.getField(i);
				// A field is included when the comma-separated list names it,
				// case-insensitively, or the list is "*".
				if( ("," + sFieldsAdded.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",")!=-1 || sFieldsAdded.equals("*")) {
					// The trailing "ADD " marks that no column has been added yet, so only later
					// columns get a separating comma.
					if( ! sAddSQL.endsWith("ADD ") ) sAddSQL=sAddSQL+",";
					sAddSQL=sAddSQL+field.getName()+" "+getFieldTypeSQL(field);
					if ( field.getAllowNull() == false ) {
						sAddSQL=sAddSQL+" NOT NULL";
					}
				}
			}
			sAddSQL=sAddSQL+";\n";
		}
		if( sFieldsUpdated!=null && sFieldsUpdated.length()>0 ) {
			for ( int i = 0; i < table.getFieldsCount(); i ++ ){
				field=table.getField(i);
				if( ("," + sFieldsUpdated.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",")!=-1 || sFieldsUpdated.equals("*")) {
					// SQL Server alters one column per statement, so each matched field gets its
					// own ALTER TABLE.
					sUpdateSQL=sUpdateSQL+"ALTER TABLE "+table.getName()+" ALTER COLUMN ";
					sUpdateSQL=sUpdateSQL+field.getName()+" "+getFieldTypeSQL(field);
					if ( field.getAllowNull() == false ) {
						sUpdateSQL=sUpdateSQL+" NOT NULL";
					}
					sUpdateSQL=sUpdateSQL+";\n";
				}
			}
		}

		if( sFieldsDeleted!=null && sFieldsDeleted.length()>0 ) {
			sDeleteSQL = "ALTER TABLE "+table.getName()+" drop column ";
			for ( int i = 0; i < table.getFieldsCount(); i ++ ){
				field=table.getField(i);
				if( ("," + sFieldsDeleted.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",")!=-1 || sFieldsDeleted.equals("*")) {
					// Until a column is added the text ends in the space after "drop column", so
					// the first name gets no comma.
					if( ! sDeleteSQL.endsWith(" ") ) sDeleteSQL=sDeleteSQL+",";
					sDeleteSQL=sDeleteSQL+field.getName();
				}
			}
			sDeleteSQL=sDeleteSQL+";\n";
		}

		return sAddSQL+sUpdateSQL+sDeleteSQL;
	}
	
	/**
	 * 获得指定数据表字段对应的数据类型字符串，该字符串用于创建字段使用
	 * @param field 数据字段
	 * @return 该字段对应的数据类型字符串
	 */
	@Override
	public String getFieldTypeSQL(Field field){
		String sRet = "";
		switch ( field.getType() ) {
			case Field.TYPE_INT :
				// Integers declared longer than 10 digits become bigint. Types not listed below
				// yield an empty string.
				if( field.getLength() > 10 ){
					sRet = sRet + "bigint";
				}else{
					sRet = sRet + "int";
				}
				break;
			case Field.TYPE_STRING :
				sRet = sRet + "varchar ("+field.getLength()+")";
				break;
			case Field.TYPE_DATE :
			case Field.TYPE_DATETIME :
				sRet = sRet + "datetime";
				break;
			case Field.TYPE_DOUBLE :
				sRet = sRet + "float";
				break;
			case Field.TYPE_CLOB :
			case Field.TYPE_TEXT :
				sRet = sRet + "text";
				break;
			case Field.TYPE_BOOLEAN :
				sRet = sRet + "tinyint";
				break;
			case Field.TYPE_LONG :
				sRet = sRet + "decimal (20,0)";
				break;
			default :
				break;
		}
		return sRet;
	}

	@Override
	public String getDatePart(String sDateExp,int nDatePart){
		// This uses the same 1 to 6 mapping as dateAdd, and any other value throws
		// ArrayIndexOutOfBoundsException.
		String[] aDatePart={"second","minute","hour","day","month","year"};
		return "datepart("+aDatePart[nDatePart-1]+","+sDateExp+")";
	}
	
	/**
	 * 计算字段表达式取模值
	 * @param sDividend 被除数表达式，可以是绑定变量
	 * @param sDivisor 除数表达式，可以是绑定变量
	 * @return 转换后的字段表达式，可以是绑定变量
	 */
	@Override
	public String mod(String sDividend,String sDivisor){
		String sSpecialChar = "+-/*%";// 需要加括号处理的运算符集合
		// An operand that holds any of + - / * % is parenthesised so that % binds to the whole of
		// it: mod("a+b","3") gives "(a+b)%3".
		for(int i=0;i<sSpecialChar.length();i++){
			if(sDividend.indexOf(sSpecialChar.charAt(i))!=-1){
				sDividend = "(" + sDividend + ")";
				break;
			}
		}
		for(int i=0;i<sSpecialChar.length();i++){
			if(sDivisor.indexOf(sSpecialChar.charAt(i))!=-1){
				sDivisor = "(" + sDivisor + ")";
				break;
			}
		}
		return sDividend+"%"+sDivisor;
	}
	
	@Override
	public String ltrim(String sExp){
		return "ltrim("+sExp+")";
	}
	
	@Override
	public String rtrim(String sExp){
		return "rtrim("+sExp+")";
	}
	
	@Override
	public String trim(String sExp){
		return "rtrim(ltrim("+sExp+"))";
	}

	/**
	 * 把SELECT中的各字段表达式依次赋给sFields中的字段，构造update ... from语句。
	 * @see SQLString#updateFrom(String, String, String)
	 */
	@Override
	public String updateFrom(String sTable,String sFields,String sSelectSQL){
		// Only the part before the first space is used, which drops an alias such as "t a" down to
		// t.
		int nPos = sTable.indexOf(' ');
		String sTableName = ( nPos == -1 ? sTable : sTable.substring(0,nPos) );

		StringBuffer sbuff = new StringBuffer();
		sbuff.append("update "+sTableName+" set ");
		String[] aFields = StringUtil.split(sFields,",");

		// Lowercasing and the newline swap keep every character at its place, so the index also
		// holds for the original text.
		nPos = sSelectSQL.toLowerCase().replace('\n',' ').indexOf(" from ");
		// The select list runs from just after the six letters of "select" up to the first " from
		// ". The text must therefore begin with select and contain " from ".
		String sFields2 = sSelectSQL.substring(6,nPos);
		// sFields2需要处理，防止内部有逗号
		char[] aChar = sFields2.toCharArray();
		Vector vecFields = new Vector<String>();
		StringBuffer bufFieldName = new StringBuffer();
		int nDepth = 0;
		boolean bInQuot = false;
		for(int i=0;i<aChar.length;i++){
			char c = aChar[i];
			// Commas inside quotes or inside parentheses are kept, so "f(1,2), 'a,b'" splits into
			// two expressions.
			if(c == '\''){
				bInQuot = (bInQuot ? false:true);
			}
			if(!bInQuot && c == '('){
				nDepth ++;
			}
			if(!bInQuot && c == ')'){
				nDepth --;
			}
			if(!bInQuot && nDepth == 0 && c == ','){ 
				vecFields.add(bufFieldName.toString());
				bufFieldName.setLength(0);
			}else{ 
				bufFieldName.append(c);
			}
		}
		if(bufFieldName.length() > 0){
			vecFields.add(bufFieldName.toString());
		}
		String[] aFields2 = new String[vecFields.size()];
		vecFields.toArray(aFields2);

		// Targets and expressions are paired by position, and any surplus on either side is
		// dropped. Each expression keeps its leading spaces.
		for(int i=0;i<aFields.length && i<aFields2.length;i++){
			sbuff.append(i==0?"":",");
			sbuff.append(aFields[i]+"="+aFields2[i]);
		}
		// nPos+5 starts just after "from", so the rest of the select, with its joins and where
		// clause, follows the new from keyword.
		sbuff.append("\nfrom "+sSelectSQL.substring(nPos+5));
		return sbuff.toString();
	}
}
