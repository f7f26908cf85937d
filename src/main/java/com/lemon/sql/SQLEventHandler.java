/*
 * Contract for a handler that is given an executed SQL statement's style, user id, client IP
 * address and text.
 */
package com.lemon.sql;

import java.io.IOException;
import java.sql.SQLException;

public interface SQLEventHandler {

	public boolean LogSQL(int nSQLStyle, String userid, String ipAddr,
			String sql) throws IOException,
			SQLException;

}
