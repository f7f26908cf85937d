/*
 * Stand-in for the proxydb driver's large-text helper (see ProxyDriver): it reads and writes a
 * text column over a connection opened with the proxydb URL.
 */
package com.lemon.proxydb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ProxyClob {
	private String sUrl;
	private String sError = "";

	public ProxyClob(String sUrl) {
		this.sUrl = sUrl;
	}

	/**
	 * The first column of the first row of the query; "" when there is none or on an error.
	 */
	public String readClob(String sSQL) {
		sError = "";
		try {
			Connection conn = DriverManager.getConnection(sUrl);
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sSQL);
				String sValue = rs.next() ? rs.getString(1) : null;
				stmt.close();
				return sValue == null ? "" : sValue;
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			sError = e.getMessage();
			return "";
		}
	}

	/**
	 * Sets one text field of the rows that sFilters selects; the value goes as a parameter.
	 */
	public boolean write(String sTable, String sFilters, String sField, String sValue) {
		sError = "";
		try {
			Connection conn = DriverManager.getConnection(sUrl);
			try {
				PreparedStatement stmt = conn.prepareStatement("update " + sTable + " set " + sField + "=? where " + sFilters);
				stmt.setString(1, sValue);
				stmt.executeUpdate();
				stmt.close();
				return true;
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			sError = e.getMessage();
			return false;
		}
	}

	public String getError() {
		return sError;
	}
}
