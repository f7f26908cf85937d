/*
 * Stand-in for the proxydb JDBC driver, a separate product that is not published. There is no
 * proxy server here: the driver takes the URL's host as the address of the database behind the
 * proxy and connects to it directly through ConnectionFactory.
 * URL: proxydb://[VENDOR@]host[/service]?user=...&password=...&servlet_supported=...
 */
package com.lemon.proxydb;

import com.lemon.sql.ConnectionFactory;
import com.lemon.sql.CustomConnectionConfig;
import com.lemon.sql.DBProperty;
import com.lemon.toolkit.KeyValuesParse;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ProxyDriver implements Driver {
	public static final String PREFIX = "proxydb://";

	static {
		try {
			DriverManager.registerDriver(new ProxyDriver());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean acceptsURL(String sUrl) {
		return sUrl != null && sUrl.toLowerCase().startsWith(PREFIX);
	}

	public Connection connect(String sUrl, Properties info) throws SQLException {
		if (!acceptsURL(sUrl))
			return null;
		String sRest = sUrl.substring(PREFIX.length());
		KeyValuesParse params = new KeyValuesParse();
		if (sRest.indexOf('?') != -1) {
			params.setSettingString("&" + sRest.substring(sRest.indexOf('?') + 1));
			sRest = sRest.substring(0, sRest.indexOf('?'));
		}
		String sVendorName = "";
		if (sRest.indexOf('@') != -1) {
			sVendorName = sRest.substring(0, sRest.indexOf('@'));
			sRest = sRest.substring(sRest.indexOf('@') + 1);
		}
		String sService = "";
		if (sRest.indexOf('/') != -1) {
			sService = sRest.substring(sRest.indexOf('/') + 1);
			sRest = sRest.substring(0, sRest.indexOf('/'));
		}
		String sUser = params.getKeyValue("user");
		String sPassword = params.getKeyValue("password");
		if (sUser.length() == 0 && info != null) {
			sUser = info.getProperty("user", "");
			sPassword = info.getProperty("password", "");
		}
		CustomConnectionConfig backend = new CustomConnectionConfig("proxydb", sRest, sUser, sPassword, sService, "UTF-8");
		backend.setDBVersion(sVendorName);
		int nVendor = DBProperty.getVendorProxyDB(backend);
		try {
			return ConnectionFactory.getConnection(String.valueOf(nVendor), sRest, sUser, sPassword, sService, "UTF-8");
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String sUrl, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
