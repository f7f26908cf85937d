/*
 * Tests how SQLCommand connects in its default, druid and jndi modes, how an SQLEventHandler and
 * an SQLDecoder named in settings are loaded and called, how AutoSQLBuilder joins demo tables, and
 * what SQL the SQLString, SQLReader, SQLBlock and DBClob classes produce for vendors reached only
 * through config objects. The static LOGGED list is shared between the Logger callback and
 * loggerAndDecoder. Any test that changes a webapp.database setting relies on restoreSettings
 * clearing it afterwards, so the next test starts on the default connection again.
 */
package com.lemon.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.encrypt.SQLDecoder;
import com.lemon.web.LoginInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connection modes, the SQL logger and decoder settings, auto-joins from db.properties, and the
 * SQL that the vendors without a server here produce.
 */
public class SqlModesTest {
	/**
	 * Logger.LogSQL fills this with one "style|user|ip|sql" entry per logged statement.
	 * loggerAndDecoder clears it before it runs its own statements.
	 */
	static final List LOGGED = new ArrayList();

	public static class Logger implements SQLEventHandler {
		public boolean LogSQL(int nSQLStyle, String userid, String ipAddr, String sql) {
			LOGGED.add(nSQLStyle + "|" + userid + "|" + ipAddr + "|" + sql);
			return true;
		}
	}

	public static class Decoder implements SQLDecoder {
		public String decode(String sEncoded) {
			// Turns "{one}" into "1". The server therefore runs "values(1)", while the logged text
			// still shows "{one}", as the assertion in loggerAndDecoder expects.
			return sEncoded.replace("{one}", "1");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The server starts once for the class; every test here needs the database behind it.
		WebAppServer.start();
	}

	@After
	public void restoreSettings() throws Exception {
		// Any test may change these four keys. Clearing them after each test keeps one test's
		// connection mode, logger or decoder from leaking into the next.
		WebAppServer.setting("webapp.database.connection", null);
		WebAppServer.setting("webapp.database.jndi", null);
		WebAppServer.setting("webapp.database.sql.logger", null);
		WebAppServer.setting("webapp.database.sql.decoder", null);
	}

	@Test
	public void connectionModes() throws Exception {
		// The default mode and the druid mode must reach the same MariaDB server. The jndi mode
		// with the name jdbc/lemon is expected to resolve to a PostgreSQL data source instead.
		assertTrue(new SQLCommand().queryScalar("select version()").contains("MariaDB"));
		WebAppServer.setting("webapp.database.connection", "druid");
		assertTrue(new SQLCommand().queryScalar("select version()").contains("MariaDB"));
		WebAppServer.setting("webapp.database.connection", "jndi");
		WebAppServer.setting("webapp.database.jndi", "jdbc/lemon");
		assertTrue(new SQLCommand().queryScalar("select version()").startsWith("PostgreSQL"));
		// Each vendor through the factory, with the version taken from the vendor name.
		assertTrue(!ConnectionFactory.getConnection("postgresql", "127.0.0.1:5432", "postgres", "", "test", "", "UTF-8").isClosed());
		// The vendor string "mysql(10.11)" carries the server version in parentheses after the
		// vendor name.
		assertTrue(!ConnectionFactory.getConnection("mysql(10.11)", "127.0.0.1:3306", "root", "", "test", "UTF-8").isClosed());
		// The six-argument constructor takes vendor, host, port, database, user and password
		// directly, so this connection does not depend on the connection-mode setting.
		assertEquals("1", new SQLCommand("mysql", "127.0.0.1", "3306", "test", "root", "").queryScalar("select 1"));
	}

	@Test
	public void loggerAndDecoder() throws Exception {
		WebAppServer.setting("webapp.database.sql.logger", Logger.class.getName());
		WebAppServer.setting("webapp.database.sql.decoder", Decoder.class.getName());
		// An anonymous LoginInfo that grants every permission and reports a fixed user id and IP.
		// These values become the second and third fields of each logged entry.
		LoginInfo login = new LoginInfo(null, null) {
			public boolean hasPerm(String sKey) {
				return true;
			}

			public String getUserId() {
				return "u1";
			}

			public String getIpAddr() {
				return "10.0.0.1";
			}
		};
		LOGGED.clear();
		SQLCommand cmd = new SQLCommand(login);
		// This runs through a SQLCommand with no login, so the drop does not count toward LOGGED.
		new SQLCommand().execute("drop table if exists t_log_x");
		assertTrue(cmd.getError(), cmd.execute("create table t_log_x(id int)"));
		assertTrue(cmd.getError(), cmd.execute("insert into t_log_x values({one})"));
		assertEquals("1", cmd.queryScalar("select id from t_log_x where id={one}"));
		// Only the create (style 5) and the insert (style 2) are logged; the select on the line
		// above adds nothing. The insert is logged with its undecoded "{one}" text.
		assertEquals(Arrays.asList("5|u1|10.0.0.1|create table t_log_x(id int)", "2|u1|10.0.0.1|insert into t_log_x values({one})"), LOGGED);
		// Without a login nothing is logged.
		new SQLCommand().execute("drop table t_log_x");
		// The count is still 2 after the login-less drop.
		assertEquals(2, LOGGED.size());
	}

	@Test
	public void autoSelectJoinsThreeTables() throws Exception {
		// Reloads the demo tables so the row counts below do not depend on edits made by other
		// tests.
		WebAppServer.loadDemo();
		AutoSQLBuilder builder = new AutoSQLBuilder();
		// demo_dept joins demo_staff, which is not the table just before it.
		assertTrue(builder.getError(), builder.autoSelect("demo_staff,demo_task,demo_dept", "*"));
		String sSQL = builder.getSQL();
		String[][] aRows = new SQLCommand().queryArray(sSQL + " order by 1");
		// The joined query over the demo data must give exactly three rows. The SQL is passed as
		// the message so that a failure shows it.
		assertEquals(sSQL, 3, aRows.length);
		// The demo record reader takes the columns that db.properties lists.
		com.lemon.demo.sql.object.DBObject staff = new com.lemon.demo.sql.object.DBObject("demo_staff").findById("103");
		assertEquals("wangwu", staff.get("login"));
		// A field outside the columns listed in db.properties reads as null instead of throwing.
		assertEquals(null, staff.get("no_such_field"));
		AutoSQLBuilder none = new AutoSQLBuilder();
		// t_unrelated has no join relation to demo_staff, so autoSelect fails and getSQL stays
		// empty.
		assertTrue(!none.autoSelect("demo_staff,t_unrelated", "*"));
		assertEquals("", none.getSQL());
	}

	@Test
	public void vendorsWithoutServerGiveTheirSQL() {
		// Each row holds the vendor name, its numeric vendor code, the package of its
		// implementation classes and the page condition expected from that vendor. Oracle's
		// classes live in package oracle9i.
		String[][] aVendors = { { "mssql", "1", "mssql", "between 11 and 20" }, { "oracle", "2", "oracle9i", "temp_row_id<=20 and temp_row_id>=11" },
				{ "db2", "5", "db2", "between 11 and 20" } };
		for (int i = 0; i < aVendors.length; i++) {
			ConnectionConfig config = new CustomConnectionConfig(aVendors[i][0], "db.example", "u", "p", "svc", "UTF-8");
			String sPackage = "com.lemon.sql." + aVendors[i][2] + ".";
			// The vendor's code picks the same classes as its name.
			ConnectionConfig[] aConfigs = { config, new CustomConnectionConfig(aVendors[i][1], "db.example", "u", "p", "svc", "UTF-8") };
			for (int j = 0; j < aConfigs.length; j++) {
				assertEquals(sPackage + "SQLStringImpl", SQLString.getInstance(aConfigs[j]).getClass().getName());
				assertEquals(sPackage + "SQLReaderImpl", SQLReader.getInstance(aConfigs[j]).getClass().getName());
				assertEquals(sPackage + "SQLBlockImpl", SQLBlock.getInstance(aConfigs[j]).getClass().getName());
				assertEquals(sPackage + "DBClobImpl", DBClob.getInstance(aConfigs[j]).getClass().getName());
			}

			SQLReader reader = SQLReader.getInstance(config);
			reader.selectFrom("t_item", "id,name");
			// An order that ends in a line break still orders the page.
			reader.setOrder("id\n");
			reader.setPageSize(10);
			reader.setRecordCount(35);
			reader.setCurrentPage(2);
			// Page 2 with a page size of 10 covers rows 11 to 20 of the 35. mssql and db2 write
			// this as "between 11 and 20"; oracle writes it as bounds on temp_row_id.
			String sPage = reader.getPageSQL();
			assertTrue(sPage, sPage.contains("t_item") && sPage.contains(aVendors[i][3]) && sPage.toLowerCase().contains("order by"));


			Table table = new Table("t_item", config);
			table.addField(new Field("id", Field.TYPE_INT, "7"));
			table.addField(new Field("name", Field.TYPE_STRING, "O'Neil"));
			table.addField(new Field("born", Field.TYPE_DATE, "2024-01-05"));
			String sInsert = SQLString.getInstance(config).getInsertSQL(table);
			// The single quote in O'Neil must be doubled inside the literal, and the date value
			// must appear in the statement.
			assertTrue(sInsert, sInsert.startsWith("insert into t_item(id,name,born)") && sInsert.contains("'O''Neil'") && sInsert.contains("2024-01-05"));
			// An alter list names whole fields, and a field it does not name adds no statement.
			table.addField(new Field("nickname", Field.TYPE_STRING, 20));
			// The check removes NICKNAME and then looks for NAME. It therefore fails if the
			// untouched "name" field shows up just because it is a substring of "nickname". A
			// leading ";" or an empty ";\n;" statement also fails it.
			String sAlter = SQLString.getInstance(config).getAlterSQL(table, "", "nickname", "nickname");
			assertTrue(sAlter, !sAlter.toUpperCase().replace("NICKNAME", "").contains("NAME") && !sAlter.startsWith(";") && !sAlter.contains(";\n;"));

			SQLBlock block = SQLBlock.getInstance(config);
			block.append("delete from t_item");
			assertTrue(block.getOutput(), block.getOutput().contains("delete from t_item"));
		}
		String[] aServed = { "mysql", "postgresql" };
		for (int i = 0; i < aServed.length; i++) {
			ConnectionConfig config = new CustomConnectionConfig(aServed[i], "db.example", "u", "p", "svc", "UTF-8");
			Table table = new Table("t_item", config);
			table.addField(new Field("name", Field.TYPE_STRING, 10));
			table.addField(new Field("nickname", Field.TYPE_STRING, 20));
			// The same substring check for the two served vendors, with "nickname" also given as
			// the first list argument.
			String sAlter = SQLString.getInstance(config).getAlterSQL(table, "nickname", "nickname", "nickname");
			assertTrue(sAlter, !sAlter.toUpperCase().replace("NICKNAME", "").contains("NAME"));
		}
		SQLString mssql = SQLString.getInstance(new CustomConnectionConfig("mssql", "db.example", "u", "p", "svc", "UTF-8"));
		// The random top-N wrapper must keep the whole distinct query intact.
		assertTrue(mssql.selectTopNRandom("select distinct a from t", 2).contains("select distinct a from t"));
		SQLString oracle = SQLString.getInstance(new CustomConnectionConfig("oracle", "db.example", "u", "p", "svc", "UTF-8"));
		// With 3 as the last argument, Oracle's dateAdd divides the amount by 24, giving d+(2/24),
		// and dateDiff multiplies the day difference by 24, giving (b-a)*24.
		assertEquals("d+(2/24)|(b-a)*24", oracle.dateAdd("d", "2", 3) + "|" + oracle.dateDiff("a", "b", 3));
	}
}
