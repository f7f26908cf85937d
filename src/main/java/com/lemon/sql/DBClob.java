/*
 * getInstance chooses a vendor-specific subclass for the config's vendor and gives it the config,
 * while the base methods here only return empty text, true and no error. A vendor code with no
 * matching case yields null.
 */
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
		if (vendor == DBProperty.PROXYDB) {
			if (DBProperty.getVendorProxyDB(connConfig) != DBProperty.ORACLE) {
				vendor = DBProperty.getVendorProxyDB(connConfig);
			}
		}
		
		switch(vendor) {
		case DBProperty.ORACLE:
			dbClob = new com.lemon.sql.oracle9i.DBClobImpl();
			break;
		case DBProperty.MYSQL:
			dbClob = new com.lemon.sql.mysql.DBClobImpl();
			break;
		case DBProperty.MSSQL:
			dbClob = new com.lemon.sql.mssql.DBClobImpl();
			break;
		case DBProperty.POSTGRESQL:
			dbClob = new com.lemon.sql.postgresql.DBClobImpl();
			break;
		case DBProperty.DB2:
			dbClob = new com.lemon.sql.db2.DBClobImpl();
			break;
		case DBProperty.PROXYDB:
			dbClob = new com.lemon.sql.proxydb.DBClobImpl();
			break;
		}

		// Only a created instance receives the config, so callers have to handle a null result.
		if (dbClob != null) {
			dbClob.setConnectionConfig(connConfig);
		}

		return dbClob;
	}
}
