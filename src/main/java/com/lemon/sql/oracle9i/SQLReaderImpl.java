/*
 * Builds the Oracle paging query by numbering rows of getSQL(false) with rownum and keeping
 * positions nRowId1 to nRowId2; for example, page 3 of size 10 keeps 21 to 30.
 */
package com.lemon.sql.oracle9i;

import com.lemon.sql.SQLReader;
import com.lemon.sql.util.OrderParser;

public class SQLReaderImpl extends SQLReader {

	public String getPageSQL() {
		String sql = "";
		int nRowId1 = nPageSize * (nCurrentPage - 1) + 1;
		int nRowId2 = nPageSize * nCurrentPage;
		if (bOrderById && nCurrentPage > nPageCount / 2 && nRecordCount != 0) {
			int nLastPageSize = nRecordCount % nPageSize;
			if (nLastPageSize == 0)
				nLastPageSize = nPageSize;
			// For later pages, rows are counted from the reversed order. With 95 records, size 10
			// and page 9 of 10, positions 6 to 15 of the reversed order are original rows 90 down
			// to 81, and the desc sort restores ascending order.
			nRowId2 = nLastPageSize + (nPageCount - nCurrentPage) * nPageSize;
			nRowId1 = nRowId2 - nPageSize + 1;
			if (nRowId1 <= 0)
				nRowId1 = 1;
			String sOldOrder = aOrderBy[0];
			OrderParser order = new OrderParser(sOldOrder);
			setOrder(order.getOrder(false, true), bOrderById);
			sql = "select * from (select rownum as temp_row_id,t.* from ("
					+ getSQL(false) + ") t)  where temp_row_id<=" + (nRowId2)
					+ " and temp_row_id>=" + (nRowId1);
			sql += " order by temp_row_id desc";
			setOrder(sOldOrder, bOrderById);
		} else {
			sql = "select * from (select rownum as temp_row_id,t.* from ("
					+ getSQL(false) + ") t)  where temp_row_id<=" + (nRowId2)
					+ " and temp_row_id>=" + (nRowId1);
		}
		return sql;
	}

}
