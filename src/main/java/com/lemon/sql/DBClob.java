package com.lemon.sql;

import com.lemon.web.WebConfig;

import javax.sql.RowSet;

public class DBClob {
	protected ConnectionConfig connConfig = null;
	protected String sError = "";

	protected void setConnectionConfig(ConnectionConfig connConfig) {
		this.connConfig = connConfig;
	}

	public String read(String sColumn, RowSet rowSet) {
		return "";
	}

	public String read(String sColumn) {
		return "";
	}

	public boolean write(String sTable, String sColumn, String sKey, String sValue) {
		return true;
	}

	public String getError() {
		return sError;
	}

	public static DBClob getInstance() {
		return getInstance(WebConfig.getInstance());
	}

	public static DBClob getInstance(ConnectionConfig connConfig) {
		DBClob dbClob = null;
		int vendor = DBProperty.getVendor(connConfig);
		// proxydb: use the backend vendor's implementation unless it is Oracle
		if (vendor == 99) {
			if (DBProperty.getVendorProxyDB(connConfig) != 2) {
				vendor = DBProperty.getVendorProxyDB(connConfig);
			}
		}
		
		switch(vendor) {
		case 2: // oracle
			dbClob = new com.lemon.sql.oracle9i.DBClobImpl();
			break;
		case 3: // mysql
			dbClob = new com.lemon.sql.mysql.DBClobImpl();
			break;
		case 1: // mssql
			dbClob = new com.lemon.sql.mssql.DBClobImpl();
			break;
		case 6: // postgresql
			dbClob = new com.lemon.sql.postgresql.DBClobImpl();
			break;
		case 5: // db2
			dbClob = new com.lemon.sql.db2.DBClobImpl();
			break;
		case 99: // proxydb
			dbClob = new com.lemon.sql.proxydb.DBClobImpl();
			break;
		}

		if (dbClob != null) {
			dbClob.setConnectionConfig(connConfig);
		}

		return dbClob;
	}
}
