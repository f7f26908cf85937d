/*
 * Reads and writes one text column for SQL Server through SQLCommand, collecting failures in the
 * inherited sError text instead of throwing.
 */
package com.lemon.sql.mssql;

import com.lemon.sql.DBClob;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;

import java.sql.SQLException;

import javax.sql.RowSet;

public class DBClobImpl extends DBClob {
	public String read(String sSQL) {
		return read(sSQL, null);
	}

	public String read(String sSQL, RowSet rs) {
		String sValue = "";
		try {
			String sFieldName = getFieldNameFromSql(connConfig
					.decodeSQL(sSQL));
			if (rs == null) {
				SQLCommand sqlCmd = new SQLCommand(this.connConfig);
				rs = sqlCmd.queryRowSet(sSQL);
				if (rs == null) {
					sError += sqlCmd.getError() + "\n相关的SQL语句：" + sSQL;
					return null;
				}
				// Only the first column of the first row is read; with no row the result stays an
				// empty string.
				if (rs.next())
					sValue = rs.getString(1);
				rs.close();
				sError += sqlCmd.getError();
			} else {
				sValue = rs.getString(sFieldName);
			}
		} catch (SQLException e) {
			sError = e.toString();
		}
		return sValue;
	}

	public boolean write(String sTable, String sFilters, String sContentField,
			String sValue) {
		// A null value is written as SQL NULL; otherwise single quotes are doubled and the value
		// is wrapped in quotes, so O'Neil becomes 'O''Neil'.
		if (sValue == null) {
			sValue = "NULL";
		} else {
			sValue = "'" + StringUtil.replace(sValue, "'", "''") + "'";
		}
		String sSQL = "update " + sTable + " set " + sContentField + "="
				+ sValue + " where " + sFilters;
		SQLCommand sqlCmd = new SQLCommand(this.connConfig);
		boolean bSucceed = sqlCmd.execute(sSQL);
		if (bSucceed == false) {
			sError += sqlCmd.getError();
			return false;
		} else {
			return true;
		}
	}

	private String getFieldNameFromSql(String sSQL) {
		// a line break or tab before "from" counts as a space
		sSQL = sSQL.trim().toLowerCase().replaceAll("\\s", " ");
		int nPos = sSQL.indexOf(" from");
		// Takes the text after the seven characters of "select " up to the first " from": for
		// "select Content from t" the lowered text gives substring(7, 15), which trims to
		// "content".
		return sSQL.substring(7, nPos + 1).trim();
	}
}
