/*
 * Tests DateUtil's format tokens and the date literals that SQLString.toDate writes. Each literal
 * is cast on the database server and the returned value is formatted back with readBack, for the
 * default connection and for a PostgreSQL config.
 */
package com.lemon.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.sql.CustomConnectionConfig;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The date rules that SQL literals and the form's date-time fields rest on.
 */
public class DateFormatRulesTest {
	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void mysqlDateLiteralKeepsTheAfternoonHour() {
		SQLString str = SQLString.getInstance();
		// WebForm writes date-times with YY-MM-DD HH:MI:SS; the handler turns them into literals.
		String sShown = DateUtil.getDateString("2024-01-05 13:45:10.0", "YY-MM-DD HH:MI:SS");
		assertEquals("2024-01-05 13:45:10", sShown);
		assertEquals("2024-01-05 13:45:10", readBack(new SQLCommand(), "datetime", str.toDate(sShown)));
		// Minutes without seconds, and unpadded parts, are still a date.
		assertEquals("2024-01-05 09:05:00", readBack(new SQLCommand(), "datetime", str.toDate("2024-1-5 9:05")));
		// An empty value becomes the SQL NULL keyword, not a quoted empty string.
		assertEquals("NULL", str.toDate(""));
	}

	@Test
	public void postgresqlDateLiteral() {
		CustomConnectionConfig pg = new CustomConnectionConfig("postgresql", "127.0.0.1:5432", "postgres", "", "test", "UTF-8");
		// The HH24 pattern also pads the unpadded "17:5:9" before toDate turns it into a
		// PostgreSQL literal.
		String sLiteral = SQLString.getInstance(pg).toDate(DateUtil.getDateString("2024-1-5 17:5:9", "YY-MM-DD HH24:MI:SS"));
		assertEquals("2024-01-05 17:05:09", readBack(new SQLCommand(pg), "timestamp", sLiteral));
	}

	private static String readBack(SQLCommand cmd, String sType, String sLiteral) {
		String sValue = cmd.queryScalar("select cast(" + sLiteral + " as " + sType + ")");
		// A leading 0 on a token pads it to two digits (9 becomes 09). This normalizes whatever
		// text form the server returns for the cast value.
		return DateUtil.getDateString(sValue, "YY-MM-DD 0HH24:0MI:0SS");
	}

	@Test
	public void formatTokensAndPadding() {
		// Without the 0 prefix, the time parts lose their padding (09 becomes 9, 05 becomes 5),
		// while MM and DD keep theirs.
		assertEquals("2024年01月05日9点5分3秒", DateUtil.getDateString("2024-01-05 09:05:03", "YY年MM月DD日HH24点MI分SS秒"));
		assertEquals("09:05:03", DateUtil.getDateString("2024-01-05 9:5:3", "0HH24:0MI:0SS"));
		assertEquals("", DateUtil.getDateString("", "YY-MM-DD"));
		// The third argument is what an empty input returns, instead of "".
		assertEquals("-", DateUtil.getDateString("", "YY-MM-DD", "-"));
		// isDate rejects 30 February and a time without seconds, even though toDate accepts one.
		// It accepts a fractional second.
		assertTrue(!DateUtil.isDate("2024-02-30") && !DateUtil.isDate("2024-01-05 13:00") && DateUtil.isDate("2024-01-05 13:00:00.5"));
	}
}
