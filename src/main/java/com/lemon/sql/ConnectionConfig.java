/*
 * Lists the settings a database connection needs: vendor, host, service, credentials and encoding,
 * pool sizes and timeout, the sequence service location, a servlet support flag, and a method that
 * takes SQL text and returns SQL text.
 */
package com.lemon.sql;

public interface ConnectionConfig {
	public String getDBVendor();
	public String getDBHost();
	public String getDBService();
	public String getDBEncoding();
	public String getDBUser();
	public String getDBPassword();

	public int getDBMinConnections();
	public int getDBMaxConnections();
	
	public double getDBConnectionTimeout();
	
	public String getDBVersion();
	
	public boolean getPooled();	
	
	public int getSeqPoolSize();
	public boolean getSeqMultiApp();
	public int getSeqServicePort();
	public String getSeqServiceHost();
	
	public String getServletSupported();

	public String decodeSQL(String sSQL);     
}
