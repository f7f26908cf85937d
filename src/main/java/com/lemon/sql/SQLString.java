/*
 * Builds SQL text as plain strings so that callers can write one query shape and each database
 * dialect renders it in its own way. The abstract base class gives generic renderings, such as
 * function wrappers and insert, update and delete statements built from a Table's fields.
 * Dialect-specific pieces are either abstract or return an empty string in this class. getInstance
 * reads the vendor from a ConnectionConfig, creates the matching subclass and stores the config in
 * it. getInsertSQL and getUpdateSQL then read that stored config to decide whether CLOB and text
 * columns are left out.
 */
package com.lemon.sql;

import com.lemon.sql.mssql.SQLStringImpl;
import com.lemon.sql.util.ConcatParser;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.WebConfig;

/**
 * <p>SQL语句操作类</p>
 * 该类的目的是为了兼容各个数据库之间SQL语句的差异。
 */

public abstract class SQLString  {
  public final static int DATE_SECOND  = 1;
  public final static int DATE_MINUTE  = 2;
  public final static int DATE_HOUR    = 3;
  public final static int DATE_DAY     = 4;
  public final static int DATE_MONTH   = 5;
  public final static int DATE_YEAR    = 6;
  public final static int LOG_QUERY=0;
  public final static int LOG_EXECUTE=1;
  public final static int LOG_INSERT=2;
  public final static int LOG_UPDATE=3;
  public final static int LOG_DELETE=4;
  public final static int LOG_CREATE=5;
  public final static int LOG_DROP=6;
  /**
   * These join keywords are public, static and not final, so any code can reassign them for every
   * caller.
   */
  public static String INNER_JOIN="inner join";
  public static String LEFT_JOIN="left join";
  public static String RIGHT_JOIN="right join";
  public static String CROSS_JOIN="cross join";
  public final static String ASYNC_JOIN="async join";
  /**
   * Stays null until setConnectionConfig runs, which getInstance does for every instance it
   * creates; getInsertSQL and getUpdateSQL pass it to DBProperty.hasClobField.
   */
  protected ConnectionConfig connConfig=null;
  protected SQLString(){}
  protected void setConnectionConfig(ConnectionConfig connConfig){
    this.connConfig=connConfig;
  }
  public String abs(String sExpr) {
    return "abs(" + sExpr + ")";
  }
  public String ascii(String sExpr) {
    return "ascii(" + sExpr + ")";
  }
  public String bitAnd(String sExpr1, String sExpr2){
    return "(" + sExpr1 + "&" + sExpr2 + ")";
  }
  public abstract String callProc(String sProc, String sArgument);
  public String chr(String sCode) {
    return "char(" + sCode + ")";
  }
  public String charIndex(String sExpr, String sSub){
    return charIndex(sExpr, sSub, 1);
  }
  public abstract String charIndex(String sExpr, String sSub, int iStart);
  public String indexOf(String sExpr, String sSub){
    return indexOf(sExpr,sSub,1);
  }
  /**
   * Wraps both the searched expression and the sought item in commas before calling charIndex, so
   * a search in a comma-separated list matches whole items only. For example, ",1," is found in
   * ",10,1," at position 4 and not inside "10". Each wrapped operand goes through concat(String),
   * so its "+" joins are rebuilt with this dialect's concatenation operator.
   */
  public String indexOf(String sExpr, String sSub, int iStart){
    return charIndex(concat("','+"+sExpr+"+','"), concat("','+"+sSub+"+','"), iStart);
  }
  /**
   * The default concatenation operator; concat(a,b) and concat(String) put it between operands.
   */
  public String concat(){
    return "+";
  }
  public String concat(String sValue1, String sValue2) {
    return sValue1 + concat() + sValue2;
  }
  /**
   * Splits the text into operands with ConcatParser and left-folds them through concat(a,b). For
   * example, if the split gives [a,b,c], the result is a, op, b, op, c joined in that order. When
   * the split gives a single operand, the input is returned unchanged.
   */
  public String concat(String sValues) {
    String[] sValue=ConcatParser.split(sValues);
    if(sValue.length==1){
      return sValues;
    }else{
      String sConcat=concat(sValue[0],sValue[1]);
      for(int iIndex=2;iIndex<sValue.length;iIndex++){
        sConcat=concat(sConcat, sValue[iIndex]);
      }
      return sConcat;
    }
  }
  public abstract String dateAdd(String sDate, String sStep, int iDateUnit);
  public String dateAdd(String sDate, int iStep, int iDateUnit) {
    return dateAdd(sDate, String.valueOf(iStep), iDateUnit);
  }
  public abstract String dateDiff(String sEnd, String sStart, int iDatePart);
  public abstract String delimiter();
  /**
   * The value getInsertSQL writes for a CLOB or text column when the database has CLOB fields;
   * here it is the SQL empty-string literal.
   */
  public String emptyCLOB(){
    return "''";
  }
  public String formatString(String sValue) {
    return formatString(sValue,false);
  }
  /**
   * Doubles each single quote so the value can sit inside a quoted literal, e.g. it's becomes
   * it''s; bVarChar is ignored in this class.
   */
  public String formatString(String sValue, boolean bVarChar) {
    return StringUtil.replace(sValue, "'", "''");
  }
  public abstract String updateFrom(String sTable, String sUpdate, String sWhere);
  /**
   * Builds the column list and the value list in field order, inlining each value according to its
   * field type. Returns "" when no field was included, e.g. a table whose only fields are CLOB or
   * text on a database with CLOB fields.
   */
  public String getInsertSQL(Table tTable) {
    String sFieldList="", sValueList="",sField;
    String sValue=null;
    boolean bEmpty=true;
    for (int iField = 0; iField < tTable.getFieldsCount(); iField++) {
      // field types 5 and 6 are written separately through DBClob when the database has CLOB fields
      if(!DBProperty.hasClobField(connConfig) || (tTable.getField(iField).getType()!=Field.TYPE_CLOB && tTable.getField(iField).getType()!=Field.TYPE_TEXT)){
        bEmpty=false;
        sFieldList+=(sFieldList.length()==0?"":",")+tTable.getField(iField).getName();
        sValueList+=(sValueList.length()==0?"":",");
        sValue=tTable.getField(iField).getValue();
        // A null value becomes SQL NULL whatever the field type.
        if(sValue==null){
          sValueList+="NULL";
        }else{
          switch(tTable.getField(iField).getType()){
            case Field.TYPE_CLOB:
            case Field.TYPE_TEXT:
              if(DBProperty.hasClobField(connConfig)){
                sValueList+=emptyCLOB();
              }else{
                sValueList+="'" + formatString(sValue, true) + "'";
              }
              break;
            case Field.TYPE_STRING:
              // The text NULL, in any letter case, becomes SQL NULL and not the string 'NULL'.
              if(sValue.equalsIgnoreCase("NULL")){
                sValueList+="NULL";
              }else{
                sValueList+="'" + formatString(sValue, true) + "'";
              }
              break;
            case Field.TYPE_INT:
            case Field.TYPE_BOOLEAN:
            case Field.TYPE_LONG:
              // Integer, boolean and long values are inlined only when Convertor.isLong accepts
              // them; anything else, e.g. "abc", becomes NULL.
              if(Convertor.isLong(sValue)){
                sValueList+=sValue;
              }else{
                sValueList+="NULL";
              }
              break;
            case Field.TYPE_DATE:
            case Field.TYPE_DATETIME:
              // Date text is rendered by toDate, which returns "" in this class.
              sValueList+=toDate(sValue);
              break;
            case Field.TYPE_DOUBLE:
              if(Convertor.isNumeric(sValue)){
                sValueList+=sValue;
              }else{
                sValueList+="NULL";
              }
              break;
            default:
              // Other types are inlined raw, without quotes or escaping.
              sValueList+=sValue;
              break;
          }
        }
      }
    }
    if(bEmpty)return "";
    return "insert into " + tTable.getName() + "(" + sFieldList + ") " +
      " values(" + sValueList + ")";
  }
  public String getDropSQL(Table tTable) {
    return "drop table " + tTable.getName();
  }
  /**
   * With no filter, returns "" unless bDeleteAll is true; the one-argument overload passes false,
   * so an unfiltered table yields no statement.
   */
  public String getDeleteSQL(Table tTable, boolean bDeleteAll) {
    String sSQL="delete from " + tTable.getName();
    if(tTable.getFilters().length()>0){
      sSQL+=" where " + tTable.getFilters();
    }else{
      if(!bDeleteAll)return "";
    }
    return sSQL;
  }
  public String getDeleteSQL(Table tTable) {
    return getDeleteSQL(tTable,false);
  }
  /**
   * sFieldList is either "*" or comma-separated field names matched without regard to case. A
   * field is skipped when it is outside the list or part of the primary key. On a database with
   * CLOB fields, CLOB and text fields are skipped as well.
   */
  public String getUpdateSQL(Table tTable, String sFieldList) {
    String sSQL = "update " + tTable.getName() + " set ";
    String sField="",sValue=null;
    boolean bEmpty=true;
    for (int iField = 0; iField < tTable.getFieldsCount(); iField++) {
      if(DBProperty.hasClobField(connConfig) && (tTable.getField(iField).getType()==Field.TYPE_CLOB || tTable.getField(iField).getType()==Field.TYPE_TEXT)){
        continue;
      }
      // Wrapping both sides in commas makes each name match exactly, so "ID" is not found in
      // ",USERID,NAME,".
      if ((!sFieldList.equals("*") && ("," + sFieldList.toUpperCase() + ",").indexOf("," + tTable.getField(iField).getName().toUpperCase() + ",") == -1)){
        continue;
      }
      // getPrimaryKeyName may list several comma-separated names; any field named there is never
      // assigned.
      if(("," + tTable.getPrimaryKeyName().toUpperCase() + ",").indexOf("," + tTable.getField(iField).getName().toUpperCase() + ",") != -1){
        continue;
      }
      // Puts a comma before every assignment except the first.
      if(!bEmpty){
        sSQL+=",";
      }
      bEmpty=false;
      sSQL+=tTable.getField(iField).getName() + "=";
      switch(tTable.getField(iField).getType()){
        case Field.TYPE_STRING:
        case Field.TYPE_CLOB:
        case Field.TYPE_TEXT:
          sValue=tTable.getField(iField).getValue();
          if(sValue==null){
            sSQL+="NULL";
          }else if(sValue.equalsIgnoreCase("NULL")){
            sSQL+="NULL";
          }else{
            sSQL+="'" + formatString(tTable.getField(iField).getValue(), true) + "'";
          }
          break;
        case Field.TYPE_INT:
        case Field.TYPE_BOOLEAN:
        case Field.TYPE_LONG:
          sValue=tTable.getField(iField).getValue();
          if(sValue==null){
            sSQL+="NULL";
          }else if(tTable.getField(iField).getDeltaAdd()){
            if(Convertor.isLong(sValue)){
              sSQL+=isNull(tTable.getField(iField).getName(),"0")+"+"+sValue;
            }
          }else{
            if(Convertor.isLong(sValue)){
              sSQL+=sValue;
            }else{
              sSQL+="NULL";
            }
          }
          break;
        case Field.TYPE_DATE:
        case Field.TYPE_DATETIME:
          sValue=tTable.getField(iField).getValue();
          if(sValue==null){
            sSQL+="NULL";
          }else{
            sSQL+=toDate(tTable.getField(iField).getValue());
          }
          break;
        case Field.TYPE_DOUBLE:
          sValue=tTable.getField(iField).getValue();
          if(sValue==null){
            sSQL+="NULL";
          }else if(Convertor.isNumeric(sValue)){
            sSQL+=sValue;
          }else{
            sSQL+="NULL";
          }
          break;
        default:
          sValue=tTable.getField(iField).getValue();
          if(sValue==null){
            sSQL+="NULL";
          }else{
            sSQL+=sValue;
          }
          break;
      }
    }
    // The filter is appended before the empty check, so when no column was assigned, the whole
    // statement, where clause included, is replaced by "".
    if(tTable.getFilters().length()>0){
      sSQL+=" where " + tTable.getFilters();
    }
    if(bEmpty)return "";
    return sSQL;
  }
  public String getCreateSQL(Table tTable) {
    return getCreateSQL(tTable, false);
  }
  public String getCreateSQL(Table tTable, boolean bWithIndex) {
    return "";
  }
  public abstract String getAlterSQL(Table tTable, String sSrcField, String sDstField, String sAlias);
  /**
   * Returns "" in this class; getUpdateSQL's delta branch uses it to default the current column
   * value to 0.
   */
  public String isNull(String sExpr1, String sExpr2) {
    return "";
  }
  /**
   * With bEmpty true it tests for null or ''; with false it tests for a value that is neither.
   */
  public String checkEmptyString(String sExpr, boolean bEmpty) {
    if (bEmpty) {
      return "(" + sExpr + " is null or " + sExpr + "='')";
    }
    else {
      return "(" + sExpr + " is not null and " + sExpr + "<>'')";
    }
  }
  /**
   * A minimal probe query, passed through selectConst, which returns it unchanged in this class.
   */
  public String getPreTestSQL() {
    return selectConst("select 1");
  }
  public String length(String sExpr) {
    return "";
  }
  public String lowerCase(String sExpr) {
    return "lower(" + sExpr + ")";
  }
  public abstract String lpad(String sExpr, char cPad, String iLen);
  public String lpad(String sExpr, char cPad, int iLen) {
    return lpad(sExpr, cPad, iLen + "");
  }
  public String replace(String sExpr, String sOld, String sNew) {
    return "replace("+sExpr+","+sOld+","+sNew+")";
  }
  public String round(String sNum, String sLen) {
    return round(sNum, sLen, "0");
  }
  public abstract String round(String sNum, String sLen, String sStep);
  public abstract String rpad(String sExpr, char cPad, String iLen);
  public String rpad(String sExpr, char cPad, int iLen) {
    return rpad(sExpr, cPad, iLen + "");
  }
  public String selectConst(String sQuery) {
    return sQuery;
  }
  public String selectTopNFrom(String sSQL) {
    return selectTopNFrom(sSQL, "1");
  }
  public String selectTopNFrom(String sSQL, String sNum) {
    return "";
  }
  public abstract String selectTopNRandom(String sTableName, int iNum);
  public String sign(String sValue) {
    return "sign(" + sValue + ")";
  }
  public String mod(String sNum, String sDiv) {
    return "mod(" + sNum + "," + sDiv + ")";
  }
  public String sqlBlock(String sQuery) {
    return sQuery;
  }
  public String sysdate() {
    return "";
  }
  public String substring(String sExpr, String sFrom, String sLen) {
    return "";
  }
  public String toBinary(String sQuery) {
    return toBinary(sQuery,false);
  }
  public String toBinary(String sQuery, boolean bToString) {
    return sQuery;
  }
  public String toChar(String sExpr, int iFormat) {
    return "";
  }
  public String toDate(String sDate) {
    return "";
  }
  public abstract String toDouble(String sValue);
  public String toInt(String sValue) {
    return "";
 }
 public abstract String ltrim(String sValue);
 public abstract String rtrim(String sValue);
 public abstract String trim(String sValue);
 public String randId() {
   return "rand()";
 }
 public String upperCase(String sExpr) {
   return "upper(" + sExpr + ")";
 }
 public String variableName(String sName) {
   return sName;
 }
  /**
   * Newlines count as spaces, and the alias is the text after the last space. For example, "orders
   * o" gives "o", while "orders" gives "orders" because lastIndexOf returns -1.
   */
  public static String getObjectAlias(String sName)     {
    sName=sName.replace('\n',' ').trim();
    return sName.substring(sName.lastIndexOf(' ') + 1,sName.length());
  }
  /**
   * Returns the text before the last space, or the whole trimmed text when there is no space; e.g.
   * "orders o" gives "orders".
   */
  public static String getObjectName(String sName) {
    sName=sName.replace('\n',' ').trim();
    int iPos=sName.lastIndexOf(' ');
    if(iPos==-1)iPos=sName.length();
    return sName.substring(0, iPos);
  }
  public abstract String getDatePart(String sDate,int iDatePart);
  public abstract String getFieldTypeSQL(Field field);
  public String getCreateIndexSQL(Table table){
   return getCreateIndexSQL(table,false);
 }
 /**
  * When asked for the primary key, getAlterSQL is first called for each key field with an empty
  * source field and alias, and then the PK_ constraint is added. Each index then becomes a create
  * index statement. Every statement ends with delimiter(). Key fields are matched here with case,
  * unlike in getUpdateSQL.
  */
 public  String getCreateIndexSQL(Table table, boolean bIncludePrimaryKey){
   String sSQL="";
   //生成主键
   if(bIncludePrimaryKey && table.getPrimaryKeyName().length()>0){
     for(int iIndex=0;iIndex<table.getFieldsCount();iIndex++){
       if((","+table.getPrimaryKeyName()+",").indexOf(","+table.getField(iIndex).getName()+",")!=-1){
           sSQL+=getAlterSQL(table,"",table.getField(iIndex).getName(),"");
       }
     }
     sSQL+="alter table "+table.getName()+" add constraint PK_"+table.getName()+" PRIMARY KEY("+table.getPrimaryKeyName()+")"+delimiter();
   }
   for(int iIndex=0;iIndex<table.getIndexCount();iIndex++){
     Index ix=(Index)table.getIndex(iIndex);
     // E.g. a unique index IX_A on table t with fields a and b gives "create unique index IX_A on
     // t(a,b)" followed by the delimiter.
     sSQL+="create "+(ix.getUnique()?"unique ":"")+"index "+ix.getName()+" on "+table.getName()+"(";
     for(int iField=0;iField<ix.getFieldCount();iField++){
       sSQL+=(iField==0?"":",")+ix.getField(iField);
     }
     sSQL+=")"+delimiter();
   }
   return sSQL;
 }
  /**
   * Uses the application-wide WebConfig instance as the connection config.
   */
  public static SQLString getInstance(){
    return getInstance(WebConfig.getInstance());
  }
  /**
   * Returns null when the resolved vendor is none of the five handled here. The MySQL
   * implementation also receives the configured database version.
   */
  public static SQLString getInstance(ConnectionConfig connConfig){
    int iVendor=DBProperty.getVendor(connConfig);
    SQLString sqlString=null;
    // vendor 99 is a proxy database; resolve the vendor behind it
    if(iVendor==DBProperty.PROXYDB){
      iVendor=DBProperty.getVendorProxyDB(connConfig);
    }
    if(iVendor==DBProperty.MSSQL)sqlString=new SQLStringImpl();
    if(iVendor==DBProperty.ORACLE)sqlString=new com.lemon.sql.oracle9i.SQLStringImpl();
    if(iVendor==DBProperty.MYSQL)sqlString=new com.lemon.sql.mysql.SQLStringImpl(connConfig.getDBVersion());
    if(iVendor==DBProperty.DB2)sqlString=new com.lemon.sql.db2.SQLStringImpl();
    if(iVendor==DBProperty.POSTGRESQL)sqlString=new com.lemon.sql.postgresql.SQLStringImpl();
    if(sqlString!=null){
      sqlString.setConnectionConfig(connConfig);
    }
    return sqlString;
  }
}
