/*
 * Stand-in for the commercial DBF JDBC driver that DbfExportServlet loads. It takes a connection
 * URL "jdbc:dbf:/<folder>", "create table NAME(f character(n), f numberic(l,d), f datetime)" and
 * parameterised "insert into NAME(f,...) values(?,...)" statements, and writes NAME.DBF into the
 * folder when the connection is closed. The file format is written by javadbf.
 */
package com.hxtt.sql.dbf;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.lemon.toolkit.DateUtil;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBFDriver implements Driver {
	private static final String PREFIX = "jdbc:dbf:/";
	private static final Pattern CREATE = Pattern.compile("(?is)\\s*create\\s+table\\s+(\\w+)\\s*\\((.*)\\)\\s*");
	private static final Pattern COLUMN = Pattern.compile("(?is)\\s*(\\w+)\\s*(\\w*)\\s*(?:\\((\\d+)\\s*(?:,\\s*(\\d+))?\\))?\\s*");
	private static final Pattern INSERT = Pattern.compile("(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\).*");

	static {
		try {
			DriverManager.registerDriver(new DBFDriver());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** One table of a connection: its fields and the rows inserted so far. */
	private static class DbfTable {
		List fields = new ArrayList();
		List rows = new ArrayList();
	}

	public boolean acceptsURL(String sUrl) {
		return sUrl != null && sUrl.startsWith(PREFIX);
	}

	public Connection connect(String sUrl, Properties info) throws SQLException {
		if (!acceptsURL(sUrl))
			return null;
		final File folder = new File(sUrl.substring(PREFIX.length()));
		if (!folder.isDirectory())
			throw new SQLException("No such folder: " + folder);
		final Map mapTables = new LinkedHashMap();
		return (Connection) proxy(Connection.class, new InvocationHandler() {
			public Object invoke(Object p, Method method, Object[] args) throws Throwable {
				String sName = method.getName();
				if (sName.equals("createStatement"))
					return statement(mapTables, null);
				if (sName.equals("prepareStatement"))
					return statement(mapTables, (String) args[0]);
				if (sName.equals("close"))
					writeFiles(folder, mapTables);
				// Every Connection method other than createStatement, prepareStatement and close
				// does nothing in this stub and gives null, whereas a JDBC connection carries out
				// calls such as commit or setAutoCommit; the result-set type and concurrency
				// arguments of createStatement and prepareStatement are ignored as well.
				return null;
			}
		});
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(DBFDriver.class.getClassLoader(), new Class[] { type }, handler);
	}

	/**
	 * A Statement, or a PreparedStatement for sPrepared, over the connection's tables.
	 */
	private static Object statement(final Map mapTables, final String sPrepared) throws SQLException {
		final Map mapParams = new LinkedHashMap();
		return proxy(sPrepared == null ? Statement.class : PreparedStatement.class, new InvocationHandler() {
			public Object invoke(Object p, Method method, Object[] args) throws Throwable {
				String sName = method.getName();
				if (sName.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
					mapParams.put(args[0], sName.equals("setNull") ? null : args[1]);
				} else if (sName.startsWith("execute")) {
					execute(mapTables, sPrepared != null ? sPrepared : (String) args[0], mapParams);
					// Each executeUpdate call gives 1 in this stub, even for a create table
					// statement, while JDBC drivers give 0 for statements that return nothing; any
					// other execute call gives false.
					return sName.equals("executeUpdate") ? (Object) Integer.valueOf(1) : Boolean.FALSE;
				}
				return null;
			}
		});
	}

	private static void execute(Map mapTables, String sSQL, Map mapParams) throws SQLException {
		Matcher m = CREATE.matcher(sSQL);
		if (m.matches()) {
			DbfTable table = new DbfTable();
			String[] aColumns = m.group(2).split(",(?![^(]*\\))");
			for (int i = 0; i < aColumns.length; i++) {
				Matcher c = COLUMN.matcher(aColumns[i]);
				if (!c.matches())
					throw new SQLException("Bad column: " + aColumns[i]);
				DBFField field = new DBFField();
				field.setName(c.group(1));
				String sType = c.group(2).toLowerCase();
				if (sType.startsWith("num")) {
					field.setType(DBFDataType.NUMERIC);
					field.setLength(Math.min(Math.max(c.group(3) == null ? 18 : Integer.parseInt(c.group(3)), 1), 20));
					field.setDecimalCount(c.group(4) == null ? 0 : Math.min(Integer.parseInt(c.group(4)), field.getLength() - 1));
				} else if (sType.startsWith("date")) {
					field.setType(DBFDataType.DATE);
				} else {
					field.setType(DBFDataType.CHARACTER);
					field.setLength(Math.min(Math.max(c.group(3) == null ? 254 : Integer.parseInt(c.group(3)), 1), 254));
				}
				table.fields.add(field);
			}
			mapTables.put(m.group(1), table);
			return;
		}
		m = INSERT.matcher(sSQL);
		if (!m.matches())
			throw new SQLException("Not supported: " + sSQL);
		DbfTable table = (DbfTable) mapTables.get(m.group(1));
		if (table == null)
			throw new SQLException("No such table: " + m.group(1));
		Object[] aRow = new Object[table.fields.size()];
		String[] aNames = m.group(2).split(",");
		for (int i = 0; i < aNames.length; i++) {
			for (int j = 0; j < aRow.length; j++) {
				DBFField field = (DBFField) table.fields.get(j);
				if (field.getName().equalsIgnoreCase(aNames[i].trim()))
					aRow[j] = toValue(field, mapParams.get(Integer.valueOf(i + 1)));
			}
		}
		table.rows.add(aRow);
	}

	private static Object toValue(DBFField field, Object value) {
		if (value == null)
			return null;
		if (field.getType() == DBFDataType.NUMERIC)
			return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
		if (field.getType() == DBFDataType.DATE) {
			String sDate = DateUtil.getDateString(value.toString(), "YY-MM-DD");
			return DateUtil.isDate(sDate) ? java.sql.Date.valueOf(sDate) : null;
		}
		return value.toString();
	}

	private static void writeFiles(File folder, Map mapTables) {
		for (java.util.Iterator it = mapTables.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			DbfTable table = (DbfTable) entry.getValue();
			DBFWriter writer = new DBFWriter(new File(folder, entry.getKey() + ".DBF"), Charset.forName("GBK"));
			writer.setFields((DBFField[]) table.fields.toArray(new DBFField[0]));
			for (int i = 0; i < table.rows.size(); i++)
				writer.addRecord((Object[]) table.rows.get(i));
			writer.close();
		}
		mapTables.clear();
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
