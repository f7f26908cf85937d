package com.lemon.toolkit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads dates written as "2024-01-05", "2024-1-5 9:05" or "2024-01-05 13:45:10.0" and writes
 * them with the format tokens YY, MM, DD, HH24, HH, MI, SS and the zero-padded 0HH24, 0MI, 0SS.
 */
public final class DateUtil {
	private static final Pattern DATE_PATTERN = Pattern
			.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(\\.\\d+)?)?)?");
	private static final Pattern STRICT_PATTERN = Pattern
			.compile("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}:\\d{1,2}(\\.\\d+)?)?");
	private static final String[] TOKENS = { "0HH24", "0MI", "0SS", "HH24", "YY", "MM", "DD", "HH", "MI", "SS" };

	private DateUtil() {
	}

	/**
	 * Parses a date into a calendar; null when the text is no valid date.
	 */
	private static Calendar parse(String sValue) {
		if (sValue == null)
			return null;
		Matcher m = DATE_PATTERN.matcher(sValue.trim());
		if (!m.matches())
			return null;
		Calendar c = new GregorianCalendar();
		c.setLenient(false);
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		try {
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		return c;
	}

	private static String pad(int nValue) {
		return nValue < 10 ? "0" + nValue : "" + nValue;
	}

	public static String getDateString(String sValue, String sFormat) {
		return getDateString(sValue, sFormat, null);
	}

	/**
	 * A value that is no date is returned as it is, or as sDefault when one is given; "" gives "".
	 */
	public static String getDateString(String sValue, String sFormat, String sDefault) {
		Calendar c = parse(sValue);
		if (c == null)
			return sDefault != null ? sDefault : StringUtil.nullValue(sValue);
		StringBuffer sResult = new StringBuffer();
		int i = 0;
		while (i < sFormat.length()) {
			String sToken = null;
			for (int t = 0; t < TOKENS.length && sToken == null; t++)
				if (sFormat.startsWith(TOKENS[t], i))
					sToken = TOKENS[t];
			if (sToken == null) {
				sResult.append(sFormat.charAt(i++));
				continue;
			}
			i += sToken.length();
			int nHour = c.get(Calendar.HOUR_OF_DAY);
			if (sToken.equals("YY"))
				sResult.append(c.get(Calendar.YEAR));
			else if (sToken.equals("MM"))
				sResult.append(pad(c.get(Calendar.MONTH) + 1));
			else if (sToken.equals("DD"))
				sResult.append(pad(c.get(Calendar.DATE)));
			else if (sToken.equals("HH24") || sToken.equals("HH"))
				sResult.append(nHour);
			else if (sToken.equals("0HH24"))
				sResult.append(pad(nHour));
			else if (sToken.equals("MI"))
				sResult.append(c.get(Calendar.MINUTE));
			else if (sToken.equals("0MI"))
				sResult.append(pad(c.get(Calendar.MINUTE)));
			else if (sToken.equals("SS"))
				sResult.append(c.get(Calendar.SECOND));
			else
				sResult.append(pad(c.get(Calendar.SECOND)));
		}
		return sResult.toString();
	}

	/**
	 * A date, or a date with hours, minutes and seconds and an optional fraction.
	 */
	public static boolean isDate(String sValue) {
		return sValue != null && STRICT_PATTERN.matcher(sValue).matches() && parse(sValue) != null;
	}

	/**
	 * Greater than 0 when sDate1 is later than sDate2, 0 when equal. Text that is no date counts
	 * as the earliest time.
	 */
	public static int compareDate(String sDate1, String sDate2) {
		Calendar c1 = parse(sDate1);
		Calendar c2 = parse(sDate2);
		long n1 = c1 == null ? Long.MIN_VALUE : c1.getTimeInMillis();
		long n2 = c2 == null ? Long.MIN_VALUE : c2.getTimeInMillis();
		return n1 > n2 ? 1 : (n1 == n2 ? 0 : -1);
	}

	public static String now() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-" + pad(c.get(Calendar.DATE)) + " "
				+ pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE)) + ":" + pad(c.get(Calendar.SECOND));
	}

	/**
	 * How long ago a time was: 刚刚, N分钟前, N小时前, N天前, or the date after 30 days.
	 */
	public static String getTimeRemark(String sValue) {
		Calendar c = parse(sValue);
		if (c == null)
			return StringUtil.nullValue(sValue);
		long nSeconds = (System.currentTimeMillis() - c.getTimeInMillis()) / 1000;
		if (nSeconds < 60)
			return "刚刚";
		if (nSeconds < 3600)
			return nSeconds / 60 + "分钟前";
		if (nSeconds < 86400)
			return nSeconds / 3600 + "小时前";
		if (nSeconds < 86400L * 30)
			return nSeconds / 86400 + "天前";
		return getDateString(sValue, "YY-MM-DD");
	}
}
