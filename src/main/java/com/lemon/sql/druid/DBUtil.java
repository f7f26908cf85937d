/*
 * Builds one Druid connection pool from the ds.properties classpath resource when the class is
 * initialized, then hands out that pool or connections from it through static methods; main opens
 * one connection as a quick check.
 */
package com.lemon.sql.druid;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * 读取ds.properties配置文件来创建连接池
 * 
 */
public class DBUtil {
	/**
	 * Stays null if reading the resource or creating the pool fails, because the static block only
	 * prints the exception.
	 */
	private static DataSource ds = null;
	static {
		try {
			// The Class object is resolved once through loadClass and cached in dbUtilClass, and
			// its class loader finds the resource.
			InputStream in = (DBUtil.dbUtilClass == null ? (dbUtilClass = loadClass("com.lemon.sql.druid.DBUtil")) : DBUtil.dbUtilClass)
					.getClassLoader().getResourceAsStream("ds.properties");
			Properties p = new Properties();
			p.load(in);
			ds = DruidDataSourceFactory.createDataSource(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取连接
	public static Connection openConnection() throws SQLException {
		return ds.getConnection();
	}

	// 获取连接池
	public static DataSource getDataSource() throws SQLException {
		return ds;
	}

	public static void main(String args[]) {
		try {
			openConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	static Class dbUtilClass;

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
