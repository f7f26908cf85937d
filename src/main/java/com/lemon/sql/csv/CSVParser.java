/*
 * Parses delimited text rows from a stream, file, URL or string, one line at a time. open wraps
 * the source in a reader, using sCharset when it is set. When the data is labeled, open also
 * consumes the first row as column names. Each next call scans characters up to an unquoted line
 * delimiter and stores the raw fields in aRow; getString later strips stray carriage returns,
 * surrounding quotes and doubled quotes from them. nRowCount and nColumnCount grow across next
 * calls and are reset only by close, so call close before reusing the parser.
 */
package com.lemon.sql.csv;

import com.lemon.toolkit.DataParser;
import com.lemon.toolkit.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 本类负责解析CSV格式数据 1)CSV格式数据规定：<br>
 * 行间分隔符为'\n'(默认);<br>
 * 字段之间用',',TAB等分隔符分隔;<br>
 * 字符串为字符串字段值外面要加上双引号, 否则双引号被认为是字段值的一部份.<br>
 * 
 */
public class CSVParser extends DataParser
{
	private InputStreamReader isr = null;

	private Object[] aRow = null;

	private String[] aColumn = null;

	private int nRowCount = 0;

	private int nColumnCount = 0;

	private boolean bLabeled = false;

	private boolean bEndOfStream = false;

	private char cLineDelimiter = '\n';

	private char cLineDelimiter2 = '\r';

	private char cDelimiter = ',';

	private char cQuote = '"';

	/**
	 * A line whose first character is any of these three characters is skipped as a comment by
	 * next.
	 */
	private String sCommentStart = "#;!" ;
	
	private String sLastError = "";

	/**
	 * 设置字段分隔符, 默认为','
	 * 
	 * @param delimiter
	 *            字段分隔符
	 */
	public void setDelimiter(char delimiter)
	{
		cDelimiter = delimiter;
	}

	/**
	 * 设置双引号替代字符
	 * 
	 * @param quote
	 *            缺省为'"'
	 */
	public void setQuote(char quote)
	{
		cQuote = quote;
	}

	/**
	 * 设置行分隔符, 默认为"\n"
	 * 
	 * @param lineDelimiter
	 *            行分隔符
	 */
	public void setLineDelimiter(char lineDelimiter)
	{
		cLineDelimiter = lineDelimiter;
	}

	/**
	 * 设置行分隔符2, 默认为"\r"
	 * 
	 * @param lineDelimiter2
	 */
	public void setLineDelimiter2(char lineDelimiter2)
	{
		cLineDelimiter2 = lineDelimiter2;
	}

	/**
	 * 打开数据流准备开始读取数据
	 * 
	 * @param is
	 *            数据流
	 * @return 读取是否成功
	 */
	public boolean open(InputStream is)
	{
		return open( is , false );
	}

	/**
	 * 打开数据流准备开始读取数据
	 * 
	 * @param is
	 *            数据流
	 * @param bLabeled
	 *            是否标签(第一行是字段名称)
	 * @return 读取是否成功
	 */
	@Override
	public boolean open(InputStream is, boolean bLabeled)
	{
		this.bLabeled = bLabeled;
		if (sCharset.length() == 0)
			isr = new InputStreamReader(is);
		else
			isr = new InputStreamReader(is, Charset.forName(sCharset));

		// The header is read through next, so it is counted in nRowCount and can widen
		// nColumnCount.
		if (bLabeled)
		{
			// 读第一行数据, 作为字段名
			next();
			// 空的数据没有字段
			aColumn = new String[aRow == null ? 0 : aRow.length];
			for (int i = 0; i < aColumn.length; i++)
			{
				aColumn[i] = getString(i);
			}
		}

		// Reset after the header is read, so the following next call reads from the reader again
		// even if reading the header reached the end of the stream.
		bEndOfStream = false;
		return true;
	}

	/**
	 * 打开数据源准备开始读取数据
	 * 
	 * @param sSource
	 *            数据源
	 * @param nSourceType
	 *            1: URL, 2: 文件, 3: 字符串
	 * @param bLabeled
	 *            是否标签(第一行是字段名称)
	 * @return 读取是否成功
	 */
	@Override
	public boolean open(String sSource, int nSourceType, boolean bLabeled)
	{
		try
		{

			if (nSourceType == SOURCE_FILE)
			{
				return open( new FileInputStream(sSource) , bLabeled);
			} else if (nSourceType == SOURCE_STRING)
			{
				// The string is encoded with the platform default charset and then decoded by the
				// reader that open creates.
				return this.open( (InputStream) new ByteArrayInputStream(sSource.getBytes()) , bLabeled);
			} else if (nSourceType == SOURCE_URL)
			{
				URL url = new URL(sSource);
				URLConnection cn = url.openConnection();
				return this.open( cn.getInputStream() , bLabeled );
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached for an unknown source type or after any exception while opening.
		return false;
	}

	/**
	 * 关闭数据流
	 * 
	 * @return 关闭是否成功
	 */
	@Override
	public boolean close()
	{
		aRow = null;
		aColumn = null;
		nRowCount = 0;
		nColumnCount = 0;
		bLabeled = false;
		bEndOfStream = false;

		if (isr == null)
			return true;

		try
		{
			isr.close();
			isr = null;
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			sLastError += e.toString() + "\n" ;
		}

		return false;
	}

	/**
	 * 读取下一行
	 * 
	 * @return 是否成功
	 */
	@Override
	public boolean next()
	{
		if (bEndOfStream)
			return false;

		Vector fields = new Vector();
		int ch = 0;
		int prevChar = 0;
		boolean bInQuote = false;
		StringBuffer bufValue = new StringBuffer();
		StringBuffer bufLine = new StringBuffer();

		try
		{
			// Each pass handles one character. End of stream is turned into a line delimiter, so
			// the last line is finished even without a trailing newline.
			while (!bEndOfStream)
			{
				ch = isr.read();
				if (ch == -1)
				{
					bEndOfStream = true;
					ch = cLineDelimiter;
				}

				// bufLine holds the line without delimiters and is used only to detect blank and
				// comment lines.
				if (ch != cLineDelimiter && ch != cLineDelimiter2)
					bufLine.append((char) ch);

				// Quote characters only flip the state and are kept in the value, so a doubled
				// quote inside a quoted field leaves the field quoted.
				if (ch == cQuote)
					bInQuote = !bInQuote;

				if (!bInQuote)
				{
					if (ch == cDelimiter)
					{
						fields.add(bufValue.toString());
						bufValue.setLength(0 );
					}

					// Blank and comment lines recurse into next and are never returned. At end of
					// input that recursive call returns false, so a trailing newline yields no
					// empty row.
					if (ch == cLineDelimiter)
					{
						//空行,读取下一行
						if( bufLine.length() == 0 )
							return this.next() ;
						
						//注释,读取下一行
						if( sCommentStart.indexOf( bufLine.charAt(0)) != -1 )
							return this.next() ;
						
						nRowCount ++ ;
						fields.add(bufValue.toString());
						break;
					}
				}

				// Unquoted delimiters are dropped, but quote characters and the second line
				// delimiter are kept, which is why getString strips them. For the line "a,b",c the
				// fields become "a,b" and c, and getString(0) returns a,b.
				if (bInQuote || ch != cDelimiter)
					bufValue.append((char) ch);
			}

			aRow = null;
			aRow = fields.toArray();
			// nColumnCount keeps the widest row seen so far, not the width of the current row.
			if (nColumnCount < aRow.length)
				nColumnCount = aRow.length;
		} catch (Exception e)
		{
			e.printStackTrace();
			sLastError += e.toString() + "\n" ;
			return false;
		}

		return true;
	}

	/**
	 * 根据索引获取字段内容
	 * 
	 * @param index

	 * @return 字段内容
	 */
	@Override
	public String getString(int index)
	{

		// An index past the end of the current row gives an empty string, so short rows read as if
		// padded with blanks.
		if (aRow == null || index >= aRow.length)
			return "";
		String sValue = (String) aRow[index];
		if (sValue.length() == 0)
			return "";

		// 去掉首尾的行分隔符2
		if (sValue.length() > 0 && sValue.charAt(0) == cLineDelimiter2)
			sValue = sValue.substring(1, sValue.length());
		if (sValue.length() > 0 && sValue.charAt(sValue.length() - 1) == cLineDelimiter2)
			sValue = sValue.substring(0, sValue.length() - 1);
		// 去掉首尾双引号
		if (sValue.length() > 0 && sValue.charAt(0) == cQuote && sValue.charAt(sValue.length() - 1) == cQuote)
			sValue = sValue.substring(1, sValue.length() - 1);

		// 去掉转义双引号
		return StringUtil.replace(sValue, "\"\"", "\"");
	}

	/**
	 * 根据字段名称获取字段内容, 要求字段必须有标签
	 * 
	 * @param sColumnName
	 *            字段名
	 * @return 字段内容
	 */
	@Override
	public String getString(String sColumnName)
	{
		// Names are matched case-insensitively in column order, so with duplicate labels the first
		// match wins. Without labels only generated names such as column_2 can match.
		for (int i = 0; i < getColumnCount(); i++)
		{
			if (getColumnName(i).equalsIgnoreCase(sColumnName))
				return getString(i);
		}

		return "";
	}

	/**
	 * 获取字段数量
	 * 
	 * @return 字段数量
	 */
	@Override
	public int getColumnCount()
	{
		return nColumnCount;
	}

	/**
	 * 根据索引获取字段名称
	 * 
	 * @param index
	 * @return 字段名称
	 */
	@Override
	public String getColumnName(int index)
	{
		if( !bLabeled )
			return "Column_" + index ;
		// Columns beyond the width of the header row have no label and get an empty name.
		if (index >= getColumnCount() || index >= aColumn.length)
			return "";
		return aColumn[index];
	}

	/**
	 * 获取数据行数
	 * 
	 * @return 数据行数
	 */
	@Override
	public int getRowCount()
	{
		return nRowCount ;
	}
}
