package com.lemon.toolkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CommandUtil {
	// 执行命令
	public static boolean execCmd(String sCmd) {
		return execCmd(sCmd, "");
	}
	
	// 执行命令，若指定了 sCallBack，则在输出中找到该字符串时返回 true
	public static boolean execCmd(String sCmd, String sCallBack) {
		// With a text to watch for, a command that cannot start has not shown it.
		boolean bOK = sCallBack.length() == 0;
		String s;
		try {
			Process p = Runtime.getRuntime().exec(sCmd);
			
			// Output is read only when sCallBack is non-empty; otherwise the method returns
			// without reading output or waiting for the process.
			if (sCallBack.length() > 0) {
				// Stays false unless some stdout line contains sCallBack.
				bOK = false;
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((s = in.readLine()) != null) {
					if (s.indexOf(sCallBack) != -1) {
						bOK = true;
						break;
					}
				}
				System.out.println(sCmd + (bOK? " OK ":" ERROR ") );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bOK;
	}
}
