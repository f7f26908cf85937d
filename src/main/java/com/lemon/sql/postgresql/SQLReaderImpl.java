/*
 * Builds a PostgreSQL page query by adding limit and offset to the base SQL.
 */
package com.lemon.sql.postgresql;

import com.lemon.sql.SQLReader;

public class SQLReaderImpl extends SQLReader
{

	/**
	 * getPageSQL
	 * 
	 * @return String
	 */
	public String getPageSQL()
	{
		String sql = "";
		// Pages count from 1; for example, page 3 of size 20 skips 40 rows.
		int nRowOffset = nPageSize * (nCurrentPage - 1);
		sql = getSQL(false);
		sql += " limit " + nPageSize + " offset " + nRowOffset;
		return sql;
	}
}
