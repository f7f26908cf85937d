/*
 * Maps a connection's vendor setting to one of the integer vendor codes, and answers feature
 * questions (CLOB fields, several statements in one execution, subqueries) from that code. Every
 * feature check goes through getVendor, so any vendor string that matches no known name or code is
 * treated as MSSQL.
 */
package com.lemon.sql;

import com.lemon.toolkit.Convertor;

/**
 * 返回数据库的属性.<br>
 */
public class DBProperty {
	public static final int MSSQL = 1;
	public static final int ORACLE = 2;
	public static final int MYSQL = 3;
	public static final int SYBASE = 4;
	public static final int DB2 = 5;
	public static final int POSTGRESQL = 6;
	public static final int PROXYDB = 99;

	private DBProperty() {
	}

	/**
	 * A null config gives -1. Otherwise the vendor is matched by name, ignoring case, or by its
	 * numeric code as text. Anything else, including "SYBASE", "4" or a null vendor string, falls
	 * through to MSSQL.
	 */
	public static int getVendor(ConnectionConfig conn) {
		if (conn == null) {
			return -1;
		}

		String sVendor = conn.getDBVendor();
		if ("MSSQL".equalsIgnoreCase(sVendor) || "1".equals(sVendor))
		{
			return MSSQL;
		} else if ("MYSQL".equalsIgnoreCase(sVendor) || "3".equals(sVendor)) {
			return MYSQL;
		} else if ("ORACLE".equalsIgnoreCase(sVendor) || "2".equals(sVendor)) {
			return ORACLE;
		} else if ("DB2".equalsIgnoreCase(sVendor) || "5".equals(sVendor)) {
			return DB2;
		} else if ("POSTGRESQL".equalsIgnoreCase(sVendor)
				|| "6".equals(sVendor)) {
			return POSTGRESQL;
		} else if ("PROXYDB".equalsIgnoreCase(sVendor)
				|| "99".equals(sVendor)) {
			return PROXYDB;
		} 
		return MSSQL;
	}
	
	// 得到代理数据库背后的实际数据库类型
	public static int getVendorProxyDB(ConnectionConfig conn) {
		// The host and the version setting must both be non-null, because each is upper-cased. The
		// host is matched by prefix and the version by exact name, and no match gives MSSQL.
		String sHost = conn.getDBHost().toUpperCase();
		String sUser = conn.getDBVersion().toUpperCase();

		if (sHost.startsWith("MSSQL") || sUser.equals("MSSQL")) {
			return MSSQL;
		} else if (sHost.startsWith("MYSQL") || sUser.equals("MYSQL")) {
			return MYSQL;
		} else if (sHost.startsWith("ORACLE") || sUser.equals("ORACLE")) {
			return ORACLE;
		} else if (sHost.startsWith("DB2") || sUser.equals("DB2")) {
			return DB2;
		} else if (sHost.startsWith("POSTGRESQL") || sUser.equals("POSTGRESQL")) {
			return POSTGRESQL;
		} 

		return MSSQL;
	}

	public static boolean hasClobField(ConnectionConfig conn) {
		boolean bOracle = (getVendor(conn) == ORACLE);
		// Since unknown vendors resolve to MSSQL they count here too. A null config resolves to -1
		// and gives false.
		return bOracle || (getVendor(conn) == MSSQL)
				|| (getVendor(conn) == DB2);
	}

	public static boolean canExecMultiSQL(ConnectionConfig conn) { 
		return getVendor(conn) != DB2;		
	}

	public static boolean hasSubQuery(ConnectionConfig conn) {
		boolean bRet = true;
		if (getVendor(conn) == MYSQL) {
			String sVer = conn.getDBVersion();
			if (!Convertor.isNumeric(sVer)) {
				return false;
			}
			// Only MySQL is checked. A version that fails Convertor.isNumeric gives false, and
			// otherwise e.g. "4.0" gives false and "4.1" gives true.
			return (Double.parseDouble(sVer) >= 4.1);
		}
		return bRet;
	}

}
