/*
 * Tests id generation from a sequence service on a server socket opened for this class. Ids are
 * read through DBSequences, through Table.insert for auto-increment fields, and through SeqClient
 * calling the SeqProxyAction servlet over HTTP. The service keeps one counter per sequence name,
 * so instances and routes that ask for the same name continue one series. stopService closes the
 * socket and clears the port setting so that later classes do not try to use it.
 */
package com.lemon.sql.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.sql.CustomConnectionConfig;
import com.lemon.sql.DBSequences;
import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.Table;
import com.lemon.web.WebConfig;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ids from the stand-in sequence service, through DBSequences, Table.insert and SeqProxy.
 */
public class SequencesTest {
	private static ServerSocket service;

	@BeforeClass
	public static void startService() throws Exception {
		service = WebAppServer.startSeqService();
	}

	@AfterClass
	public static void stopService() throws Exception {
		service.close();
		WebAppServer.setting("database.sequences.service_port", null);
	}

	@Test
	public void blocksAreRefilledAfterPoolSize() throws Exception {
		// The web application's pool size is 20; a second instance shares the service's counter.
		DBSequences seq = DBSequences.getInstance(WebConfig.getInstance());
		CustomConnectionConfig other = new CustomConnectionConfig("mysql", "127.0.0.1:3306", "root", "", "test", "UTF-8");
		// The first 20 ids come from the first block fetched by the web application's instance.
		for (int i = 1; i <= 20; i++)
			assertEquals(i, seq.nextValue("t_seq_a", "id"));
		// A second instance, built on another config, gets 21. This shows that the counter lives
		// in the service and not in each instance.
		assertEquals(21, DBSequences.getInstance(other).nextValue("t_seq_a", "id"));
		// 31 = 20 + 10 + 1: the other instance has reserved 21 to 30 as a block of 10, so the
		// first instance's refill after its 20 ids starts at 31. currentValue then reports that
		// last id.
		assertEquals(20 + 10 + 1, seq.nextValue("t_seq_a", "id"));
		assertEquals(31, seq.currentValue("t_seq_a", "id"));
	}

	@Test
	public void tableInsertTakesAutoIncrementIds() throws Exception {
		SQLCommand cmd = new SQLCommand();
		cmd.execute("drop table if exists t_seq_item");
		assertTrue(cmd.execute("create table t_seq_item(id int, code varchar(20), name varchar(20))"));
		for (int i = 0; i < 2; i++) {
			Table table = new Table("t_seq_item");
			// Field(name, true) marks an auto-increment field. With the prefix "A-", code receives
			// A-1 and A-2 while id receives 1 and 2.
			table.addField(new Field("id", true));
			table.addField(new Field("code", true, "A-"));
			table.addField(new Field("name", Field.TYPE_STRING, "n" + i));
			assertTrue(table.getError(), table.insert());
		}
		// Both inserts take consecutive numbers in insert order, and the prefix is joined to the
		// code value.
		assertEquals("1,A-1,n0\n2,A-2,n1", cmd.queryCSV("select id, code, name from t_seq_item order by id"));
		cmd.execute("drop table t_seq_item");
	}

	@Test
	public void proxyVendorAsksSeqProxyOverHttp() throws Exception {
		String sHost = WebAppServer.base().substring("http://".length());
		CustomConnectionConfig proxy = new CustomConnectionConfig("proxydb", "mysql@" + sHost, "root", "", "", "UTF-8");
		SeqClient client = new SeqClient();
		// The last argument sets the first value returned, 500. Each later call moves on by the
		// pool size, 10.
		int nFirst = client.getNext(proxy, "t_seq_http", 10, 500);
		assertEquals(500, nFirst);
		assertEquals(510, client.getNext(proxy, "t_seq_http", 10));
		proxy.setServletSupported("0");
		// After setServletSupported("0"), the series still continues at 520.
		assertEquals(520, client.getNext(proxy, "t_seq_http", 10));
		// A direct request to the servlet with pool size 10 answers the next start, 530, so all
		// these routes share one counter.
		assertEquals("530", WebAppServer.fetch("/SeqProxyAction?seq_name=t_seq_http&pool_size=10", null).trim());
	}
}
