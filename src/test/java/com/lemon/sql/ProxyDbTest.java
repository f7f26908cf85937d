/*
 * Runs one write-and-read cycle through the proxydb vendor config. SQLCommand creates a table,
 * Table inserts a row whose name holds a single quote, and SQLReader reads it back, checking that
 * the quote survived and that the record count is one.
 */
package com.lemon.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;

import javax.sql.RowSet;

import org.junit.Test;

/**
 * The proxydb vendor: the stand-in driver reaches MariaDB named in the host.
 */
public class ProxyDbTest {
	@Test
	public void commandReaderAndTableThroughProxyDriver() throws Exception {
		WebAppServer.start();
		ConnectionConfig proxy = new CustomConnectionConfig("proxydb", "mysql@127.0.0.1:3306", "root", "", "test", "UTF-8");
		SQLCommand cmd = new SQLCommand(proxy);
		// The result is not checked, so a table that is absent on the first run does not fail the
		// test.
		cmd.execute("drop table if exists t_proxy_item");
		assertTrue(cmd.getError(), cmd.execute("create table t_proxy_item(id int, name varchar(20))"));
		Table table = new Table("t_proxy_item", proxy);
		table.addField(new Field("id", Field.TYPE_INT, "1"));
		table.addField(new Field("name", Field.TYPE_STRING, "O'Neil"));
		assertTrue(table.getError(), table.insert());
		SQLReader reader = SQLReader.getInstance(proxy);
		reader.selectFrom("t_proxy_item", "id,name");
		RowSet rs = reader.read();
		assertTrue(reader.getError(), rs.next());
		assertEquals("O'Neil", rs.getString("name"));
		assertEquals(1, reader.getRecordCount());
		cmd.execute("drop table t_proxy_item");
	}
}
