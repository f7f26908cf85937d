package com.lemon.toolkit;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL coding and file name parts. Both slash and backslash count as folder separators.
 */
public final class PathUtil {
	private PathUtil() {
	}

	/**
	 * UTF-8 percent coding; null gives "".
	 */
	public static String encodeURL(String sValue) {
		if (sValue == null)
			return "";
		try {
			return URLEncoder.encode(sValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return sValue;
		}
	}

	public static String decodeURL(String sValue) {
		if (sValue == null)
			return "";
		try {
			return URLDecoder.decode(sValue, "UTF-8");
		} catch (Exception e) {
			return sValue;
		}
	}

	/**
	 * Codes spaces and non-ASCII characters in the charset and keeps the scheme, host, separators
	 * and query characters, so "http://host/文件 1.csv" stays a usable URL.
	 */
	public static String encodeURLPath(String sUrl, String sCharset) {
		if (sUrl == null)
			return "";
		StringBuffer sResult = new StringBuffer();
		for (int i = 0; i < sUrl.length(); i++) {
			char ch = sUrl.charAt(i);
			if (ch > ' ' && ch < 127) {
				sResult.append(ch);
				continue;
			}
			try {
				byte[] aBytes = String.valueOf(ch).getBytes(StringUtil.nullValue(sCharset, "UTF-8"));
				for (int j = 0; j < aBytes.length; j++)
					sResult.append('%').append(Integer.toHexString((aBytes[j] & 0xFF) | 0x100).substring(1).toUpperCase());
			} catch (UnsupportedEncodingException e) {
				sResult.append(ch);
			}
		}
		return sResult.toString();
	}

	private static String getFileName(String sFile) {
		sFile = StringUtil.nullValue(sFile);
		return sFile.substring(Math.max(sFile.lastIndexOf('/'), sFile.lastIndexOf('\\')) + 1);
	}

	/**
	 * The extension without its dot: "a/b.tar.xml" gives "xml"; no extension gives "".
	 */
	public static String getFileExtName(String sFile) {
		String sName = getFileName(sFile);
		int nPos = sName.lastIndexOf('.');
		return nPos == -1 ? "" : sName.substring(nPos + 1);
	}

	/**
	 * The name without folder and extension: "/conf/webapp.xml" gives "webapp".
	 */
	public static String getFileBaseName(String sFile) {
		String sName = getFileName(sFile);
		int nPos = sName.lastIndexOf('.');
		return nPos == -1 ? sName : sName.substring(0, nPos);
	}

	/**
	 * The parent folder without a trailing separator: "/tmp/a/b.txt" gives "/tmp/a".
	 */
	public static String getFilePath(String sFile) {
		sFile = StringUtil.nullValue(sFile);
		int nPos = Math.max(sFile.lastIndexOf('/'), sFile.lastIndexOf('\\'));
		return nPos == -1 ? "" : sFile.substring(0, nPos);
	}
}
