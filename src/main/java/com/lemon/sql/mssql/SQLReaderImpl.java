/*
 * Builds the SQL Server query for one page of results, and getPageSQL chooses among three
 * strategies. Nested top queries are used when ordering by id with an order set and no row limit,
 * and ROW_NUMBER over a derived table when an order exists and the configured database version is
 * at least 2008. Otherwise a temporary table is numbered with IDENTITY.
 */
package com.lemon.sql.mssql;

import com.lemon.sql.SQLReader;
import com.lemon.sql.util.OrderParser;
import com.lemon.toolkit.Convertor;
import com.lemon.web.WebConfig;

public class SQLReaderImpl extends SQLReader {
	private boolean bUseTempTable = false;

	public String getPageSQL() {
		if(bOrderById && aOrderBy[0].length() > 0 && super.getMaxRow() < 0) {
			return getSQLById();
		}
		String dbVersion = WebConfig.getInstance()
				.getDBVersion();
		if (!bUseTempTable && aOrderBy[0].length() != 0 && Convertor.toInt(dbVersion) >= 2008) {
			return getSQLByRowNumber();
		} else {
			return getSQLByTempTable();
		}
	}

	private String getSQLByRowNumber() {
		OrderParser op = new OrderParser(aOrderBy[0]);
		String sOrderBy = op.getOrder(true, false);
		// With no usable order, ROW_NUMBER has nothing to order by, so the temp-table path is used
		// instead.
		if(sOrderBy.length() == 0) {
			return getSQLByTempTable();
		}
		
		String sOrderBy2 = "";
		String sSQL;
		{
			aFields[0] = op.addOrderField(aFields[0]);
			sSQL = super.getSQL(false, false);
			boolean bDistinct = sSQL.substring(6).trim().toLowerCase().startsWith("distinct");
			sSQL = sSQL.substring((bDistinct ? sSQL.indexOf("distinct") + 8 : 6)).trim();
			// The inner top N is cut out here and applied to the outer page query instead.
			if(super.getMaxRow() > 0) {
				sSQL = sSQL.substring(sSQL.indexOf("top " + super.getMaxRow()) + ("top " + super.getMaxRow()).length());
			}
			sSQL = "select " + (bDistinct ? "distinct" : "") + " top 100 percent " + sSQL;
			sSQL = sOrderBy2 + "select temp_tbl.*,ROW_NUMBER() OVER(order by " + sOrderBy + ") as temp_ident_field \n"
					+ "From (\n" + sSQL + ") as temp_tbl \n"; 
		}
		
		String sMaxRow = super.getMaxRow() > 0 ? "top " + super.getMaxRow() + " " : "";
		// Page 3 with a page size of 20 selects temp_ident_field between 41 and 60.
		sSQL = "select " + sMaxRow + "* from (" + sSQL + ") as t"
				+ " where temp_ident_field between " + ((nCurrentPage - 1) * nPageSize + 1) + " and "
				+ nCurrentPage * nPageSize + "\n";
		return sSQL;
	}
	
	
	private String getSQLByTempTable() {
		OrderParser op = new OrderParser(aOrderBy[0]);
		// A # name makes a session-local temporary table; the suffix is a random number below
		// 655536.
		String sTempTable = "#temp_table_" + (int)(655536*Math.random());
		String sDistinctErrorSql = "";
		{
			aFields[0] = op.addOrderField(aFields[0]);
			String sSQL = super.getSQL(false, false);
			String sOrderBy = op.getOrder(true, false);
			boolean bDistinct = sSQL.substring(6).trim().toLowerCase().startsWith("distinct");
			sSQL = sSQL.substring((bDistinct ? sSQL.indexOf("distinct") + 8 : 6)).trim();
			if(super.getMaxRow() > 0) {
				sSQL = sSQL.substring(sSQL.indexOf("top " + super.getMaxRow()) + ("top " + super.getMaxRow()).length());
			}
			sSQL = "select " + (bDistinct ? "distinct" : "") + " top 100 percent " + sSQL;
			sSQL = "set nocount on\n"
					+ "select temp_tbl.*,IDENTITY(int,1,1) as temp_ident_field into " + sTempTable + " \n"
					+ "From (\n" + sSQL + ") as temp_tbl \n";
			if(sOrderBy.length() > 0) {
				sSQL += " order by " + sOrderBy + " \n";
			}
			String sMaxRow = super.getMaxRow() > 0 ? "top " + super.getMaxRow() + " " : "";
			sSQL += "select " + sMaxRow + "* from " + sTempTable
					+ " where temp_ident_field between " + ((nCurrentPage - 1) * nPageSize + 1) + " and "
					+ nCurrentPage * nPageSize + "\n";
			sSQL += "drop table " + sTempTable + "\n";
			sSQL += "set nocount off\n";
			sDistinctErrorSql = sSQL;
		};
		
		return sDistinctErrorSql;
	}
	
	private String getSQLById() {
		OrderParser op = new OrderParser(aOrderBy[0]);
		String sOrderBy1;
		String sOrderBy2;
		// With 95 records and 20 per page the last page holds 15; an exact multiple gives a full
		// last page.
		int nLastPageSize = nRecordCount % nPageSize;
		if ( nLastPageSize == 0)
			nLastPageSize = nPageSize;
		int nSelectTop1 = 0;
		int nSelectTop2 = 0;
		String sOrderName1 = "";
		String sOrderName2 = "";
		// Pages past the middle, when there are at least three, count from the end. With 95
		// records in 5 pages of 20, page 4 takes 15 + 1*20 = 35 rows first, while page 2 takes
		// 2*20 = 40; the second query then keeps 20, or 15 on the last page.
		if (nCurrentPage > nPageCount / 2 && nPageCount >= 3) {
			nSelectTop1 = nLastPageSize + (nPageCount - nCurrentPage) * nPageSize;
			nSelectTop2 = nCurrentPage < nPageCount ? nPageSize
					: nLastPageSize;
			sOrderBy1 = op.getOrder(false, true);
			sOrderBy2 = op.getOrder(true, false);
		} else {
			nSelectTop1 = nCurrentPage * nPageSize;
			nSelectTop2 = nCurrentPage < nPageCount ? nPageSize
					: nLastPageSize;
			sOrderBy1 = op.getOrder(false, false);
			sOrderBy2 = op.getOrder(true, true);
		}
		String sSQL1 = "select " + (this.aDistinct[0] ? "distinct" : "") + " top " + nSelectTop1
				+ " " + op.addOrderField( this.aFields[0] ) + " \nfrom "
				+ this.aTable[0] + "\n" + this.aJoin[0]
				+ (this.aFilters[0].length() == 0 ? "" : "where " + this.aFilters[0])
				+ " \norder by " + sOrderBy1 + " ";
		String sSQL2 = "select top " + nSelectTop2
				+ " * from (\n" + sSQL1
				+ "\n) order_tbl1 \norder by " + sOrderBy2
				+ " ";
		// The final sort uses the same order string as the row-number path, whatever order the two
		// inner queries used.
		String sSQL3 = "select * from (\n" + sSQL2
				+ "\n) order_tbl2 \norder by " + op.getOrder(true, false);
		return sSQL3;
	}
}
