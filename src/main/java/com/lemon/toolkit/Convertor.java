package com.lemon.toolkit;

import java.math.BigDecimal;

/**
 * Converts request and database strings to numbers and flags. A value that does not convert gives
 * the default, so callers never see an exception.
 */
public final class Convertor {
	private static final String NUMBER_PATTERN = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?";

	private Convertor() {
	}

	/**
	 * "1" and "true" in any case give true; null, "" and anything else give false.
	 */
	public static boolean toBool(String sValue) {
		if (sValue == null)
			return false;
		sValue = sValue.trim();
		return sValue.equals("1") || sValue.equalsIgnoreCase("true");
	}

	public static int toInt(String sValue) {
		return toInt(sValue, 0);
	}

	/**
	 * A decimal value is cut to its whole part: "3.7" gives 3.
	 */
	public static int toInt(String sValue, int nDefault) {
		if (sValue == null)
			return nDefault;
		sValue = sValue.trim();
		if (isInt(sValue))
			return Integer.parseInt(sValue);
		if (isNumeric(sValue)) {
			double dValue = Double.parseDouble(sValue);
			if (dValue >= Integer.MIN_VALUE && dValue <= Integer.MAX_VALUE)
				return (int) dValue;
		}
		return nDefault;
	}

	public static long toLong(String sValue, long nDefault) {
		if (sValue == null)
			return nDefault;
		sValue = sValue.trim();
		if (isLong(sValue))
			return Long.parseLong(sValue);
		if (isNumeric(sValue))
			return (long) Double.parseDouble(sValue);
		return nDefault;
	}

	public static double toDouble(String sValue) {
		return toDouble(sValue, 0.0);
	}

	public static double toDouble(String sValue, double dDefault) {
		if (sValue == null)
			return dDefault;
		sValue = sValue.trim();
		return isNumeric(sValue) ? Double.parseDouble(sValue) : dDefault;
	}

	/**
	 * Rounds half up to nPrecision decimals: ("2.345", 0, 2) gives 2.35.
	 */
	public static double toDouble(String sValue, double dDefault, int nPrecision) {
		if (sValue == null || !isNumeric(sValue.trim()))
			return dDefault;
		return new BigDecimal(sValue.trim()).setScale(nPrecision, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static double toDouble(double dValue, int nPrecision) {
		return toDouble(Double.toString(dValue), dValue, nPrecision);
	}

	public static boolean isInt(String sValue) {
		return isLong(sValue) && Long.parseLong(sValue) == (int) Long.parseLong(sValue);
	}

	public static boolean isLong(String sValue) {
		if (sValue == null || !sValue.matches("[-+]?\\d+"))
			return false;
		try {
			Long.parseLong(sValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Plain decimal numbers with an optional sign and exponent; "", "NaN" and "Infinity" are not
	 * numeric.
	 */
	public static boolean isNumeric(String sValue) {
		return sValue != null && sValue.matches(NUMBER_PATTERN);
	}
}
