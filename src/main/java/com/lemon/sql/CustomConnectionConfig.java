/*
 * Holds connection settings in fields filled by the constructors or setters, while pool sizes,
 * timeout and sequence pool settings are fixed values. The sequence service host and port are read
 * from the global WebConfig, falling back to SeqConst.PORT or an empty host when that lookup
 * throws. decodeSQL returns the SQL unchanged.
 */
package com.lemon.sql;

import com.lemon.sql.sequences.SeqConst;
import com.lemon.web.WebConfig;

public class CustomConnectionConfig implements ConnectionConfig {
	private String sDBVendor = "";
	private String sDBHost = "";
	private String sDBUser = "";
	private String sDBPassword = "";
	private String sDBService = "";
	/**
	 * Defaults to UTF-8, which ConnectionFactory puts into the MySQL URL.
	 */
	private String sDBEncoding = "UTF-8";
	private String sDBVersion = "";
	
	/**
	 * "1" is also the value ConnectionFactory uses when servlet support is null or empty.
	 */
	private String sServletSupported = "1";
	
	/**
	 * Unpooled by default, so ConnectionFactory opens a direct DriverManager connection unless
	 * setPooled(true) is called.
	 */
	private boolean bPooled = false;
	
	public CustomConnectionConfig() {
	}
	
	public CustomConnectionConfig(String _sDBVendor, String _sDBHost, String _sDBUser, String _sDBPassword, String _sDBService, String _sDBEncoding) {
		this(_sDBVendor, _sDBHost, _sDBUser, _sDBPassword, _sDBService, _sDBEncoding, "1");
	}

	/**
	 * The version is not set here; it can come from setDBVersion or from a vendor written as
	 * name(version), which ConnectionFactory splits.
	 */
	public CustomConnectionConfig(String _sDBVendor, String _sDBHost, String _sDBUser, String _sDBPassword, String _sDBService, String _sDBEncoding, String _sServletSupported) {
		setDBVendor(_sDBVendor);
		setDBHost(_sDBHost);
		setDBUser(_sDBUser);
		setDBPassword(_sDBPassword);
		setDBService(_sDBService);
		setDBEncoding(_sDBEncoding);
		setServletSupported(_sServletSupported);
	}
	
	/**
	 * Fixed values: a 0.5 timeout and 5 to 30 connections, with a sequence pool of 10 and
	 * getSeqMultiApp returning true further down.
	 */
	public double getDBConnectionTimeout(){
		return 0.5d;
	}

	public void setDBEncoding(String sDBEncoding) {
		this.sDBEncoding = sDBEncoding;
	}

	public String getDBEncoding() {
		return sDBEncoding;
	}

	public void setDBHost(String sDBHost) {
		this.sDBHost = sDBHost;
	}

	public String getDBHost() {
		return sDBHost;
	}

	public int getDBMaxConnections() {
		return 30;
	}

	public int getDBMinConnections() {
		return 5;
	}

	public void setDBPassword(String sDBPassword) {
		this.sDBPassword = sDBPassword;
	}

	public String getDBPassword() {
		return sDBPassword;
	}

	public void setDBService(String sDBService) {
		this.sDBService = sDBService;
	}

	public String getDBService() {
		return sDBService;
	}

	public void setDBUser(String sDBUser) {
		this.sDBUser = sDBUser;
	}

	public String getDBUser() {
		return sDBUser;
	}

	public void setDBVendor(String sDBVendor) {
		this.sDBVendor = sDBVendor;
	}

	public String getDBVendor() {
		return sDBVendor;
	}

	public boolean getPooled(){
		return bPooled;
	}

	public void setPooled(boolean _bPooled){
		bPooled = _bPooled;
	}
	
	public void setDBVersion(String _sDBVersion){
		sDBVersion = _sDBVersion;
	}
	
	public String getDBVersion() {
		return sDBVersion;
	}
	
	public int getSeqPoolSize() {
		return 10;
	}
	
	public boolean getSeqMultiApp() {
		return true;
	}
	
	public String decodeSQL(String sSQL) {
		return sSQL;
	}
	
	public int getSeqServicePort(){
		try {
			return WebConfig.getInstance().getSeqServicePort();
		} catch (Exception e) {
			return SeqConst.PORT;
		}
	}
	
	public String getSeqServiceHost() {
		try {
			return WebConfig.getInstance().getSeqServiceHost();
		} catch (Exception e) {
			return "";
		}
	}
		
	public String getServletSupported() {
		return sServletSupported;
	}
	
	public void setServletSupported(String _sServletSupported){
		sServletSupported = _sServletSupported;
	}
}
