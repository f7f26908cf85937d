/*
 * Reads and writes Oracle CLOB columns through plain JDBC statements built from caller-supplied
 * query, table, filter and field text. read(String) runs a query and passes the first column of
 * the first row to read(CLOB), which joins the character stream's lines with "\n". write first
 * turns matching null fields into empty CLOBs, then locks the rows with a select for update and
 * overwrites the first row's CLOB before committing or rolling back. Neither public entry point
 * throws: failures are stored in the inherited sError and printed, and the caller gets "" or
 * false.
 */
package com.lemon.sql.oracle9i;

import com.lemon.sql.ConnectionFactory;
import com.lemon.sql.DBClob;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.RowSet;

public class DBClobImpl extends DBClob {
	/**
	 * The RowSet argument is not used; the result is the same as read(sTable).
	 */
	public String read(String sTable, RowSet rs) {
		return read(sTable);
	}

	public String read(String sTable) {
		Connection conn = null;
		String sRet = "";
		try {
			conn = ConnectionFactory.getConnection(connConfig);
			boolean bAutoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);

			java.sql.Statement stmt = conn.createStatement();

			// sTable is run as a whole query after decodeSQL, not used as a table name, and only
			// column 1 of the first row is read; with no rows the method returns "".
			ResultSet rs = stmt.executeQuery(connConfig.decodeSQL(sTable));
			if (rs != null) {
				if (rs.next()) {
					oracle.sql.CLOB clob = (oracle.sql.CLOB) rs
							.getClob(1);
					sRet = read(clob);
				}
			}
			rs.close();
			stmt.close();
			conn.setAutoCommit(bAutoCommit);

		} catch (SQLException e) {
			sError = e.toString();
			e.printStackTrace();
		} catch (Exception e) {
			sError = e.getMessage();
			e.printStackTrace();
		}

		// Closing has its own try block, so a close failure only updates sError and a value
		// already read is still returned.
		try {
			conn.close();
		} catch (Exception e) {
			sError = e.toString();
			e.printStackTrace();
		}
		return sRet;

	}

	public String read(oracle.sql.CLOB clob) throws IOException, SQLException {
		if (clob == null) {
			return "";
		}
		StringBuffer sbuff = new StringBuffer();
		// readLine drops line terminators, so "a\r\nb\n" comes back as "a\nb": CRLF becomes LF and
		// a trailing newline is lost, while an empty CLOB yields "".
		BufferedReader in = new BufferedReader(clob.getCharacterStream());
		String sLine = "";
		boolean bFirstLine = true;
		while ((sLine = in.readLine()) != null) {
			if (!bFirstLine) {
				sbuff.append("\n");
			}
			sbuff.append(sLine);
			bFirstLine = false;
		}

		return sbuff.toString();
	}

	public boolean write(String sTable, String sFilters, String sField,
			String sValue) {
		Connection conn = null;
		boolean bSucceed = true;

		try {
			conn = ConnectionFactory.getConnection(connConfig);
			conn.setAutoCommit(false);
			java.sql.Statement stmt = conn.createStatement();

			// A null column has no CLOB locator to write into, so null fields are first set to
			// EMPTY_CLOB(). For example, table T, field BODY and filter ID=5 give "update T set
			// BODY=EMPTY_CLOB() where BODY is null and (ID=5)". An empty filter widens this to
			// every null row.
			String sql = "update " + sTable + " set " + sField
					+ "=EMPTY_CLOB() where " + sField + " is null"
					+ (sFilters.length() == 0 ? "" : " and (" + sFilters + ")");
			stmt.execute(connConfig.decodeSQL(sql));

			// The for update clause locks the selected rows so their locator can be written in
			// this transaction; only the first row returned is changed.
			sql = "select " + sField + " from " + sTable
					+ (sFilters.length() == 0 ? "" : " where " + sFilters)
					+ " for update";
			ResultSet rs = stmt.executeQuery(connConfig.decodeSQL(sql));

			if (rs != null) {
				if (rs.next()) {
					oracle.sql.CLOB clob = (oracle.sql.CLOB) rs
							.getClob(sField);

					if (clob != null) {

						// trim(0) clears the old content before putString writes at offset 1, the
						// first CLOB position, so a shorter new value leaves none of the old text
						// behind.
						clob.trim(0);
						clob.putString(1, sValue);
					}
				}
			}
			rs.close();
			stmt.close();

		} catch (Exception e) {
			sError = e.getMessage();
			e.printStackTrace();
			bSucceed = false;
		}

		// Only a write that went through is committed; a failed one is rolled back.
		try {
			if (bSucceed)
				conn.commit();
			else
				conn.rollback();
			// Auto-commit is set back to true whatever it was before, unlike read, which restores
			// the saved value.
			conn.setAutoCommit(true);
		} catch (Exception e) {
			sError = e.getMessage();
			e.printStackTrace();
			bSucceed = false;
		}
		try {
			conn.close();
		} catch (Exception e) {
			sError = e.toString();
			e.printStackTrace();
		}
		return bSucceed;
	}

}
