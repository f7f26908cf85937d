/*
 * Runs SQL against a configured database and returns results as row sets, single values, CSV text
 * or string arrays, recording failures in an error field instead of throwing. execute splits text
 * on semicolons outside quotes and hands each piece to execSingleSQL. That method gets a
 * connection, runs one statement or a batch, logs it and closes the connection. Every query goes
 * through queryRowSet, which copies rows into a detached row set so the connection can close
 * before callers read them. With transaction mode and manual commit, one connection is kept in
 * transConn across calls until commit, rollback or shutdown closes it.
 */
package com.lemon.sql;

import com.lemon.proxydb.ProxyRowSet;
import com.lemon.proxydb.ProxyStatement;
import com.lemon.sql.druid.DBUtil;
import com.lemon.sql.jndi.JndiDBUtil;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.LoginInfo;
import com.lemon.web.WebConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class SQLCommand {
	/**
	 * Error text accumulates: each failure appends to it and only clear empties it, so getError
	 * can report several failures at once.
	 */
	private String sError = "";
	private String sLastSQL = "";
	private ConnectionConfig connConfig = null;
	private boolean bErrOutput = false;
	private LoginInfo login = null;
	private boolean bTransMode = false;
	private boolean bTransCommitAuto = true;
	/**
	 * Set only while transaction mode with manual commit is active; commit and rollback close it
	 * and reset it to null.
	 */
	private Connection transConn = null;

	public SQLCommand(ConnectionConfig config, LoginInfo info) {
		connConfig = config;
		login = info;
		// Error details are printed only when the config value is exactly "prompt"; setErrorOutput
		// can override this later.
		bErrOutput = "prompt".equals(WebConfig.getInstance().getValue("webapp.database.sql.error"));
	}

	public SQLCommand(ConnectionConfig config) {
		this(config, null);
	}

	public SQLCommand(LoginInfo info) {
		this(WebConfig.getInstance(), info);
	}

	public SQLCommand() {
		this(WebConfig.getInstance());
	}

	public SQLCommand(String dbVendor, String dbHostname, String dbHostport, String dbServiceName, String adminUsername, String dbPassword, LoginInfo info) {
		// The port is joined with a colon only when non-empty, so ("db1","3306") gives "db1:3306"
		// and ("db1","") gives "db1"; the charset is always UTF-8.
		this(new CustomConnectionConfig(dbVendor, dbHostname + (StringUtil.nullValue(dbHostport).length() > 0 ? ":" + dbHostport : ""), adminUsername, dbPassword, dbServiceName, "UTF-8"), info);
	}

	public SQLCommand(String dbVendor, String dbHostname, String dbHostport, String dbServiceName, String adminUsername, String dbPassword) {
		this(dbVendor, dbHostname, dbHostport, dbServiceName, adminUsername, dbPassword, null);
	}

	public void setErrorOutput(boolean bErrOutput) {
		this.bErrOutput = bErrOutput;
	}

	public void setTransMode(boolean bTrans) {
		this.setTransMode(bTrans, true);
	}

	/**
	 * 设置事务处理模式，只有在使用execute时才有用，执行查询或获取时在查询过程中不会关闭连接。
	 * @param bTrans 是否是事务处理模式
	 * @param bAutoCommit 是否自动提交，注意，如果为false，需要手工调用commit或rollback方法结束事务
	 */
	public void setTransMode(boolean bTrans, boolean bAutoCommit) {
		// Must be set before execute. With auto-commit on, the mode covers one execSingleSQL call
		// only, because that method switches it off again in its finally block.
		bTransMode = bTrans;
		bTransCommitAuto = bAutoCommit;
	}

	/**
	 * Does nothing when no manual-commit connection is pending; the connection is closed and
	 * released even if commit throws, so a failed commit cannot be retried on it.
	 */
	public void commit() {
		if (transConn != null) {
			try {
				transConn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					transConn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				transConn = null;
			}
		}
	}

	/**
	 * Like commit: the connection is closed and cleared whether or not the rollback succeeds.
	 */
	public void rollback() {
		if (transConn != null) {
			try {
				transConn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					transConn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				transConn = null;
			}
		}
	}

	/**
	 * 结束事务,同rollback，是shutdown(true)的简写
	 */
	public void shutdown() {
		this.shutdown(true);
	}

	/**
	 * 结束事务，提交或者回滚以shutRollback参数的值而定
	 * @param shutRollback 结束事务时，是否回应事务，如果为true回滚，否则提交。同rollback()或commit()
	 */
	public void shutdown(boolean shutRollback) {
		if (shutRollback) {
			this.rollback();
		} else {
			this.commit();
		}
	}

	/**
	 * 设置登录信息，执行修改数据库时的登录用户和登录ip
	 * @param info LoginInfo 登录信息
	 */
	public void setLoginInfo(LoginInfo info) {
		this.login = info;
	}

	/**
	 * 执行SQL语句
	 * @param sSQL String 要执行的一句或多句SQL语句，如果有多句，用分号(;)隔开。
	 * @return boolean
	 */
	public boolean execute(String sSQL) {
		boolean bSmooth = true;
		String sOneSQL = "";
		boolean bInQuotation = false;
		sLastSQL = sSQL;
		// When the vendor accepts several statements in one call, the text is sent whole without
		// splitting.
		if (DBProperty.canExecMultiSQL(connConfig))
			return execSingleSQL(sSQL);
		for (int i = 0; i < sSQL.length(); i++) {
			char ch = sSQL.charAt(i);
			// A single quote toggles the in-literal state, so the semicolon in 'a;b' does not
			// split; a doubled quote toggles twice and leaves the state unchanged.
			if (ch == '\'')
				bInQuotation = !bInQuotation;
			if (ch == ';' && !bInQuotation) {
				// The call comes before the && so every piece runs even after an earlier failure.
				// The result is false if any piece failed. Empty pieces, as in "a;;b", return
				// true.
				bSmooth = execSingleSQL(sOneSQL) && bSmooth;
				sOneSQL = "";
			} else
				sOneSQL += ch;
		}
		// Runs the text after the last semicolon; a trailing semicolon leaves nothing here.
		if (sOneSQL.length() != 0)
			bSmooth = execSingleSQL(sOneSQL) && bSmooth;
		return bSmooth;
	}

	/**
	 * 执行单句SQL语句
	 * @param psQL 要执行的单句SQL语句
	 * @return boolean
	 */
	private boolean execSingleSQL(String psQL) {
		if (psQL == null)
			psQL = "";
		if (psQL.length() == 0)
			return true;
		SQLString sqlString = SQLString.getInstance(connConfig);
		// CRLF is swapped for a placeholder while the text is split on the delimiter. It is
		// restored literally in each piece before execution.
		String sql = StringUtil.replace(psQL, "\r\n", sqlString.chr("{0}"));
		// Only mysql and proxydb, by name or code, batch the pieces, and only when the delimiter is present.
		int nVendor = DBProperty.getVendor(connConfig);
		boolean bMultiSQL = nVendor == DBProperty.MYSQL || nVendor == DBProperty.PROXYDB ?
				sql.indexOf(sqlString.delimiter()) != -1 : false;
		// Keeps the placeholder form of the text; it is used only to choose the log type below.
		String sLog = sql;
		boolean bError = false;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection();
			// Auto-commit is turned off so the statement or whole batch is committed or rolled
			// back as one unit.
			if (bTransMode)
				conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (bMultiSQL) {
				int cnt = 0;
				String[] sSQL = StringUtil.split(sql, sqlString.delimiter());
				if (sSQL != null && sSQL.length > 0) {
					for (int i = 0; i < sSQL.length; i++) {
						String oneSQL = StringUtil.replace(sSQL[i], sqlString.chr("{0}"), "\r\n");
						if (oneSQL.length() == 0)
							continue;
						// Vendor "proxydb" or its code "99" get the text as written; every other
						// vendor's text passes through decodeSQL first.
						if (!connConfig.getDBVendor().equalsIgnoreCase("proxydb") &&
								!connConfig.getDBVendor().equalsIgnoreCase("99"))
							oneSQL = connConfig.decodeSQL(oneSQL);
						cnt += 1;
						System.out.println(">>>>>>>>>>>>>>addBatch[" + i + "]=" + oneSQL);
						stmt.addBatch(oneSQL);
					}
					System.out.println(">>>>>>>>>>>>>>stmt bacth execute!" + sSQL.length);
					stmt.executeBatch();
					// Commits here only in auto-commit transaction mode; in manual mode the caller
					// must end the transaction with commit or rollback.
					if (bTransMode && bTransCommitAuto)
						conn.commit();
				}
			} else if (sql.length() > 0) {
				sql = StringUtil.replace(sql, sqlString.chr("{0}"), "\r\n");
				// In the single-statement path the original psQL text is what gets decoded or run.
				if (!connConfig.getDBVendor().equalsIgnoreCase("proxydb") &&
						!connConfig.getDBVendor().equalsIgnoreCase("99"))
					sql = connConfig.decodeSQL(psQL);
				else
					sql = psQL;
				stmt.execute(sql);
				if (bTransMode && bTransCommitAuto)
					conn.commit();
			}
		} catch (Exception e) {
			// In manual-commit mode nothing is rolled back here, leaving the shared connection
			// open for the caller to decide.
			if (bTransMode && bTransCommitAuto && conn != null)
				try {
					conn.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			sError += e.getMessage() + "\n\n相关的SQL：" + psQL;
			if (bErrOutput) {
				e.printStackTrace();
				System.err.println(sError);
			}
			bError = true;
		} finally {
			// After one auto-committed transaction the mode is cleared and auto-commit is restored
			// before the connection is closed below.
			if (bTransMode && bTransCommitAuto) {
				bTransMode = false;
				if (conn != null) {
					try {
						conn.setAutoCommit(true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			// 日志类型：INSERT=2，UPDATE=3，DELETE=4，CREATE=5，DROP=6，其它=1
			String sUpper = sLog.toUpperCase();
			int iMode = SQLString.LOG_EXECUTE;
			// The keyword may start at position 0 or 1, so " INSERT INTO t" with one leading
			// character is logged as an insert, while two leading spaces fall back to LOG_EXECUTE.
			if (sUpper.indexOf("INSERT ") == 0 || sUpper.indexOf("INSERT ") == 1)
				iMode = SQLString.LOG_INSERT;
			else if (sUpper.indexOf("UPDATE ") == 0 || sUpper.indexOf("UPDATE ") == 1)
				iMode = SQLString.LOG_UPDATE;
			else if (sUpper.indexOf("DELETE ") == 0 || sUpper.indexOf("DELETE ") == 1)
				iMode = SQLString.LOG_DELETE;
			else if (sUpper.indexOf("CREATE ") == 0 || sUpper.indexOf("CREATE ") == 1)
				iMode = SQLString.LOG_CREATE;
			else if (sUpper.indexOf("DROP ") == 0 || sUpper.indexOf("DROP ") == 1)
				iMode = SQLString.LOG_DROP;
			Log(iMode);
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			// The connection stays open only in manual-commit transaction mode, where it is the
			// shared transConn.
			if (!bTransMode || bTransMode && bTransCommitAuto) {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}
		} catch (Exception e) {
			sError += e.getMessage();
			bError = true;
			if (bErrOutput)
				e.printStackTrace();
		}
		// Also false when logging or closing threw, even if the statement itself succeeded.
		return bError == false;
	}

	/**
	 * 执行SQL查询操作，结果存到CachedRowSet里返回。当CachedRowSet不用时，
	 * 应该调用其close方法
	 * @param SQL String
	 * @return RowSet
	 */
	public RowSet queryRowSet(String SQL) {
		if (SQL == null)
			return null;
		sLastSQL = SQL;
		CachedRowSet rowset = null;
		ResultSet rs = null;
		Connection conn = null;
		Statement stmt = null;
		ProxyRowSet prs = null;
		boolean bProxy = false;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// Same vendor rule as execSingleSQL: proxydb or "99" run the text unchanged.
			if (connConfig.getDBVendor().equalsIgnoreCase("proxydb") || connConfig.getDBVendor().equalsIgnoreCase("99")) {
				rs = stmt.executeQuery(SQL);
			} else {
				rs = stmt.executeQuery(connConfig.decodeSQL(SQL));
			}
			if (rs == null)
				throw new Exception("不能获取记录集");
			else {
				bProxy = rs.getClass().getName().equals("com.lemon.proxydb.ProxyResultSet");
				// Other result sets are copied entirely into a read-only CachedRowSet, so the rows
				// stay readable after the statement and connection close below.
				if (!bProxy) {
					rowset = RowSetProvider.newFactory().createCachedRowSet();
					rowset.populate(rs); //装载所有数据到RowSet
					rowset.setReadOnly(true);
				} else {
					// Proxy results are wrapped from the result set's statement instead of being
					// copied row by row.
					prs = new ProxyRowSet((ProxyStatement) rs.getStatement());
					if (prs == null)
						throw new Exception("不能获取记录集");
				}
			}
		} catch (Exception e) {
			// When the query fails, neither rowset nor prs is set, so the method returns null.
			sError += e.getMessage() + "\n\n相关的SQL：" + SQL;
			if (bErrOutput) {
				e.printStackTrace();
				System.err.println(sError);
			}
		}
		//释放数据库连接等资源
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (!bTransMode || bTransMode && bTransCommitAuto)
				if (conn != null) {
					conn.close();
					conn = null;
				}
		} catch (Exception e) {
			sError += e.getMessage();
			if (bErrOutput)
				e.printStackTrace();
		}
		if (bProxy)
			return prs;
		else
			return rowset;
	}

	/**
	 * 执行SQL查询操作，返回查询结果的单个或第一个值
	 * @param SQL String
	 * @return String
	 */
	public String queryScalar(String SQL) {
		return this.queryScalar(SQL, null);
	}

	/**
	 * 执行SQL查询操作，返回查询结果的单个或第一个值
	 * @param SQL String
	 * @param cache Map
	 * @return String
	 */
	public String queryScalar(String SQL, Map cache) {
		String sSingle = "";
		// The cache is keyed by exact SQL text, and "" is stored for empty or failed queries, so a
		// repeat call returns "" without querying again.
		if (cache != null) {
			Object tmp = cache.get(SQL);
			if (tmp != null)
				return (String) tmp;
		}
		try {
			RowSet rowset = queryRowSet(SQL);
			if (rowset == null)
				throw new SQLException("\n\n不能获取记录集");
			if (rowset.next())
				sSingle = rowset.getString(1);
			rowset.close();
		} catch (SQLException e) {
			sError += e.toString() + "\n\n相关的SQL:" + SQL;
			if (bErrOutput) {
				e.printStackTrace();
				System.err.println(sError);
			}
		}
		if (sSingle == null)
			sSingle = "";
		if (cache != null)
			cache.put(SQL, sSingle);
		return sSingle;
	}

	/**
	 * 获取所有的查询结果，用CSV方式(逗号分隔方式，所有记录值存在一个字符串里，
	 * 字段与字段间用逗号或其它指定的分隔符隔开，记录与记录间用换行或其它指定
	 * 的分隔符隔开)获取后返回。
	 * @param SQL String
	 * @return String
	 */
	public String queryCSV(String SQL) {
		return queryCSV(SQL, "\"", ",", "\n");
	}

	/**
	 * 获取所有的查询结果，用CSV方式(逗号分隔方式，所有记录值存在一个字符串里，
	 * 字段与字段间用逗号或其它指定的分隔符隔开，记录与记录间用换行或其它指定
	 * 的分隔符隔开)获取后返回，可由用户指定的特定字符分隔字段和记录的内容含有
	 * 分隔字符的字段值
	 * @param SQL String
	 * @param sQuota String //string delimiter for the field of '.'
	 * @param sColDelimiter String //field delimiter for splitting the fields in single row
	 * @param sRowDelimiter String //row delimiter for splitting the rows
	 * @return String
	 */
	public String queryCSV(String SQL, String sQuota, String sColDelimiter, String sRowDelimiter) {
		return queryCSV(SQL, sQuota, sColDelimiter, sRowDelimiter, "");
	}

	/**
	 * 获取所有的查询结果，用CSV方式(逗号分隔方式，所有记录值存在一个字符串里，
	 * 字段与字段间用逗号或其它指定的分隔符隔开，记录与记录间用换行或其它指定
	 * 的分隔符隔开)获取后返回，可由用户指定的特定字符分隔字段和记录的内容含有
	 * 分隔字符的字段值，并指定字段的格式化方式
	 * @param SQL String
	 * @param sQuota String //string delimiter for the field of 例如单引号'
	 * @param sColDelimiter String //field delimiter for splitting the fields in single row
	 * @param sRowDelimiter String //row delimiter for splitting the rows
	 * @param sFormat String 注意，字段格式化字段与SQL里的字段顺序要对应
	 * @return String
	 */
	public String queryCSV(String SQL, String sQuota, String sColDelimiter, String sRowDelimiter, String sFormat) {
		return queryCSV(SQL, sQuota, sColDelimiter, sRowDelimiter, sFormat, false);
	}

	public String queryCSV(String SQL, String sQuota, String sColDelimiter, String sRowDelimiter, String sFormat, boolean bShowTitle) {
		// Format entries match columns by position; a column past the last entry, or with an empty
		// entry, is left unformatted.
		String[] sFormats = StringUtil.split(sFormat, ",");
		RowSet rowset = queryRowSet(SQL);
		DBClob dbClob = DBClob.getInstance(connConfig);
		if (rowset == null)
			return "";
		try {
			int col;
			ResultSetMetaData rsm = rowset.getMetaData();
			StringBuffer sResult = new StringBuffer();
			//取列名
			if (bShowTitle)
				for (col = 1; col <= rsm.getColumnCount(); col++) {
					if (col > 1)
						sResult.append(sColDelimiter);
					sResult.append(rsm.getColumnName(col).length() == 0 ? "Column_" + col : rsm.getColumnName(col));
				}
			boolean bFirstRow = true;
			String sWord;
			while (rowset.next()) {
				// The row delimiter goes before every row except the first, or before every row
				// when a title line was written.
				if (!bFirstRow || bShowTitle)
					sResult.append(sRowDelimiter);
				bFirstRow = false;
				for (col = 1; col <= rsm.getColumnCount(); col++) {
					sWord = rowset.getString(col);
					if (sWord == null)
						sWord = "";
					// CLOB 值需要单独读取
					if (DBProperty.getVendor(connConfig) == DBProperty.ORACLE && sWord.indexOf("sun.jdbc.rowset.SerialClob@") == 0) {
						// For Oracle, a CLOB value is reread through a subquery that filters on
						// the first column equal to this row's first value, quoted by
						// quoteLiteral.
						sWord = dbClob.read("select " + rsm.getColumnName(col) + " from (" + SQL + ") a where " + rsm.getColumnName(1) + "=" + quoteLiteral(rowset.getString(1)));
					}
					if (col <= sFormats.length && sFormats[col - 1].length() > 0) {
						if (sFormats[col - 1].toLowerCase().indexOf("date") == 0) {
							// With no space the prefix chooses a built-in pattern. Otherwise the
							// text after the space is the pattern.
							if (sFormats[col - 1].indexOf(" ") == -1)
								sWord = DateUtil.getDateString(sWord, sFormats[col - 1].startsWith("datetime") ? "YY年MM月DD日HH24点MI分SS秒" : "YY年MM月DD日");
							else
								sWord = DateUtil.getDateString(sWord, sFormats[col - 1].substring(sFormats[col - 1].indexOf(" ") + 1));
						}
						// An entry starting with com.lemon. names a class that is created for each
						// value, and its encode(String) result replaces the value; if this fails,
						// the trace is printed and the value is kept.
						if (sFormats[col - 1].startsWith("com.lemon.")) {
							try {
								Object converter = Class.forName(sFormats[col - 1]).newInstance();
								sWord = (String) converter.getClass().getMethod("encode", new Class[] {
										String.class
								}).invoke(converter, new Object[] {
										sWord
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					boolean bChange = false;
					// Example with quote " and column delimiter ",": a"b becomes "a""b", a,b
					// becomes "a,b", and ab is unchanged. Quotes are doubled before wrapping.
					if (sQuota.length() > 0 && sWord.indexOf(sQuota) != -1) {
						bChange = true;
						sWord = StringUtil.replace(sWord, sQuota, sQuota + sQuota);
					}
					if (sRowDelimiter.length() > 0 && sWord.indexOf(sRowDelimiter) != -1)
						bChange = true;
					if (sColDelimiter.length() > 0 && sWord.indexOf(sColDelimiter) != -1)
						bChange = true;
					if (bChange)
						sWord = sQuota + sWord + sQuota;
					if (col > 1)
						sResult.append(sColDelimiter);
					sResult.append(sWord);
				}
			}
			rowset.close();
			return sResult.toString();
		} catch (SQLException e) {
			sError += e.toString() + "\n\n相关的SQL:" + SQL;
			if (bErrOutput) {
				e.printStackTrace();
				System.err.println(sError);
			}
			return "";
		}
	}

	/**
	 * 执行SQL查询，返回查询结果二维字符串数组。
	 * 注意：请确保查询语句的每条记录字段数相同，否则会有两维间乱跳的问题
	 * @param SQL String
	 * @return String[][]
	 */
	public String[][] queryArray(String SQL) {
		RowSet rowset = queryRowSet(SQL);
		if (rowset == null)
			return null;
		// Values are collected flat, row after row, because the row count is known only once the
		// row set is exhausted.
		Vector v = new Vector();
		int col = 1;
		ResultSetMetaData rsm;
		try {
			rsm = rowset.getMetaData();
			int row = 0;
			String sWord;
			for (row = 0; rowset.next();) {
				col = rsm.getColumnCount();
				for (int i = 1; i <= col; i++) {
					sWord = rowset.getString(i);
					if (sWord == null)
						sWord = "";
					v.add(sWord);
				}
				row++;
			}
			rowset.close();
		} catch (SQLException e) {
			sError += e.toString() + "\n\n相关的SQL:" + SQL;
			if (bErrOutput) {
				e.printStackTrace();
				System.err.println(sError);
			}
			return null;
		}
		// Value i goes to row i/col and column i%col. For example, 6 values with 2 columns give a
		// 3x2 array, and i=3 lands at [1][1]. An empty result leaves col at 1 and gives a 0x1
		// array.
		String sResult[][] = new String[v.size() / col][col];
		for (int i = 0; i < v.size(); i++)
			sResult[(i - (i % col)) / col][i % col] = (String) v.get(i);
		return sResult;
	}

	/**
	 * 获取最近的错误信息
	 * @return String
	 */
	public String getError() {
		return sError;
	}

	/**
	 * 获取最近的SQL语句
	 * @return String
	 */
	public String getLastSQL() {
		return sLastSQL;
	}

	/**
	 * 清除错误信息
	 */
	public void clear() {
		sError = "";
	}

	/**
	 * 获取连接配置
	 * @return ConnectionConfig
	 */
	public ConnectionConfig getConnectionConfig() {
		return connConfig;
	}

	public void Log(int iMode) {
		String logger = WebConfig.getInstance().getValue("webapp.database.sql.logger");
		// Logs only when a logger class is configured and login info is set; the class is loaded
		// and instantiated on every call.
		if (logger.length() > 0 && login != null)
			try {
				if (!((SQLEventHandler) Class.forName(logger).newInstance()).LogSQL(iMode, login.getUserId(), login
						.getIpAddr(), getLastSQL()))
					sError = "Log failed(" + logger + ")";
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private Connection getConnection() throws NamingException, SQLException, Exception {
		// In manual-commit mode, later calls reuse the pending transaction connection.
		if (bTransMode && !bTransCommitAuto && transConn != null)
			return transConn;
		Connection conn = null;
		// The mode defaults to "self", and "jndi" without a datasource name also falls back to
		// "self".
		String connMode = StringUtil.nullValue(WebConfig.getInstance().getValue("webapp.database.connection"), "self");
		String datasourceName = WebConfig.getInstance().getValue("webapp.database.jndi");
		if ("jndi".equals(connMode) && datasourceName.length() == 0)
			connMode = "self";
		if ("jndi".equals(connMode)) {
			conn = JndiDBUtil.getInstance(datasourceName).getConnection();
		} else if ("druid".equals(connMode)) {
			conn = DBUtil.openConnection();
		} else {
			conn = ConnectionFactory.getConnection(connConfig);
		}
		// The first connection opened in manual-commit mode is remembered so that later calls
		// share the same transaction.
		if (bTransMode && !bTransCommitAuto)
			transConn = conn;
		return conn;
	}

	/**
	 * Example: O'Brien becomes 'O''Brien'; null becomes the unquoted keyword NULL.
	 */
	private static String quoteLiteral(String value) {
		if (value == null)
			return "NULL";
		return "'" + StringUtil.replace(value, "'", "''") + "'";
	}
}
