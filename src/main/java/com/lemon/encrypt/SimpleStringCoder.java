/*
 * Scrambles bytes by XOR-ing each one with a value from a native random source, and offers a
 * separate character mapping for text. The native library is found and loaded when the class is
 * first initialized, before initSeed or nextDouble can run. Strings are encoded from their
 * platform-default bytes into a hex string; decoding parses that hex and runs the same XOR again.
 */
package com.lemon.encrypt;

import com.lemon.toolkit.StringUtil;
import com.lemon.web.WebConfig;

import java.io.File;

public class SimpleStringCoder {
		
	public static void loadLibaray(String sLibaray)
	{
		System.load(sLibaray);
	}
	
	public static void loadLibaray()
	{
		String sFile = StringUtil.nullValue(WebConfig.getEnvString("webapp.config.encoding"));
		String sExt = "so";
		
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1){
			sExt = "dll";
		}
		
		if (!sFile.equals("")){
			if (!sFile.endsWith("." + sExt)){
				sFile += "." + sExt;
			}
		}else{
			return;
		}
				
		// Each directory on java.library.path is tried in order and the first one holding the file
		// is loaded; if none does, only a message is printed.
		String[] aPath = StringUtil.split(File.pathSeparator + System.getProperty("java.library.path"), File.pathSeparator);
		for (int i=0; i<aPath.length; i++){
			File file = new File(aPath[i] + "/" + sFile);
			if (file.exists()){
				System.load(aPath[i] + "/" + sFile);
				return;
			}
		}
		
		System.out.println(sFile + "." + sExt + " not found in java.library.path: " + System.getProperty("java.library.path"));
	}

	static {
		loadLibaray();
	}

	public native void initSeed();
	
	public native double nextDouble();

	public SimpleStringCoder()
	{
	}
	
	public byte[] encode(byte[] b)
	{
		initSeed();
		byte nRnd = 0;
		byte[] aRet = new byte[b.length];

		for (int i = 0; i < b.length; i++)
		{
			// decode reuses this method, so a round trip works only when each initSeed call
			// restarts the same nextDouble sequence.
			nRnd = (byte)(127 * nextDouble());
			aRet[i] = (byte) (b[i] ^ nRnd);
		}

		return aRet;
	}

	public String encode(String sText)
	{
		return byte2hex(encode(sText.getBytes()));
	}

	public String decode(String sHex)
	{
		return new String(encode(hex2byte(sHex)));
	}

	private String byte2hex(byte[] b)
	{
        String sRet = "0x";
		String sHex = "";
		
        for (int i = 0; i < b.length; i++)
		{
            // Adding 128 moves the signed byte into 0..255, and the 00 padding keeps two digits:
            // byte -1 gives 7f, byte 0 gives 80.
            sHex = "00" + Integer.toString(b[i] + 128, 16);
            sRet = sRet + sHex.substring(sHex.length() - 2);
        }
		
        return sRet;
    }

	private byte[] hex2byte(String sHex)
	{
        // The first two characters, the 0x prefix, are skipped: 0x7f80 has length 6 and gives 2
        // bytes, 7f back to -1 and 80 back to 0.
        byte[] aRet = new byte[sHex.length() / 2 - 1];
		int n = 0;
		
        for (int i = 1; i < sHex.length() / 2; i++)
		{
			n = Integer.parseInt(sHex.substring(i * 2, i * 2 + 2), 16) - 128;
            aRet[i - 1] = (byte)n;
        }
		
        return aRet;
    }	
	
	public static String jsEDFunc(String s)
	{
		int n;
		String sRet = "";
		
		s = StringUtil.replace(s, "\\\\", "\\");
		for(int i = 0; s != null && i < s.length(); i++)
		{
			n = s.charAt(i);
			if (n >= 32 && n <= 126)
			{
				// 0x9E is 158, so printable codes map onto each other in reverse, space 32
				// becoming ~ 126 and back, which makes the mapping its own inverse on that range.
				n = 0x9E - n;
			}
			sRet += (char)n;
		}
		
		return StringUtil.replace(sRet, "\\", "\\\\");
	}
}
