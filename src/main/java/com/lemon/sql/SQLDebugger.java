/*
 * Prints timestamped SQL debug messages to standard output only while the static debug flag is
 * true.
 */
package com.lemon.sql;

import com.lemon.toolkit.DateUtil;

/**
 * 用于调试程序时输出SQL日志
 */
public class SQLDebugger {
	public static boolean debug = false;

	public static void print(String msg) {
		if (debug) {
			System.out.println("From SQLDebugger---" + DateUtil.now() + ">>>>>>" + msg);
		}
	}
}
