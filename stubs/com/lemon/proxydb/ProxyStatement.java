/*
 * Stand-in for the proxydb driver's statement (see ProxyDriver). It holds the result that a
 * ProxyRowSet is built from.
 */
package com.lemon.proxydb;

import java.sql.ResultSet;

public class ProxyStatement {
	private ResultSet resultSet;

	public ProxyStatement(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}
}
