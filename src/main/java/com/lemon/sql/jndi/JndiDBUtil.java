/*
 * Wraps a DataSource looked up through JNDI under java:comp/env/ plus a given name, behind a
 * lazily built singleton that hands out connections from it. getInstance locks on the class object
 * with a double null check on the volatile instance, so only the name from the first successful
 * call takes effect and later names are ignored.
 */
package com.lemon.sql.jndi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 基于JNDI的DBUtil
 */
public class JndiDBUtil {

	private static volatile JndiDBUtil instance;
	private static DataSource ds = null;

	protected JndiDBUtil(String name) throws NamingException {
		Context ctx = new InitialContext();
		ds = (DataSource) ctx.lookup("java:comp/env/" + name);
	}

	public Connection getConnection() throws SQLException {
		return ds.getConnection();
	}

	public static JndiDBUtil getInstance(String name) throws NamingException {
		if (instance == null)
			synchronized (jndiDBUtilClass == null ? (jndiDBUtilClass = loadClass("com.lemon.sql.jndi.JndiDBUtil"))
					: jndiDBUtilClass) {
				if (instance == null)
					instance = new JndiDBUtil(name);
			}
		return instance;
	}

	static Class jndiDBUtilClass;

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
