/*
 * Opens JDBC connections either from a ConnectionConfig or from explicit settings. A config that
 * asks for pooling is handed to ConnectionManager; otherwise its fields go to the eight-argument
 * overload, which maps the vendor to a driver class and URL, loads the driver and calls
 * DriverManager. The shorter overloads fill in an empty version and a servlet support value of
 * "1".
 */
package com.lemon.sql;

import com.lemon.sql.pool.ConnectionManager;
import com.lemon.web.WebConfig;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionFactory {

	public static Connection getConnection()
	throws Exception {
		return getConnection(com.lemon.web.WebConfig.getInstance());
	}
	
	public static Connection getConnection(ConnectionConfig connConfig)
	throws Exception {		
		// A null config falls back to the global WebConfig instance, as the no-argument overload
		// does.
		if (connConfig == null) {
			connConfig = WebConfig.getInstance();
		}
		
		Connection connection = null;
		if (connConfig.getPooled()) {
			connection = ConnectionManager.getConnection(connConfig);
		} else {
			connection = ConnectionFactory.getConnection(connConfig.getDBVendor(), connConfig.getDBHost(), connConfig.getDBUser(),
														connConfig.getDBPassword(), connConfig.getDBService(), connConfig.getDBVersion(), connConfig.getDBEncoding(),
														connConfig.getServletSupported());
		}

		return connection;
  }

	public static java.sql.Connection getConnection(String vendor, String host,
			String user, String password, String service, String encoding)
			throws Exception {
		return getConnection(vendor, host, user, password, service, "", encoding);
	}

	public static Connection getConnection(String vendor, String host,
			String user, String password, String service, String version, String encoding)
			throws Exception {
		return getConnection(vendor, host, user, password, service, version, encoding, "1");
	}

	public static Connection getConnection(String vendor, String host,
			String user, String password, String service, String version, String encoding, String servletSupported)
			throws Exception {
		String driverClass = "";
		String url = "";
		
		if (servletSupported == null || servletSupported.length() == 0) {
			servletSupported = "1";
		}
		
		// A vendor written as name(version) overrides the version argument: mssql(2005) becomes
		// vendor mssql with version 2005.
		if (vendor.indexOf("(") != -1 && vendor.endsWith(")")) {
			version = vendor.substring(vendor.indexOf("(")+1, vendor.length()-1);
			vendor = vendor.substring(0, vendor.indexOf("("));
		}

		// Vendors are accepted by name, ignoring case, or by code: 1 mssql, 2 oracle, 3 mysql, 5
		// DB2, 6 postgresql, and 99 proxydb below.
		if (vendor.equalsIgnoreCase("mssql") || vendor.equals("1")) {
			// SQL Server 2000 or an empty version uses the older driver and URL; any other version
			// uses the newer driver, which also carries the credentials inside the URL.
			if (version.equalsIgnoreCase("2000") == true || version == null || version.length() == 0) {
				driverClass = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
				url = "jdbc:microsoft:sqlserver://" + host + ";DatabaseName=" + service;
			} else {
				driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				url = "jdbc:sqlserver://" +
						host + ";DatabaseName=" +
						service + ";user=" + user + ";password=" + password;
			}
		} else if (vendor.equalsIgnoreCase("oracle") || vendor.equals("2")) {
			driverClass = "oracle.jdbc.driver.OracleDriver";
			url = "jdbc:oracle:thin:@" + host + ":" + service;
		} else if (vendor.equalsIgnoreCase("DB2") || vendor.equals("5")) {
			driverClass = "com.ibm.db2.jcc.DB2Driver";
			url = "jdbc:db2://" + host + "/" + service;
		} else if (vendor.equalsIgnoreCase("mysql") || vendor.equals("3")) {
			driverClass = "com.mysql.jdbc.Driver";
			url = "jdbc:mysql://" + host +
					"/" + service + "?user=" + user +
					"&password=" + password +
					"&useUnicode=true&useOldAliasMetadataBehavior=true&characterEncoding=" + encoding;
		} else if (vendor.equalsIgnoreCase("postgresql") || vendor.equals("6")) {
			driverClass = "org.postgresql.Driver";
			url = "jdbc:postgresql://" + host + "/" + service + "?user=" + user + "&password=" + password;
		}

		// Proxydb is checked outside the chain above; a given version is put in front of the host
		// as version@host unless the host already contains @.
		if (vendor.equalsIgnoreCase("proxydb") || vendor.equals("99")) {
			driverClass = "com.lemon.proxydb.ProxyDriver";
			if (version.length() > 0 && host.indexOf("@") == -1) {
				host = version + "@" + host;
			}
			
			String proxyUrl = "proxydb://" + host;
			if (service.length() > 0) {
				proxyUrl += "/" + service;
			}
			
			if (user.length() > 0 && password.length() > 0) {
				url = proxyUrl + "?user=" +
					user + "&password=" + password +
					"&servlet_supported=" + servletSupported;				
			} else {
				url = proxyUrl + (proxyUrl.indexOf("?") == -1 ? "?" : "&") + "servlet_supported=" + servletSupported;
			}
		}

		// With an unknown vendor driverClass stays empty and Class.forName throws, so no
		// connection is attempted.
		DriverManager.getDrivers();
		Class.forName(driverClass);
		return DriverManager.getConnection(url, user, password);
	}
}
