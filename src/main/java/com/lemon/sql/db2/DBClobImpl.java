/*
 * Reads and writes a character large-object column on DB2 over connections that ConnectionFactory
 * builds from the inherited connConfig. read(sql) runs the query with auto-commit off and passes
 * the first column of the first row to read(DB2Clob), which joins the stream's lines with a
 * newline. Any failure is recorded in sError, and read returns whatever value it has at that
 * point. write builds one UPDATE statement and runs it through SQLCommand.
 */
package com.lemon.sql.db2;

import com.ibm.db2.jcc.DB2Clob;
import com.lemon.sql.ConnectionFactory;
import com.lemon.sql.DBClob;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.RowSet;

/**
 * 针对DB2定制的类
 * 
 */
public class DBClobImpl extends DBClob
{
	/**
	 * 读取SQL语句返回的Clob内容, 返回的字符串为SQL语句第一个字段所对应的CLOB对象内容.
	 * 
	 * @param sql
	 *            包含CLOB字段的SQL语句
	 * @param rowSet
	 *            (DB2方式不需要参数)
	 * @return 返回大字段（Clob）的内容
	 */
	public String read(String sql, RowSet rowSet)
	{
		return read( sql );
	}

	/**
	 * 读取SQL语句返回的Clob内容, 返回的字符串为SQL语句第一个字段所对应的CLOB对象内容.
	 * 
	 * @param sql
	 *            包含CLOB字段的SQL语句
	 * @return 返回大字段（Clob）的内容
	 */
	public String read(String sql)
	{
		Connection connection = null;
		String sValue = "";

		try
		{
			connection = ConnectionFactory.getConnection(connConfig);

			// 关闭自动提交
			boolean orgAutocommit = connection.getAutoCommit();
			// Auto-commit is turned off while the large object is read and is restored afterwards,
			// but only when no exception occurs first.
			connection.setAutoCommit(false);

			// 执行SQL语句得到包含Clob的结果集
			Statement selectStatement = connection.createStatement();
			ResultSet selectResultSet = selectStatement.executeQuery( connConfig.decodeSQL(sql) );

			// 读取第一个字段的Clob内容
			if (selectResultSet != null && selectResultSet.next())
			{
				DB2Clob db2Clob = (DB2Clob) selectResultSet.getClob(1);
				sValue = read( db2Clob );
			}

			// If the query returns no row, sValue stays an empty string.
			selectResultSet.close();
			selectStatement.close();

			// 恢复原有自动提交状态
			connection.setAutoCommit(orgAutocommit);

		} catch (SQLException e)
		{
			sError = e.toString();
			e.printStackTrace();
		} catch (Exception e)
		{
			sError = e.getMessage();
			e.printStackTrace();
		}

		try
		{
			// The connection is closed after both success and failure. An error here replaces any
			// message stored above.
			connection.close();
		} catch (Exception e)
		{
			sError = e.toString();
			e.printStackTrace();
		}
		return sValue;
	}

	/**
	 * 读取Clob内容
	 * 
	 * @param db2Clob
	 *            Clob对象
	 * @return 所有字段值
	 */
	public String read(DB2Clob db2Clob) throws IOException, SQLException
	{
		if( db2Clob == null )
			return "" ;
		
		StringBuffer sBuffer = new StringBuffer();
		BufferedReader bReader = new BufferedReader(db2Clob.getCharacterStream());
		String sLine = "";
		boolean bFirstLine = true ;
		
		// readLine drops each line terminator, so a\r\nb\n becomes a, a newline, then b. Line ends
		// are normalized to a newline, and a final terminator is lost.
		while ((sLine = bReader.readLine()) != null)
		{
			if( !bFirstLine )
				sBuffer.append("\n");
			
			sBuffer.append(sLine);
			bFirstLine = false ;
		}

		return sBuffer.toString();
	}

	/**
	 * 更新数据库内容
	 * 
	 * @param sTableName
	 *            表名
	 * @param sWHERE
	 *            WHERE条件
	 * @param sFieldName
	 *            字段名
	 * @param sValue
	 *            字段值
	 * @return 操作是否成功
	 */
	public boolean write(String sTableName, String sWHERE, String sFieldName, String sValue)
	{
		// 构造SQL语句
		if (sValue == null)
			sValue = "NULL";
		else
		{
			// Single quotes are doubled to form an SQL string literal, so O'Neil becomes
			// 'O''Neil'. The table name, field name and WHERE text are inserted as given.
			sValue = "\'" + StringUtil.replace(sValue, "\'", "\'\'") + "\'";
		}

		String insertStatement = "update " + sTableName + 
			" set " + sFieldName + "=" + sValue +
			" where " + sWHERE ;

		// 执行SQL
		SQLCommand sqlCommand = new SQLCommand(connConfig);
		if (!sqlCommand.execute(insertStatement))
		{
			// The command's error text is appended to sError, not assigned.
			sError += sqlCommand.getError();
			return false;
		}

		return true;
	}
}
