/*
 * Builds SELECT statements from the per-nesting-level table, field, join, filter, group and order
 * pieces held in SQLBuilder, runs them through SQLCommand and returns a RowSet. read() picks the
 * path: with paging off it runs the full ordered query; with paging on, beforeRead() first runs a
 * count query, derives the page count and clamps the current page, and then the vendor subclass
 * builds the page query in getPageSQL(). The record count is cached in nRecordCount, so reset() is
 * needed before reusing a reader for a different query. getInstance() picks the subclass from the
 * connection's database vendor.
 */
package com.lemon.sql;

import com.lemon.sql.mssql.SQLReaderImpl;
import com.lemon.web.WebConfig;

import javax.sql.RowSet;

public abstract class SQLReader extends SQLBuilder {

	protected boolean bOrderById = false;

	protected int nPageSize = 15;

	/**
	 * A value of -1 means the count has not been queried yet; setRecordCount can preset it so that
	 * beforeRead skips the count query.
	 */
	protected int nRecordCount = -1;

	protected int nPageCount = 0;

	protected int nCurrentPage = 1;

	/**
	 * Values of 0 or below mean no row limit; reset() leaves this field unchanged.
	 */
	private int nMaxRow = -1;

	public SQLReader() {
		super();
		reset();
	}

	public void reset() {
		super.reset();
		bOrderById = false;
		nPageSize = 15;
		nRecordCount = -1;
		nPageCount = 0;
		nCurrentPage = 1;
	}

	/**
	 * Moves to the next nesting level and blanks all of its pieces; read() refuses to run until
	 * the nesting level is back to 0.
	 */
	public void beginSubQuery() {
		nCurrentNesting++;
		aTable[nCurrentNesting] = "";
		aFields[nCurrentNesting] = "";
		aJoin[nCurrentNesting] = "";
		aFilters[nCurrentNesting] = "";
		aGroupBy[nCurrentNesting] = "";
		aOrderBy[nCurrentNesting] = "";
		aDistinct[nCurrentNesting] = false;
	}

	public void setOrder(String sOrderBy) {
		setOrder(sOrderBy, false);
	}

	public void setOrder(String sOrderBy, boolean bOrderById) {
		super.setOrder(sOrderBy);
		this.bOrderById = bOrderById;
	}

	public boolean isOrderById() {
		return bOrderById;
	}

	public void setPageSize(int nPageSize) {
		// Zero becomes -1 so that read() takes the unpaged branch instead of beforeRead dividing
		// by zero; any negative size also turns paging off.
		if (nPageSize == 0) {
			nPageSize = -1;
		}
		this.nPageSize = nPageSize;
	}

	public void setCurrentPage(int nCurrentPage) {
		this.nCurrentPage = nCurrentPage;
	}

	/**
	 * 设定最大记录数限制
	 * 
	 * @param nMaxRow
	 *            最大记录数限制
	 */
	public void setMaxRow(int nMaxRow) {
		this.nMaxRow = nMaxRow;
	}

	public void setRecordCount(int nRecordCount) {
		this.nRecordCount = nRecordCount;
	}

	public int getMaxRow() {
		return nMaxRow;
	}

	public int getPageSize() {
		return nPageSize;
	}

	public int getPageCount() {
		return nPageCount;
	}

	public int getRecordCount() {
		if (nRecordCount == -1) {
			beforeRead();
		}
		return nRecordCount;
	}

	public int getCurrentPage() {
		return nCurrentPage;
	}

	abstract public String getPageSQL();

	public String getSQL(boolean bGetCount) {
		return getSQL(bGetCount, true);
	}

	/**
	 * For a count the order-by clause is useless, so bListAll is forced to false.
	 */
	public String getSQL(boolean bGetCount, boolean bListAll) {
		String fields = "";
		if (bGetCount) {
			if (aDistinct[nCurrentNesting]) {
				fields = "count(distinct " + aFields[nCurrentNesting]
						+ ")";
			} else {
				fields = "count(1) s_record_count";
			}
			bListAll = false;
		} else {
			fields = (aDistinct[nCurrentNesting] ? " distinct " : "")
					+ aFields[nCurrentNesting];
		}

		String sSQL = getSQL(fields, bListAll);

		return sSQL;
	}

	/**
	 * With subquery support, a distinct count is rewritten as a count over a distinct subquery.
	 * For example, fields a,b on table t become "select count(1) from (select distinct a,b from t
	 * ...) count_table_tmp".
	 */
	public String getSQL(String fields, boolean bListAll) {
		// 支持子查询的数据库，count(distinct ...)改为对子查询计数
		String countNumber = fields;
		if (DBProperty.hasSubQuery(connConfig)) {
			if (fields.equals("count(distinct " + aFields[nCurrentNesting]
					+ ")")) {
				countNumber = " distinct " + aFields[nCurrentNesting];
			}
		}
		String sSQL = "select " + countNumber;
		sSQL += "\nfrom " + aTable[nCurrentNesting] + " \n"
				+ aJoin[nCurrentNesting];

		if (aFilters[nCurrentNesting].length() > 0) {
			sSQL += " where (" + aFilters[nCurrentNesting] + ") \n";
		}
		if (aGroupBy[nCurrentNesting].length() > 0) {
			sSQL += " group by " + aGroupBy[nCurrentNesting] + " \n";
			// 分组时对分组结果计数
			if (fields.equalsIgnoreCase("count(1) s_record_count")) {
				String tmp = "select count(1) from (";
				tmp += sSQL + ") group_table_tmp ";

				sSQL = tmp;
			}
		}
		if (bListAll && aOrderBy[nCurrentNesting].length() > 0) {
			sSQL += " order by " + aOrderBy[nCurrentNesting] + " \n";
		}

		if (DBProperty.hasSubQuery(connConfig)) {
			if (fields.equals("count(distinct " + aFields[nCurrentNesting]
					+ ")")) {
				String tmp = "select count(1) from (";
				tmp += sSQL + ") count_table_tmp";

				sSQL = tmp;
			}
		}

		// The vendor-specific top-N wrapper is also applied to count queries, so counts never
		// exceed the limit.
		if (nMaxRow > 0) {
			sSQL = SQLString.getInstance(connConfig).selectTopNFrom(sSQL,
					nMaxRow + "");
		}

		return sSQL;
	}

	public RowSet read() {
		// A subquery that was begun but never ended would produce broken SQL, so the error is
		// recorded and null is returned.
		if (getCurrentNesting() != 0) {
			sError += "\n子查询嵌套错误：没有结束子查询：" + getCurrentNesting() + "\n";
			return null;
		}

		String sSQL = "";

		if (nPageSize <= 0) {
			sSQL = getSQL(false);
		} else {
			beforeRead();
			sSQL = getPageSQL();
		}

		// A null statement from a subclass's getPageSQL is passed on as a null result without
		// querying.
		if (sSQL != null) {
			SQLCommand sqlcmd = new SQLCommand(connConfig);
			RowSet rs = sqlcmd.queryRowSet(sSQL);
			if (rs == null) {
				sError += sqlcmd.getError();
			}
			return rs;
		} else {
			return null;
		}
	}

	public String getError() {
		return sError;
	}

	public String getFields() {
		return aFields[0];
	}

	/**
	 * 在调用getPageSQL或getSQL之前要被执行 用于取得nRecordCount nPageCount nCurrentPage
	 * 如果发生错误，nRecordCount会被设成0
	 * 
	 * @return true则执行正常
	 */
	private boolean beforeRead() {
		SQLCommand sqlcmd;
		RowSet rs;
		String sSQL = "";

		try {
			if ((null == aTable[nCurrentNesting])
					|| (aTable[nCurrentNesting].length() == 0)) {
				throw new Exception("错误：请设定表名");
			}
			if (nRecordCount == -1) {
				sSQL = getSQL(true);
				sqlcmd = new SQLCommand(connConfig);
				rs = sqlcmd.queryRowSet(sSQL);
				if (rs == null) {
					sError += sqlcmd.getError();
					return false;
				}
				rs.next();
				nRecordCount = rs.getInt(1);
				rs.close();
			}

			// 记录数不超过最大记录数限制
			if (0 < nMaxRow && nMaxRow < nRecordCount) {
				nRecordCount = nMaxRow;
			}

			// With 31 records and a page size of 15: 31/15+1 = 3, and 31%15 is not 0, so there are
			// 3 pages. With 30 records the result is 3, minus 1 = 2. With 0 records the result is
			// 0, and the current page is then clamped up to 1.
			nPageCount = nRecordCount / nPageSize + 1;
			if (nRecordCount % nPageSize == 0) {
				nPageCount--;
			}
			if (nCurrentPage > nPageCount) {
				nCurrentPage = nPageCount;
			}
			if (nCurrentPage < 1) {
				nCurrentPage = 1;
			}

		} catch (Exception e) {
			// Setting the count to 0 rather than -1 stops getRecordCount from retrying the failing
			// count query.
			nRecordCount = 0;
			sError += e.toString();
			return false;
		}
		return true;
	}

	public static SQLReader getInstance() {
		return getInstance(WebConfig.getInstance());
	}

	public static SQLReader getInstance(ConnectionConfig oConfig) {
		int nVendor = 0;
		SQLReader oObject = null;

		// A proxy connection is resolved to the vendor behind it; an unknown vendor leaves the
		// result null.
		nVendor = DBProperty.getVendor(oConfig);
		if (nVendor == DBProperty.PROXYDB) {
			nVendor = DBProperty.getVendorProxyDB(oConfig);
		}

		switch (nVendor) {
		case DBProperty.MSSQL:
			oObject = new SQLReaderImpl();
			break;
		case DBProperty.ORACLE:
			oObject = new com.lemon.sql.oracle9i.SQLReaderImpl();
			break;
		case DBProperty.MYSQL:
			oObject = new com.lemon.sql.mysql.SQLReaderImpl();
			break;
		case DBProperty.DB2:
			oObject = new com.lemon.sql.db2.SQLReaderImpl();
			break;
		case DBProperty.POSTGRESQL:
			oObject = new com.lemon.sql.postgresql.SQLReaderImpl();
			break;
		default:
			break;
		}

		if (oObject != null) {
			oObject.setConnectionConfig(oConfig);
		}
		return oObject;
	}
}
