/*
 * Defines a common contract for reading tabular data row by row, with cells fetched by column
 * index or name, and a factory that picks the concrete reader from a type name. The three SOURCE
 * constants are codes for the int source-type argument of the string-based open.
 */
package com.lemon.toolkit;

import com.lemon.sql.csv.CSVParser;

import java.io.InputStream;

public abstract class DataParser {
	public static final String	TYPE_CSV   = "csv";
	public static final String	TYPE_EXCEL = "excel";
	
	public static final  int  SOURCE_URL  = 1;
	public static final  int  SOURCE_FILE = 2;
	public static final  int  SOURCE_STRING = 3;
	
	/**
	 * Stays empty until setCharset stores a value.
	 */
	protected String sCharset="";// 文件的字符集
	protected DataParser() {}
	
	/**
	 * Only "excel", ignoring case, gives an ExcelParser; any other text, such as "csv" or "xls",
	 * gives a CSVParser, and a null type throws NullPointerException.
	 */
	public static DataParser getInstance(String sDataType) {
		DataParser ds = null;
		if (sDataType.equalsIgnoreCase(TYPE_EXCEL)) {
			ds = new ExcelParser();
		}
		else {
			ds = new CSVParser();
		}
		return ds;
	}
	
	public abstract boolean open(InputStream in, boolean bHasHead);
	public abstract boolean open(String sDataSource, int iSourceType, boolean bHasHead);
	public abstract boolean close();
	public abstract boolean next();
	public abstract String getString(int iColumn);
	public abstract String getString(String sColumnName);
	public abstract int getColumnCount();
	public abstract String getColumnName(int iColumn);
	public void setCharset(String sCharset) {
		this.sCharset = sCharset;
	}
	public abstract int getRowCount();
}
