/*
 * Runs every test once per vendor against a fresh t_sql_item table, which is built through Table
 * before each test and dropped after it. The tests cover Table inserts and updates, SQLCommand
 * statements, transactions and CSV output, SQLReader paging, SQLBuilder sub-queries, SQLString
 * vendor functions, SQLBlock flushing and DBClob text. They check both what is stored and the SQL
 * that is generated. Counts are read through a new SQLCommand so that they show committed rows
 * only.
 */
package com.lemon.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.toolkit.DateUtil;
import com.lemon.web.WebConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.RowSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The data layer on MariaDB (the web application's pooled settings) and on PostgreSQL.
 */
@RunWith(Parameterized.class)
public class SqlLayerTest {
	/**
	 * The name pattern puts the vendor into each test's name, so a failure shows which database it
	 * came from.
	 */
	@Parameters(name = "{0}")
	public static Collection vendors() {
		return Arrays.asList(new Object[][] { { "mysql" }, { "postgresql" } });
	}

	private final String sVendor;
	private ConnectionConfig config;

	public SqlLayerTest(String sVendor) {
		this.sVendor = sVendor;
	}

	@Before
	public void createTable() throws Exception {
		WebAppServer.start();
		// For mysql the web application's WebConfig itself serves as the ConnectionConfig, so
		// those runs go through the configured settings; postgresql gets a config built here.
		config = sVendor.equals("mysql") ? (ConnectionConfig) WebConfig.getInstance()
				: new CustomConnectionConfig("postgresql", "127.0.0.1:5432", "postgres", "", "test", "UTF-8");
		// The drop's result is ignored, so a table that is already absent does not stop the setup.
		new SQLCommand(config).execute("drop table t_sql_item");
		Table table = new Table("t_sql_item", config);
		table.addField(new Field("id", Field.TYPE_INT), true);
		table.addField(new Field("name", Field.TYPE_STRING, 40));
		table.addField(new Field("born", Field.TYPE_DATE));
		table.addField(new Field("seen", Field.TYPE_DATETIME));
		table.addField(new Field("price", Field.TYPE_DOUBLE, 10, 2, true, null, false));
		table.addField(new Field("remark", Field.TYPE_TEXT));
		table.addField(new Field("qty", Field.TYPE_LONG));
		Index index = new Index("ix_sql_item_name");
		index.addField("name");
		table.addIndex(index);
		assertTrue(table.getError(), table.create());
	}

	@After
	public void dropTable() {
		new SQLCommand(config).execute("drop table t_sql_item");
	}

	/**
	 * The row helper always stores qty 9000000000, which is above the int maximum of 2147483647,
	 * so the qty column must hold long values. It asserts an empty error before returning, so a
	 * failing insert fails the test at once.
	 */
	private boolean insert(String sId, String sName, String sDate, String sPrice, String sRemark) throws Exception {
		Table table = new Table("t_sql_item", config);
		table.addField(new Field("id", Field.TYPE_INT, sId));
		table.addField(new Field("name", Field.TYPE_STRING, sName));
		table.addField(new Field("born", Field.TYPE_DATE, sDate));
		table.addField(new Field("seen", Field.TYPE_DATETIME, sDate == null ? null : sDate + " 15:30:00"));
		table.addField(new Field("price", Field.TYPE_DOUBLE, sPrice));
		table.addField(new Field("remark", Field.TYPE_TEXT, sRemark));
		table.addField(new Field("qty", Field.TYPE_LONG, "9000000000"));
		boolean bOk = table.insert();
		assertEquals("", table.getError());
		return bOk;
	}

	@Test
	public void tableInsertUpdateDelete() throws Exception {
		assertTrue(insert("1", "O'Neil; \"x\"", "2024-02-29", "12.5", "long; text"));
		// A price that is not a number and null texts are expected back as empty cells, as the
		// check on the second row shows.
		assertTrue(insert("2", null, null, "not a number", null));
		SQLCommand cmd = new SQLCommand(config);
		String[][] aRows = cmd.queryArray("select id, name, born, price, remark from t_sql_item order by id");
		assertEquals(cmd.getError(), 2, aRows.length);
		assertEquals("O'Neil; \"x\"", aRows[0][1]);
		assertEquals("2024-02-29", DateUtil.getDateString(aRows[0][2], "YY-MM-DD"));
		assertEquals(12.5, Double.parseDouble(aRows[0][3]), 0.001);
		assertEquals("long; text", aRows[0][4]);
		assertEquals(Arrays.asList("2", "", "", "", ""), Arrays.asList(aRows[1]));

		Table table = new Table("t_sql_item", config);
		// The name of "NULL" is not written by the update below, which lists only remark and qty,
		// so the name stays as inserted. It only shows up in the SQL-only run, as a bare NULL.
		table.addField(new Field("name", Field.TYPE_STRING, "NULL"));
		table.addField(new Field("remark", Field.TYPE_TEXT, "new 'text'"));
		// The expected result 9000000005 shows this qty field adds 5 to the stored 9000000000
		// rather than replacing it.
		table.addField(new Field("qty", "5", true));
		table.setFilters("id=1");
		assertTrue(table.update("remark,qty"));
		assertEquals(Arrays.asList("new 'text'", "9000000005", "O'Neil; \"x\""), Arrays.asList(cmd.queryArray("select remark, qty, name from t_sql_item where id=1")[0]));

		// With SQL-only mode, update builds its statement without running it, and getExecuteSQL
		// returns that statement for comparison.
		table.setGetSQLOnly(true);
		table.update("name");
		assertEquals("update t_sql_item set name=NULL where id=1", table.getExecuteSQL().trim());
		assertEquals("delete from t_sql_item where id=1", SQLString.getInstance(config).getDeleteSQL(table));
		// A table with no filters yields an empty delete statement, not an unfiltered one.
		assertEquals("", SQLString.getInstance(config).getDeleteSQL(new Table("t_sql_item", config)));
	}

	@Test
	public void commandsAndTransactions() throws Exception {
		SQLCommand cmd = new SQLCommand(config);
		String sDelimiter = SQLString.getInstance(config).delimiter();
		// A vendor given by its code ("3" for mysql) runs several statements too.
		SQLCommand byCode = new SQLCommand(sVendor.equals("mysql") ? new CustomConnectionConfig("3", "127.0.0.1:3306", "root", "", "test", "UTF-8") : config);
		// The values are joined with the vendor's delimiter, and the semicolon inside 'a;b' must
		// not split the statement, so two rows result.
		assertTrue(byCode.getError(), byCode.execute("insert into t_sql_item(id,name) values(1,'a;b')" + sDelimiter
				+ "insert into t_sql_item(id,name) values(2,'varchar charge')"));
		assertEquals("2", cmd.queryScalar("select count(1) from t_sql_item"));

		// A failed statement returns false and leaves an error naming the table; clear empties it
		// before the transaction steps.
		assertFalse(cmd.execute("insert into no_such_table values(1)"));
		assertTrue(cmd.getError(), cmd.getError().contains("no_such_table"));
		cmd.clear();

		// Both statements run in one transaction, and the rollback undoes them, so a fresh command
		// still counts 2.
		cmd.setTransMode(true, false);
		assertTrue(cmd.execute("insert into t_sql_item(id,name) values(3,'c')"));
		assertTrue(cmd.execute("update t_sql_item set name='d' where id=3"));
		cmd.rollback();
		assertEquals("2", new SQLCommand(config).queryScalar("select count(1) from t_sql_item"));
		cmd.setTransMode(true, false);
		assertTrue(cmd.execute("insert into t_sql_item(id,name) values(3,'c')"));
		cmd.commit();
		assertEquals("3", new SQLCommand(config).queryScalar("select count(1) from t_sql_item"));

		// An auto-committed transaction is rolled back when its statement fails.
		cmd.setTransMode(true);
		// The first statement inserts id 4 and the second repeats id 1. The count stays at 3, so
		// the id 4 row is undone along with the failure.
		assertFalse(cmd.execute("insert into t_sql_item(id,name) values(4,'e')" + sDelimiter + "insert into t_sql_item(id,name) values(1,'dup')"));
		assertEquals("3", new SQLCommand(config).queryScalar("select count(1) from t_sql_item"));
	}

	@Test
	public void queries() throws Exception {
		insert("1", "a,b \"q\"", "2024-01-05", "1.5", "x");
		insert("2", "plain", "2024-12-31", "2", null);
		SQLCommand cmd = new SQLCommand(config);
		RowSet rs = cmd.queryRowSet("select id, name from t_sql_item order by id");
		assertTrue(rs.next());
		assertEquals("a,b \"q\"", rs.getString("name"));
		rs.close();

		// With a cache map, the second query returns the stored "2" even after the delete; the
		// uncached query sees the real count of 1.
		Map cache = new HashMap();
		assertEquals("2", cmd.queryScalar("select count(1) from t_sql_item", cache));
		cmd.execute("delete from t_sql_item where id=2");
		assertEquals("2", cmd.queryScalar("select count(1) from t_sql_item", cache));
		assertEquals("1", cmd.queryScalar("select count(1) from t_sql_item"));
		insert("2", "plain", "2024-12-31", "2", null);

		// Arguments are quote, separator, line end, per-column formats and a header flag. The name
		// a,b "q" holds the separator, so it is quoted and its quotes doubled: "a,b ""q""". The
		// date and datetime formats apply to the third and fourth columns only.
		assertEquals("id,name,born,seen\n1,\"a,b \"\"q\"\"\",2024年01月05日,2024年01月05日15点30分0秒\n2,plain,2024年12月31日,2024年12月31日15点30分0秒",
				cmd.queryCSV("select id, name, born, seen from t_sql_item order by id", "\"", ",", "\n", ",,date,datetime", true));
		// Here the quote is "'", and the name holds no "|", so it is written unquoted. The class
		// named in the second format slot upper-cases it, and "date DD/MM/YY" writes 2024-01-05 as
		// 05/01/2024.
		assertEquals("1|A,B \"Q\"|05/01/2024", cmd.queryCSV("select id, name, born from t_sql_item where id=1", "'", "|", "\n",
				",com.lemon.sql.SqlLayerTest$Upper,date DD/MM/YY"));
		assertEquals("id;name\n2;plain", cmd.queryCSV("select id, name from t_sql_item where id=2", "\"", ";", "\n", "", true));
		// A bad column makes queryArray return null and leaves a non-empty error.
		assertNull(cmd.queryArray("select nothing from t_sql_item"));
		assertTrue(cmd.getError().length() > 0);
	}

	/**
	 * queryCSV loads this class by the name given in its format list and passes each value of that
	 * column through encode.
	 */
	public static class Upper {
		public String encode(String s) {
			return s.toUpperCase();
		}
	}

	@Test
	public void readerPages() throws Exception {
		// Seven rows, with prices i % 3 giving 1,2,0,1,2,0,1, so three distinct prices.
		for (int i = 1; i <= 7; i++)
			insert("" + i, "n" + i, "2024-01-0" + i, "" + (i % 3), null);
		SQLReader reader = SQLReader.getInstance(config);
		reader.selectFrom("t_sql_item", "id,name");
		reader.setOrder("id desc");
		reader.setPageSize(3);
		// Seven rows at three a page make ceil(7/3) = 3 pages. Asking for page 9 lands on page 3,
		// which under id desc holds only id 1.
		reader.setCurrentPage(9);
		RowSet rs = reader.read();
		assertEquals(reader.getError(), 7, reader.getRecordCount());
		assertEquals(3, reader.getPageCount());
		assertEquals(3, reader.getCurrentPage());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("id"));
		assertFalse(rs.next());

		reader = SQLReader.getInstance(config);
		// The true flag gives a distinct read, so the count is the 3 distinct prices, as the
		// group-by read that follows also gives.
		reader.selectFrom("t_sql_item", "price", true);
		assertEquals(3, reader.getRecordCount());
		reader = SQLReader.getInstance(config);
		reader.selectFrom("t_sql_item", "price,count(1) as n");
		reader.setGroupBy("price");
		assertEquals(3, reader.getRecordCount());
		reader = SQLReader.getInstance(config);
		reader.selectFrom("t_sql_item", "id");
		// maxRow caps the count at 5 of the 7 rows, and pages are ceil(5/2) = 3.
		reader.setMaxRow(5);
		reader.setPageSize(2);
		assertEquals(5, reader.getRecordCount());
		assertEquals(3, reader.getPageCount());
	}

	@Test
	public void builderJoinsAndSubQueries() throws Exception {
		insert("1", "a", null, "1", null);
		insert("2", "b", null, "2", null);
		SQLBuilder builder = new SQLBuilder(config);
		builder.selectFrom("t_sql_item a", "id, name");
		builder.beginSubQuery();
		builder.selectFrom("t_sql_item", "id,price");
		builder.addFilter("price>1");
		// The sub-query keeps only id 2, whose price 2 is above 1. The inner join on a.id=b.id
		// therefore leaves one row, named "b".
		builder.endSubQuery("b", "price", "a.id=b.id", SQLString.INNER_JOIN);
		builder.setOrder("a.id");
		// Every plain field gets the alias, also after a comma and a space.
		assertTrue(builder.getSQL(), builder.getSQL().contains("a.name"));
		String[][] aRows = new SQLCommand(config).queryArray(builder.getSQL());
		assertEquals(1, aRows.length);
		assertEquals("b", aRows[0][1]);
	}

	@Test
	public void vendorFunctions() throws Exception {
		SQLString str = SQLString.getInstance(config);
		String[] aExpr = { str.isNull("NULL", "'x'"), str.length("'abc'"), str.upperCase("'a'"), str.lowerCase("'A'"),
				str.trim("' b '"), str.lpad("'7'", '0', 3), str.rpad("'7'", '0', 3), str.concat("'a'", "'b'"),
				str.substring("'abcdef'", "2", "3"), str.replace("'abc'", "'b'", "'x'"), str.charIndex("'abc'", "'c'"),
				str.round("2.345", "2"), str.mod("7", "3"), str.abs("-2") };
		// Expected values assume 1-based positions: substring from 2 for 3 gives "bcd", and "c" is
		// found at 3. round(2.345, 2) gives 2.35, and padding "7" to 3 with "0" gives "007" or
		// "700".
		String[] aExpected = { "x", "3", "A", "a", "b", "007", "700", "ab", "bcd", "axc", "3", "2.35", "1", "2" };
		SQLCommand cmd = new SQLCommand(config);
		for (int i = 0; i < aExpr.length; i++)
			assertEquals(aExpr[i] + " " + cmd.getError(), aExpected[i], cmd.queryScalar(str.selectConst("select " + aExpr[i])));
		// Only the leading "20" of the year is checked, as the rest of the current time varies.
		assertTrue(cmd.queryScalar(str.selectConst("select " + str.sysdate())).startsWith("20"));
		if (sVendor.equals("mysql")) {
			// A fraction stays a fraction, and an expression becomes a date.
			assertEquals("2.5", cmd.queryScalar(str.selectConst("select " + str.toDouble("'2.5'"))));
			String sDate = cmd.queryScalar(str.selectConst("select " + str.toDate("concat('2024-01-05', ' 10:00:00')")));
			// The T is replaced because the date may come back in ISO form with a T between date
			// and time.
			assertTrue(sDate + cmd.getError(), sDate.replace('T', ' ').startsWith("2024-01-05 10:00"));
		} else
			// The table that exists is the one looked for.
			assertEquals("", str.getCreateSQL(new Table("t_sql_item", config), false));
	}

	@Test
	public void blocksFlush() throws Exception {
		SQLBlock block = SQLBlock.getInstance(config);
		// With a limit of 2, the first two appends run at once and the third waits in the block,
		// so the table holds 2 rows and the output still shows the third statement.
		block.setAutoFlush(true, 2);
		block.append("insert into t_sql_item(id,name) values(1,'a')");
		block.append("insert into t_sql_item(id,name) values(2,'b')");
		block.append("insert into t_sql_item(id,name) values(3,'c')");
		assertEquals("2", new SQLCommand(config).queryScalar("select count(1) from t_sql_item"));
		assertTrue(block.getOutput().contains("values(3,'c')"));
		assertTrue(block.flush());
		assertEquals("3", new SQLCommand(config).queryScalar("select count(1) from t_sql_item"));
		// After flush, the pending statement has run and the output is empty.
		assertEquals("", block.getOutput().trim());
		if (sVendor.equals("mysql")) {
			// The statements of a block share its variables.
			block.setAutoFlush(false);
			block.setVariableValue("n", "10");
			block.append("insert into t_sql_item(id,name) values(@n,'e')");
			// After @n puts id 10 in, the rows are 1, 2, 3 and 10, so max(id) + 1 sets @m to 11.
			block.selectIntoVariable("m", "select max(id) + 1 from t_sql_item");
			block.append("insert into t_sql_item(id,name) values(@m,'f')");
			assertTrue(block.getError(), block.flush());
			// With no quote and "," as both separator and line end, the two rows come out as
			// "10,11".
			assertEquals("10,11", new SQLCommand(config).queryCSV("select id from t_sql_item where id>3 order by id", "", ",", ","));
		}
	}

	@Test
	public void largeTextReadAndWrite() throws Exception {
		insert("1", "a", null, "1", "short");
		StringBuffer sText = new StringBuffer();
		// Five thousand lines mixing non-ASCII text and single quotes make a value far longer than
		// a short text. It must come back through DBClob unchanged.
		for (int i = 0; i < 5000; i++)
			sText.append("行 ").append(i).append(" 'quoted'\n");
		DBClob clob = DBClob.getInstance(config);
		assertTrue(clob.getError(), clob.write("t_sql_item", "id=1", "remark", sText.toString()));
		assertEquals(sText.toString(), DBClob.getInstance(config).read("select remark from t_sql_item where id=1"));
	}
}
