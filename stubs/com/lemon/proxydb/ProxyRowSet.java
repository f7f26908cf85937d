/*
 * Stand-in for the proxydb driver's row set (see ProxyDriver): a cached RowSet over a
 * ProxyStatement's result.
 */
package com.lemon.proxydb;

import java.sql.SQLException;

import oracle.jdbc.rowset.OracleCachedRowSet;

public class ProxyRowSet extends OracleCachedRowSet {
	private static final long serialVersionUID = 1L;

	public ProxyRowSet(ProxyStatement statement) throws SQLException {
		super();
		populate(statement.getResultSet());
	}
}
