/*
 * Static string helpers for the rest of the toolkit. They cover null-to-default conversion with
 * optional SQL quote doubling, literal splitting, joining and replacement, padding, width counting
 * where chars outside 1 to 127 count as two, width-limited wrapping and truncation for HTML,
 * random strings, MD5 hex digests, underscore-to-camel-case names, and a %xx encoder and decoder
 * for non-ASCII text. The width helpers build on getBitLength and getAsc, nullValue relies on
 * replace, and XMLParse uses split with a char 0 divider.
 */
package com.lemon.toolkit;

import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;

public final class StringUtil {
	/**
	 * Public and static, so every randomString call draws from this one generator, seeded once at
	 * class load from the current time.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	public static String nullValue(Object oValue) {
		return nullValue(oValue, "", false);
	}

	public static String nullValue(Object oValue, boolean isDB) {
		return nullValue(oValue, "", isDB);
	}

	public static String nullValue(Object oValue, String sDefaultValue) {
		return nullValue(oValue, sDefaultValue, false);
	}

	/**
	 * Null and the empty string both yield sDefaultValue, which is returned as given without quote
	 * doubling; with isDB each single quote in a real value is doubled, so O'Neil becomes O''Neil.
	 */
	public static String nullValue(Object oValue, String sDefaultValue, boolean isDB) {
		if (oValue == null) {
			return sDefaultValue;
		}
		String sValue = oValue.toString();
		if (sValue.length() == 0) {
			return sDefaultValue;
		} else {
			return isDB ? replace(sValue, "'", "''") : sValue;
		}
	}

	/**
	 * Splits on the literal divider, not a regex, and keeps empty pieces: split("a,,b,", ",")
	 * gives a, "", b, "". Null or empty input gives a one-element array holding "".
	 */
	public static String[] split(String sValue, String sDivider) {
		if (sValue == null)
			sValue = "";
		Vector vt = new Vector();
		int iPos = 0;
		int iStart = 0;
		while ((iPos = sValue.indexOf(sDivider, iStart)) >= 0) {
			vt.addElement(sValue.substring(iStart, iPos));
			iStart = iPos + sDivider.length();
		}
		// Whatever follows the last divider becomes the final element; when nothing follows, that
		// element is "".
		if (iStart != sValue.length()) {
			vt.addElement(sValue.substring(iStart, sValue.length()));
		} else if (iStart == 0) {
			vt.addElement("");
		} else {
			vt.addElement("");
		}
		int iCount = vt.size();
		String[] aValue = new String[iCount];
		for (int i = 0; i < iCount; i++) {
			aValue[i] = (String) vt.elementAt(i);
		}
		return aValue;
	}

	/**
	 * Replaces non-overlapping matches left to right, resuming just past each match, so
	 * replace("aaa", "aa", "b") gives "ba". A null source gives "".
	 */
	public static final String replace(String source, String oldString, String newString) {
		if (source == null) {
			return "";
		}
		int i = 0;
		int iPos;
		StringBuffer buf = new StringBuffer();
		while ((iPos = source.indexOf(oldString, i)) >= 0) {
			buf.append(source.substring(i, iPos));
			buf.append(newString);
			i = iPos + oldString.length();
		}
		buf.append(source.substring(i));
		return buf.toString();
	}

	/**
	 * Prepends ch until the length reaches figure, so lpad("7", '0', 3) gives "007"; a source
	 * already that long or longer comes back unchanged.
	 */
	public static final String lpad(String source, char ch, int figure) {
		String result = source;
		while (result.length() < figure) {
			result = ch + result;
		}
		return result;
	}

	/**
	 * Mirrors lpad but appends ch on the right.
	 */
	public static final String rpad(String source, char ch, int figure) {
		String result = source;
		while (result.length() < figure) {
			result += ch;
		}
		return result;
	}

	/**
	 * 取字符串的一个字节长度
	 * @param sValue
	 * @return
	 */
	public final static int getBitLength(String sValue) {
		int iLength = 0;
		for (int i = 0; i < sValue.length(); i++) {
			char ch = sValue.charAt(i);
			// Only chars 1 to 127 count as one; char 0 and every other char count as two, so "a中"
			// measures 3.
			if (ch > 0 && ch < 128)
				iLength += 1;
			else
				iLength += 2;
		}
		return iLength;
	}

	/**
	 * 取一字符串ASCII码序列
	 */
	public final static String getAscIIOfStr(String sKey) {
		int asc;
		String sAsc = "";
		for (int i = 0; i < sKey.length(); i++) {
			asc = getAsc(sKey.substring(i, i + 1));
			// Codes are concatenated with no separator, so "AB" gives "6566".
			sAsc += "" + asc;
		}
		return sAsc;
	}

	/**
	 * 取某个字符的ASCII码
	 */
	public final static int getAsc(String sKey) {
		// Only the first character is examined; an empty sKey makes substring throw.
		String s = new String(sKey.substring(0, 1));
		int k = 0;
		if (s.charAt(0) > 0 && s.charAt(0) < 128) {
			k = s.charAt(0);
		} else {
			// Outside 1 to 127 the char is encoded with the platform default charset, and the
			// first two signed bytes b0 and b1 give b0*256 + b1 + 256. With fewer than two bytes
			// the exception is swallowed and 0 is returned.
			try {
				byte[] s1 = s.getBytes();
				k = ((s1[0] + 256) * 256) + (s1[1] + 256);
				k = k - 65536;
			} catch (Exception e) {
			}

		}
		return k;
	}

	/**
	 * 生成指定长度的随机数
	 */
	public final static String randomString(int length) {
		return randomString(length, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	/**
	 * 生成指定长度的随机数（在已定义的范围内）
	 */
	public final static String randomString(int length, String strSource) {
		char[] str = strSource.toCharArray();
		// A length below 1 returns null rather than ""; with length 1 or more, an empty strSource
		// makes nextInt(0) throw IllegalArgumentException.
		if (length < 1) {
			return null;
		}

		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			// Each position picks uniformly from strSource, so a char repeated there is
			// proportionally more likely.
			randBuffer[i] = str[random.nextInt(str.length)];
		}
		return new String(randBuffer);
	}

	/**
	 *将字符数组按照指定连接符连接成字符串
	 *@param String[] 字符数组 strArr
	 *@param String 连接符 separator
	 */
	public final static String join(String[] strArr, String separator) {
		String s = "";
		if (strArr == null || strArr.length == 0) {
			return "";
		} else {
			for (int i = 0; i < strArr.length; i++) {
				// The separator is added only once s is non-empty, so leading empty elements
				// vanish: join({"", "a"}, ",") gives "a".
				s += (s.length() > 0 ? separator : "") + strArr[i];
			}
		}
		return s;
	}

	/**
	 * 网页定宽度取字符，每个汉字按两个字符计算
	 * @param tempstr
	 * @param width
	 * @return String
	 */
	public final static String getFixWidthWords(String tempstr, int width) {
		return getFixWidthWords(tempstr, width, "<br/>");
	}

	/**
	 * CR (13) emits nextline and resets the running width, LF (10) is dropped, and any other char
	 * is preceded by nextline when it would push the width past the limit. With width 4, "ab中c"
	 * becomes "ab中<br/>c".
	 */
	public final static String getFixWidthWords(String tempstr, int width, String nextline) {
		String temp = "";
		int tempwidth = 0;
		for (int i = 0; i < tempstr.length(); i++) {
			if (getAsc(tempstr.substring(i, i + 1)) == 13) {
				temp = temp + nextline;
				tempwidth = 0;
			} else if (getAsc(tempstr.substring(i, i + 1)) == 10) {
				// 跳过换行符
			} else {
				int k = getBitLength(tempstr.substring(i, i + 1));

				// The char is still appended after the break, so with width 0 every char, the
				// first included, gets a break before it.
				if (tempwidth + k > width) {
					temp = temp + nextline;
					tempwidth = 0;
				}
				tempwidth = tempwidth + k;
				temp = temp + tempstr.substring(i, i + 1);
			}
		}
		return temp;
	}

	/**
	 * 截取指定长度字符串，英文字母为1,汉字为2
	 * @param tempstr
	 * @param width
	 * @return String
	 */
	public static final String getStrByLen(String tempstr, int width) {
		return getStrByLen(tempstr, width, "...");
	}

	/**
	 * Copies chars while the running getBitLength width stays within width, tag characters
	 * included, then returns the copied prefix plus endStr, or tempstr itself when everything
	 * fits.
	 */
	public static final String getStrByLen(String tempstr, int width, String endStr) {
		String temp = "";
		int tempwidth = 0;
		int after = -1;// str是否处于html标签内
		int i = 0;
		for (; i < tempstr.length(); i++) {
			// Leading ASCII and ideographic spaces are skipped while nothing has been copied; they
			// disappear only from a truncated result, since a full fit returns tempstr as given.
			if (temp.length() == 0 && (tempstr.substring(i, i + 1).equals(" ") || tempstr.substring(i, i + 1)
					.equals("　")))
				continue;
			int k = getBitLength(tempstr.substring(i, i + 1));
			if (tempwidth + k > width)
				break;
			if (tempstr.substring(i, i + 1).equals("<")) {
				after = i;
			}
			if (tempstr.substring(i, i + 1).equals(">")) {
				after = -1;
			}
			tempwidth = tempwidth + k;
			temp = temp + tempstr.substring(i, i + 1);
		}
		if (i >= tempstr.length()) {
			return tempstr;
		}
		// A cut inside a tag drops the partial tag: width 9 on "<b>hello</b>" copies "<b>hello<",
		// which becomes "<b>hello...".
		if (after > -1) {
			temp = temp.substring(0, temp.lastIndexOf("<"));
		}
		return temp + endStr;
	}

	/**
	 * 计算字符串的MD5
	 * @param s
	 * @return
	 */
	public static final String getMD5(String s) {
		return getMD5(s, "utf-8");
	}

	/**
	 * An unsupported encoding prints the stack trace and yields ""; the byte[] overload yields
	 * null if MD5 is unavailable.
	 */
	public static final String getMD5(String s, String encoding) {
		String sResult = "";
		try {
			sResult = getMD5(s.getBytes(encoding));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}

	public static final String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source);

			byte tmp[] = md.digest();

			char str[] = new char[16 * 2];

			int k = 0;
			// An MD5 digest is 16 bytes, giving 32 lowercase hex chars.
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				// The byte sign-extends to int, so the mask after the shift keeps only the high
				// nibble: byte -1 gives 'f' and 'f'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}

			s = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 将用下划线分隔的文字转为一个Java标识符，可以指定一个前缀，
	 * @param str
	 * @param prefix
	 * @return
	 */
	public static final String toVariableName(String str, String prefix) {
		// Lowercases, splits on '_', and capitalises each non-empty part after the prefix, so
		// ("USER__NAME", "get") gives "getUserName"; empty parts from doubled underscores are
		// skipped.
		String result = prefix;
		String[] s = str.toLowerCase().split("_");
		for (int i = 0; i < s.length; i++) {
			if (s[i].length() == 0) {
				continue;
			}
			result += s[i].substring(0, 1).toUpperCase() + s[i].substring(1);
		}
		return result;
	}

	/**
	 * Unicode编码方案 将字符用指定的方式进行编码，兼容中英文
	 * @param str
	 * @return
	 */
	public static String encodeCHS(String str) {
		if (str == null)
			return "";
		char[] arr = str.toCharArray();
		String r = "";
		int k = 0;
		for (int i = 0; i < arr.length; i++) {
			// Space and chars 1 to 127, '%' included, pass through unchanged.
			if (arr[i] == ' ' || (arr[i] > 0 && arr[i] < 128)) {
				r += arr[i];
				continue;
			}
			// Chars below 2048 become two %xx bytes in the UTF-8 layout: 'é' (233) gives (233 &
			// 0xFC0)/64 + 192 = 195 and (233 & 0x3F) + 128 = 169, so "%c3%a9".
			if (arr[i] > 0 && arr[i] < 2048) {
				k = (arr[i] & 0x00FC0) / 64 + 192;
				r += "%" + Integer.toString(k, 16);
				k = (arr[i] & 0x003F) + 128;
				r += "%" + Integer.toString(k, 16);
			} else if (arr[i] > 0 && arr[i] < 65536) {
				// Remaining chars, surrogate halves one at a time, become three %xx bytes; char 0
				// fails both range tests and is appended as is.
				k = (arr[i] & 0x0F000) / 4096 + 224;
				r += "%" + Integer.toString(k, 16);
				k = (arr[i] & 0x00FC0) / 64 + 128;
				r += "%" + Integer.toString(k, 16);
				k = (arr[i] & 0x003F) + 128;
				r += "%" + Integer.toString(k, 16);
			} else {
				r += arr[i];
				continue;
			}
		}
		return r;
	}

	public static String decodeCHS(String str) {
		String strReturn = "";
		char[] arr = str.toCharArray();
		int m = 0, n = 0, k = 0;
		String gjz = "";
		int bb;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == '%') {
				// A '%' with fewer than two characters after it is kept as it is, with the rest.
				if (i + 3 > arr.length) {
					strReturn += str.substring(i);
					break;
				}
				if (i + 3 == arr.length) {
					gjz = str.substring(i + 1);
				} else {
					gjz = str.substring(i + 1, i + 3);
				}
				// A pair that is not two hex digits is copied through with its '%' and skipped.
				if (gjz.replaceAll("[0-9a-fA-F]", "").length() > 0) {
					strReturn += "%" + gjz;
					i++;
					i++;
					continue;
				}
				bb = Integer.parseInt(gjz, 16);
				// A pair below 80 hex stays as "%" plus the pair rather than becoming a char.
				if (bb < 0x80) {
					strReturn += "%" + gjz;
					i++;
					i++;
				} else if (bb < 0xE0) {
					// The continuation pair is read at i+4 to i+6, so it must follow directly as
					// %xx: "%c3%a9" gives (195-192)*64 + (169-128) = 233, 'é'. Five increments
					// plus the loop's own skip all six chars.
					m = Integer.parseInt(str.substring(i + 4, i + 6), 16) - 128;
					k = (bb - 192) * 64 + m;
					strReturn += (char) k;
					i++;
					i++;
					i++;
					i++;
					i++;
				} else if (bb < 0xF0) {
					// The three-byte form reads pairs at i+4 and i+7 and skips nine chars; a
					// shorter tail makes substring throw. A lead of f0 or above matches no branch,
					// so only the '%' is dropped.
					m = Integer.parseInt(str.substring(i + 4, i + 6), 16) - 128;
					n = Integer.parseInt(str.substring(i + 7, i + 9), 16) - 128;
					k = (bb - 224) * 4096 + m * 64 + n;
					strReturn += (char) k;
					i++;
					i++;
					i++;
					i++;
					i++;
					i++;
					i++;
					i++;
				}
			} else {
				strReturn += arr[i];
				continue;
			}
		}
		return strReturn;
	}
}
