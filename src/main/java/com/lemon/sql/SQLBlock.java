/*
 * Abstract builder that collects SQL text for one database vendor. getInstance chooses the vendor
 * subclass and attaches the connection config. append adds each statement, with the vendor
 * delimiter and a trailing newline, either to the top-level body or to the buffer for the current
 * nesting depth. flush runs whatever getOutput renders through SQLCommand and then clears the
 * text. In auto-flush mode it does this after every nBufferedCount top-level statements.
 */
package com.lemon.sql;

import com.lemon.lang.BaseObject;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.WebConfig;

/**
 * <p>
 * SQL语句块<br>
 * <br>
 * 一段SQL语句，或者是一个过程的一段代码。类似java中的方法一段程序
 */

public abstract class SQLBlock extends BaseObject {

    /*
     * 包含了以下几个部分： declare部分定义了变量， SQL语句部分执行多条SQL语句。
     */

    protected String sDeclare="";
    /**
     * Top-level statements, used while nArrayIndex is 0.
     */
    protected String sBody="";
    /**
     * Text for nested depths, indexed by nArrayIndex, with slots 0 to 14. Slot 0 is never written
     * because depth 0 goes to sBody.
     */
    protected String[] aSQLStack;
    /**
     * Current nesting depth, where 0 means top level.
     */
    protected int nArrayIndex=0;
    protected ConnectionConfig connConfig = null;
    protected boolean bAutoFlush = false;
    /**
     * Counts top-level statements since the last clear, and drives the auto-flush check.
     */
    protected int nSQLIndex = 0;
    protected int nBufferedCount = 20;

    protected SQLBlock() {
        aSQLStack = new String[15];
    }
    
    
    protected void setConnectionConfig(ConnectionConfig conn) {
        connConfig = conn;
    }


    /**
     * 设置成缓冲方式提交
     * <br>在执行大量SQL时，如果一下子全放在内存里，则会很大。所以此处采用缓冲方式，每隔若干条SQL进行一次提交
     * <br>这个提交是执行SQL语句，把本地内存的语句传给数据库。但还不是真正的commit
     * @param bAutoFlush 自动提交
     */
    public void setAutoFlush(boolean bAutoFlush) {
        // Uses a batch of 20 statements.
        setAutoFlush(bAutoFlush, 20);
    }

    /**
     * 设置成缓冲方式提交
     * <br>在执行大量SQL时，如果一下子全放在内存里，则会很大。所以此处采用缓冲方式，每隔若干条SQL进行一次提交
     * <br>这个提交是执行SQL语句，把本地内存的语句传给数据库。但还不是真正的commit
     * @param bAutoFlush 自动提交
     * @param nBufferedCount 每隔多少条SQL进行一次提交
     */
    public void setAutoFlush(boolean bAutoFlush, int nBufferedCount) {
        this.bAutoFlush = bAutoFlush;
        this.nBufferedCount = nBufferedCount;
    }

    /**
     * 定义变量,忽略长度.<br>
     */
    public void declare(String sName, int nType) {
        // The default length is 10, and the next overload adds 3 decimal places.
        declare(sName, nType, 10);
    }

    /**
     * 定义变量,指定长度，转换成数据库专有的语句.<br>
     * 这个是用来简化创建脚本的方式
     */
    public void declare(String sName, int nType, int nLength) {
        declare(sName, nType, nLength, 3);
    }

    /**
     * 定义变量,指定长度和小数位数<br>
     * 这个是用来简化创建脚本的方式
     * @param sName 变量名
     * @param nType 变量类型 Field.TYPE_INT,Field.TYPE_STRING等
     * @param int nLength 长度 如果是小数点前几位(默认去除小数点)
     * @param int nLength2 小数点后几位（默认是3）
     */
    public void declare(String sName, int nType, int nLength, int nLength2) {

    }

    /**
     * 添加SQL语句.<br>
     * 语句以分号结尾 主要是为了和declare区分，所以这种语句加了;而declare中的变量没加,
     */
    public void append(String sSQL) {
        append(sSQL, true);
    }

    /**
     * 添加SQL语句
     * @param sSQL
     * @param bDelimiter: 句尾是否需要加分隔符，通常是分号
     */
    protected void append(String sSQL, boolean bDelimiter) {
        if (nArrayIndex == 0) {
                sBody = append(sBody, sSQL, bDelimiter);
        } else {
                // Nested lines are prefixed with padding from StringUtil.lpad sized four times the
                // depth, for example 8 at depth 2.
                String sLine = (new StringBuffer()).append(StringUtil.lpad("", ' ', 4 * nArrayIndex)).append(sSQL).toString();
                aSQLStack[nArrayIndex] = append(aSQLStack[nArrayIndex], sLine, bDelimiter);
        }

        // Only top-level statements are counted, so nested lines never trigger a flush.
        if (nArrayIndex == 0) {
			nSQLIndex++;
			// 此处如果是缓冲方式
			if (bAutoFlush && (nSQLIndex % nBufferedCount == 0)) {
				flush();
			}
		}
    }
    
    /**
     * 合并sql语句
     * @param sText
     * @param sAppend
     * @param bDelimiter: 句尾是否需要加分隔符，通常是分号
     * @return
     */
    protected String append(String sText, String sAppend, boolean bDelimiter) {
        // The delimiter is added only when bDelimiter is set and endsWithDelimiter rejects
        // sAppend. A newline is then added unless the text already ends with one.
        String s = (new StringBuffer()).append(sText).append(sAppend).toString();
        if (!endsWithDelimiter(sAppend) && bDelimiter) {
            s = (new StringBuffer()).append(s).append(SQLString.getInstance(connConfig).delimiter()).toString();
        }        
        if (!s.endsWith("\n")) {
        	s = (new StringBuffer()).append(s).append("\n").toString();
		}
        
        return s;
    }

    /**
     * 设置变量值.<br>
     */
    public void setVariableValue(String sName, String sValue) {
    }

    /**
     * 从表中查询函数的SQL
     */
    public void selectIntoVariable(String sVariable, String sColumn) {

    }

    /**
     * 添加循环块
     */
    public void addLoopBlock(String sWhere, String sSQL) {

    }

    public void beginIf(String sCondition) {

    }

    public void beginElse() {

    }

    public void endIf() {

    }

    /**
     * Leaves aSQLStack and nArrayIndex as they are.
     */
    public void clear() {

        // 全局变量
        sDeclare = "";
        sBody = "";

        nSQLIndex = 0;
    }

    /**
     * 得到最终结果 可能是过程的定义和参数赋值 也可能是单纯的SQL语句
     */
    public String getOutput() {
        return "";
    }

    /**
     * 把SQLBlock中的SQL发送给数据库执行。
     */
    public boolean flush() {
        // An empty body skips execution but still clears and returns true. On failure the
        // command's error is appended to sError and the text is kept.
        if (this.sBody.length() > 0) {
            SQLCommand sc = new SQLCommand(connConfig);
            if (!sc.execute(this.getOutput())) {
                this.sError += sc.getError();
                return false;
            }
        }

        clear();

        return true;
    }

    /**
     * 根据不同的SQL版本返回不同的SQLBlock类
     */
    public static SQLBlock getInstance() {
		ConnectionConfig	connConfig = WebConfig.getInstance();
		
		return getInstance(connConfig);
    }

    /**
     * 根据不同的SQL版本返回不同的SQLBlock类
     */
	public static SQLBlock getInstance(ConnectionConfig connConfig) {
		SQLBlock block = null;
		int nDBVendor = DBProperty.getVendor(connConfig);
		// A proxy database resolves to its underlying vendor, and getVendorProxyDB defaults to
		// MSSQL.
		if (nDBVendor == DBProperty.PROXYDB) {
			nDBVendor = DBProperty.getVendorProxyDB(connConfig);
		}

		// A null config resolves to -1, matches no case, and returns null.
		switch (nDBVendor) {
		case DBProperty.MSSQL:
			block = new com.lemon.sql.mssql.SQLBlockImpl();
			break;
		case DBProperty.ORACLE:
			block = new com.lemon.sql.oracle9i.SQLBlockImpl();
			break;
		case DBProperty.MYSQL:
			block = new com.lemon.sql.mysql.SQLBlockImpl();
			break;
		case DBProperty.DB2:
			block = new com.lemon.sql.db2.SQLBlockImpl();
			break;
		case DBProperty.POSTGRESQL:
			block = new com.lemon.sql.postgresql.SQLBlockImpl();
			break;
		}
		
		
		if (block != null) {
			block.setConnectionConfig(connConfig);
		}
		return block;
	}
    
    /**
     * The compared text comes from formatSQL, so it always ends with a newline.
     */
    protected boolean endsWithDelimiter(String sSQL){
        return formatSQL(sSQL).endsWith(SQLString.getInstance(connConfig).delimiter());
    }

    /**
     * Appends a newline, then drops any character equal to the previous kept character when both
     * are a space or both a newline. For example "a  b\n\n" becomes "a b\n", but " \n " is
     * unchanged because only identical runs collapse.
     */
    protected String formatSQL(String sSQL){
        StringBuffer sb = new StringBuffer();
        String s = (new StringBuffer()).append(sSQL).append("\n").toString();
        for (int i=0;i<s.length();i++){
            char c = s.charAt(i);
            if (sb.length()==0){
                sb.append(c);
            }else{
                if (c=='\n' || c==' '){
                    if (sb.charAt(sb.length()-1)!=c){
                        sb.append(c);
                    }
                }else{
                    sb.append(c);
                }
            }
        }

        return sb.toString();
    }
}
