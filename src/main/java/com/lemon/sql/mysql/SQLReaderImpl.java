/*
 * Turns the reader's query into one page of rows with MySQL LIMIT offset,count.
 */
package com.lemon.sql.mysql;

import com.lemon.sql.SQLReader;

public class SQLReaderImpl extends SQLReader {
    public SQLReaderImpl() {
    }

    public String getPageSQL() {
        // Pages count from 1, so page 3 of size 20 gives offset 40.
        int nRowId1 = nPageSize * (nCurrentPage - 1);
        String sql = getSQL(false) + " limit " + nRowId1 + "," + nPageSize;
        return sql;
    }
}
