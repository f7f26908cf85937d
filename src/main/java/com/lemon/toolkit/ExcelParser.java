package com.lemon.toolkit;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jxl.Sheet;
import jxl.Workbook;

/**
 * ExcelParser类会使用JXL组件(jxl.jar)
 */
public class ExcelParser extends DataParser {
	private String[] aColumn = null;	//列名列表
	private int nRowCount = 0;			//数据行数
	private int nColumnCount = 0;		//列数目
	private int nCurrentRow = 0;		//当前行索引
	private boolean bLabeled = false;	//标签标志
	private Workbook book = null;		//Workbook对象
	private Sheet sheet = null;			//Sheet对象
	
	/**
	 * Defaults to unlabeled mode, in which column names are generated as "Column_0", "Column_1"
	 * and so on.
	 */
	public boolean open (InputStream is) {
		return open(is, false);
	}

	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#open(java.io.InputStream, boolean)
	 */
	public boolean open (InputStream is, boolean bLabeled) {
		this.bLabeled = bLabeled;
		try {
			book = Workbook.getWorkbook(is);
			// Only the first sheet of the workbook is read.
			sheet = book.getSheet(0);
			nRowCount = sheet.getRows ();
			nColumnCount = sheet.getColumns ();
			nCurrentRow = 0;
		} catch (Exception e) {
			e.printStackTrace ();
			return false;
		}
			  
		// In labeled mode row 0 is read as the header. The cursor stays on row 0, so the first
		// next() moves to row 1. nRowCount still counts the header row.
		if (bLabeled) {
			aColumn = new String[nColumnCount];
			for (int i = 0; i < aColumn.length; i++)
				aColumn[i] = getString (i);
			return true;
		}

		// Unlabeled, the cursor starts before row 0, so the first next() moves to row 0.
		nCurrentRow = -1;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#open(java.lang.String, int, boolean)
	 */
	public boolean open (String sSource, int nSourceType, boolean bLabeled) {
		try {
			// Source types: 1 is a URL, 2 is a file path, and 3 is the string itself as the
			// workbook bytes in the default charset. Any other value returns false.
			if (nSourceType == SOURCE_FILE) {
				return open (new FileInputStream (sSource), bLabeled);
			} else if (nSourceType == SOURCE_STRING) {
				return open (new ByteArrayInputStream (sSource.getBytes ()), bLabeled);
			} else if (nSourceType == SOURCE_URL) {
				URL url = new URL(sSource);
				URLConnection connection = url.openConnection();
				return open(connection.getInputStream(), bLabeled);
			} else
				return false;
			} catch (Exception e) {
				e.printStackTrace ();
				return false;
			}
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#close()
	 */
	public boolean close () {
		aColumn = null;
		nRowCount = 0;
		nColumnCount = 0;
		bLabeled = false;
		book.close ();

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#next()
	 */
	public boolean next () {
		// Stops on the last row index (nRowCount - 1), or past it on an empty sheet, and returns
		// false there without moving the cursor.
		if (nCurrentRow >= nRowCount - 1)
			return false;
		nCurrentRow ++;

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#getString(int)
	 */
	public String getString (int nIndex) {
		// JXL addresses cells as (column, row).
		return sheet.getCell (nIndex, nCurrentRow).getContents ();
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#getString(java.lang.String)
	 */
	public String getString (String sColumnName) {
		// Column names match case-insensitively. An unknown name returns "".
		for (int i = 0; i < getColumnCount (); i++) {
			if (getColumnName (i).equalsIgnoreCase (sColumnName))
				return getString (i);
		}
	  
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#getColumnCount()
	 */
	public int getColumnCount () {
		return nColumnCount;
	}
	
	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#getColumnName(int)
	 */
	public String getColumnName (int nIndex) {
		if (!bLabeled)
			return "Column_" + nIndex;
		else {
			// Indexes at or past the column count give "" here. In unlabeled mode any index gets a
			// generated name.
			if (nIndex >= getColumnCount ())
				return "";
			return aColumn[nIndex];
		}
	}

	/* (non-Javadoc)
	 * @see com.lemon.toolkit.DataParser#getRowCount()
	 */
	public int getRowCount () {
		return nRowCount;
	}
}
