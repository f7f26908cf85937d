/*
 * Reads and writes one large text column on PostgreSQL through plain SQL. Reading either runs the
 * query itself and takes the first column of the first row, or takes the named column from the
 * current row of a RowSet the caller supplies. Writing builds a single UPDATE with the value
 * quoted. Failures are added to sError.
 */
package com.lemon.sql.postgresql;

import com.lemon.sql.DBClob;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;

import java.sql.SQLException;

import javax.sql.RowSet;

public class DBClobImpl extends DBClob
{

	public String read(String sql)
	{
		return read(sql,null);
	}

	/**
	 * read
	 * 
	 * @param sql String
	 * @param rs RowSet
	 * @return String
	 */
	public String read(String sql,RowSet rs)
	{
		String sValue = "";
		try
		{
			// The field name is the text between the first seven characters and " from"; for
			// example, "SELECT body FROM t" gives "body".
			String sField = getFieldNameFromSql(sql);
			if (rs == null)
			{
				SQLCommand sqlCmd = new SQLCommand(connConfig);
				rs = sqlCmd.queryRowSet(sql);
				if (rs == null)
				{
					sError += sqlCmd.getError() + "\n相关的SQL语句：" + sql;
					// Null marks a failed query, while a query with no rows returns "".
					return null;
				}
				if (rs.next() == true)
				{
					sValue = rs.getString(1);
				}
				rs.close();
				sError += sqlCmd.getError();
			}else{
				// Reads from the caller's current row, so the caller must already have positioned
				// it; this RowSet is not closed here.
				sValue = rs.getString(sField);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			sError = e.toString();
		}
		return sValue;
	}

	public boolean write(String sTable,String sFilters,String sField,String sValue)
	{
		SQLString sqlStr = SQLString.getInstance(connConfig);
		String sql = "update " + sTable + " set " + sField + "='" + sqlStr.formatString(sValue,true) + "' where " + sFilters;
		SQLCommand sqlCmd = new SQLCommand(connConfig);
		boolean bSucceed = sqlCmd.execute(sql);
		if (bSucceed == false)
			sError += sqlCmd.getError();
		return bSucceed;
	}

	/**
	 * 从SQL语句中得到表字段名称
	 * 
	 * @param sql String
	 * @return String
	 */
	private String getFieldNameFromSql(String sql)
	{
		sql = sql.trim().toLowerCase();
		int pos = sql.indexOf(" from");
		return sql.substring(7,pos + 1).trim();
	}

}
