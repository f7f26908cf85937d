package com.lemon.web;

import com.lemon.toolkit.StringUtil;

/**
 * use to encode the String to some more secure format
 */
public class HTMLCoder {

	/**
	 * convert the html tag for the output html page
	 * @param sText depict the input string object
	 * @return String convert the input string object
	 */
	public static String htmlEncode(String sText) {
		if (sText == null) {
			return "";
		} else {
			sText = StringUtil.replace(sText, "&", "&amp;");
			sText = StringUtil.replace(sText, "<", "&lt;");
			sText = StringUtil.replace(sText, ">", "&gt;");
			return sText;
		}
	}

	/**
	 * retrieve the normal html string
	 * @param sText depict the input string object
	 * @return String convert the input string
	 */
	public static String htmlDecode(String sText) {
		if (sText == null) {
			return "";
		} else {
			sText = StringUtil.replace(sText, "&lt;", "<");
			sText = StringUtil.replace(sText, "&gt;", ">");
			sText = StringUtil.replace(sText, "&nbsp;", " ");
			sText = StringUtil.replace(sText, "&quot;", "\"");
			sText = StringUtil.replace(sText, "&amp;", "&");
			return sText;
		}
	}

	/**
	 * convert double/single quot for js code
	 * @param sText depict the input string object
	 * @return String convert the input string object
	 */
	public static String jsStringEncode(String sText) {
		return jsStringEncode(sText, "\"");
	}

	/**
	 * this method will convert the quot/double/single with the backslash,
	 * i.e. convert the quot ---> \", double quot ---> \" and the single quot ---> \'
	 * @param sText depict the input string object
	 * @param sSpecialCode depict special code
	 * @return String convert the input string object
	 */
	public static String jsStringEncode(String sText, String sSpecialCode) {
		return jsStringEncode(sText, sSpecialCode, false);
	}

	/**
	 * convert some special characters(i.e. double quot,backslash,
	 * single quot,enter/newline character) in the input string object
	 * @param sText depict the input string object
	 * @param sSpecialCode depict the special code
	 * @param bHtmlEncode depict whether the double quots are converted to the html entity first
	 * @return String convert the input string object
	 */
	public static String jsStringEncode(String sText, String sSpecialCode, boolean bHtmlEncode) {
		if (sText == null) {
			return "";
		} else {
			if (bHtmlEncode) {
				sText = StringUtil.replace(sText, "\"", "&quot;");
			}
			sText = StringUtil.replace(sText, "\\", "\\\\");
			sText = StringUtil.replace(sText, "/", "\\/");
			sText = StringUtil.replace(sText, "\n", "\\n");
			sText = StringUtil.replace(sText, "\r", "\\r");
			sText = StringUtil.replace(sText, sSpecialCode, "\\" + sSpecialCode);
			return sText;
		}
	}

	/**
	 * convert some plain text string to html code,
	 * it will auto wrap with the specifical characters number in the input string
	 * @param sPlainText depict the input plain text
	 * @return String deport the convert html code
	 */
	public static String textToHtml(String sPlainText) {
		return textToHtml(sPlainText, -1);
	}

	/**
	 * convert plain text to html string expression
	 * @param sPlainText depict the plain text object
	 * @param nLineLength depict the line string number each line
	 * @return String convert html string
	 */
	public static String textToHtml(String sPlainText, int nLineLength) {
		if (sPlainText == null || sPlainText.length() == 0) {
			return "";
		}
		char cCh[] = sPlainText.toCharArray();
		StringBuffer sbHtml = new StringBuffer();
		boolean bWordBoundary = false;

		int nLineLen = 0;

		String sWord = "";
		for (int i = 0; i < cCh.length; i++) {
			bWordBoundary = (!((cCh[i] >= '0' && cCh[i] <= '9') || 
						(cCh[i] >= 'A' && cCh[i] <= 'Z') || 
						(cCh[i] >= 'a' && cCh[i] <= 'z')));
			if (cCh[i] == '<') {
				sWord += "&lt;";
			}
			else
			if (cCh[i] == '>') {
				sWord += "&gt;";
			}
			else if (cCh[i] == '&') {
				sWord += "&amp;";
			}
			else if (cCh[i] == '\"') {
				sWord += "&quot;";
			}
			else if (cCh[i] == '\n') {
				sWord += "<br>";
			} else if (cCh[i] == '\r') {
				continue;
			} else if (cCh[i] == ' ' && i > 0 && cCh[i - 1] == ' ') {
				sWord += "&nbsp;";
			}
			else {
				sWord += "" + cCh[i];
			}

			boolean bFlush = bWordBoundary || (i == sPlainText.length() - 1);
			// a word also ends before a following non-alphanumeric character
			if (i < sPlainText.length() - 1 && (cCh[i + 1] < '0' ||
					(cCh[i + 1] > '9' && cCh[i + 1] < 'A') ||
					(cCh[i + 1] > 'Z' && cCh[i + 1] < 'a') ||
					cCh[i + 1] > 'z')) {
				bFlush = true;
			}

			if (bFlush) {
				if (cCh[i] == '\n') {
					sbHtml.append(sWord);
					nLineLen = 0;
					sWord = "";
					continue;
				}

				if (nLineLength > 0 && nLineLen + sWord.length() > nLineLength) {
					if (sbHtml.length() > 0) {
						sbHtml.append("<br>");
					}
					nLineLen = 0;
					for (int j = 0; j < sWord.length(); j += nLineLength) {
						sbHtml.append(sWord.substring(j, ((j + nLineLength) < sWord.length() ? (j + nLineLength) : sWord.length())));
						if (j + nLineLength < sWord.length()) {
							sbHtml.append("<br>");
						}
						nLineLen = j + nLineLength < sWord.length() ? nLineLength : sWord.length() - j;
					}
				} else {
					sbHtml.append(sWord);
					nLineLen += sWord.length();
					if (sWord.length() > 0 &&
							(sWord.charAt(0) > 128 || sWord.charAt(0) < 0)) {
						nLineLen++;
					}
				}

				sWord = "";
			}
		}
		return sbHtml.toString();
	}

	/**
	 * convert the database object name to the javascript object variable
	 * such as: convert the parameter expression(qq_email) to the value(QqEmail)
	 * @param sName depict the database object name
	 * @return String convert the object name
	 */
	public static String toHTMLObjName(String sName) {
		return toHTMLObjName(sName, "");
	}

	/**
	 *
	 * convert the database object name to the javascript object variable
	 * such as: convert the parameter expression(qq_email) to the value(QqEmail)
	 * @param sName String
	 * @param prefix String
	 * @return String
	 */
	public static String toHTMLObjName(String sName, String prefix) {
		String sReturn = prefix;
		String arrName[] = StringUtil.split(sName.toLowerCase(), "_");
		for (int i = 0; i < arrName.length; i++) {
			if (arrName[i].length() == 0) {
				continue;
			}
			sReturn += arrName[i].substring(0, 1).toUpperCase() + arrName[i].substring(1);
		}
		if (",Id,ClassName,Class,Style,Name,Width,Height,Text".toLowerCase().indexOf(sReturn.toLowerCase()) != -1) {
			sReturn = "_" + sReturn;
		}
		return sReturn;
	}

	/**
	 * to convert some javascript variable to the string format
	 * such as: (QqEmail) to the (qq_email)
	 * @param sName depict the input string object(the javascript variable name)
	 * @return String converted result
	 */
	public static String toDBObjName(String sName) {
		if (sName.length() > 0 && sName.substring(0, 1).equals("_")) {
			sName = sName.substring(1);
		}
		char[] chars = sName.toCharArray();
		boolean lower = true;
		String sReturn = "";
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 'A' && chars[i] <= 'Z') {
				if (!lower) {
					sReturn += "_";
				}
				lower = false;
			}
			if (!lower) {
				sReturn += chars[i];
			}
		}
		if (lower) {
			sReturn = sName;
		}
		return sReturn.toLowerCase();
	}

	/**
	 * remove the html tag, remain the plain text in html
	 * @param sHtml depict the input html object
	 * @return String return the plain text
	 */
	public static String getText(String sHtml) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int last = -1;
		int tmp;
		while (start != -1) {
			start = sHtml.indexOf("<", last + 1);
			if (start != -1) {
				sb.append(sHtml.substring(last + 1, start));
				last = start;
				tmp = start;
				boolean quot = false;
				// skip to the closing '>' that is not inside a quoted attribute value
				do {
					last = sHtml.indexOf(">", last + 1);
					if (last == -1) {
						last = sHtml.length() - 1;
						break;
					}
					tmp = sHtml.indexOf("\"", tmp + 1);
					quot = false;
					while (tmp < last && tmp != -1) {
						if (tmp != -1) {
							quot = !quot;
						}
						tmp = sHtml.indexOf("\"", tmp + 1);
					}
				}
				while (quot);
			}
			else if (last < sHtml.length() - 1) {
				sb.append(sHtml.substring(last + 1));
				break;
			}
		}
		return htmlDecode(sb.toString());
	}

	/**
	 * highlight one keyword in the text parts of the html object
	 * @param sHtml depict the html object
	 * @param sHighLight depict the highlight keyword
	 * @param asStyle depict the font colors and background colors, in pairs
	 * @return String the html with the highlighted keyword
	 */
	public static String highlightKeywords(String sHtml, String sHighLight, String[] asStyle) {
		String[] asHighLight = new String[1];
		asHighLight[0] = sHighLight;
		return highlightKeywords(sHtml, asHighLight, asStyle);
	}
	/**
	 * set the backcolor & fontcolor for highlight keywords
	 * @param sHtml String
	 * @param asHighLight String[]
	 * @param asStyle String[]
	 * @return String
	 */
	public static String highlightKeywords(String sHtml, String[] asHighLight, String[] asStyle) {
		StringBuffer sbRet = new StringBuffer();
		int start = 0;
		int last = -1;
		int tmp;
		int j;
		for (j = 0; j < asHighLight.length; j++) {
			asHighLight[j] = HTMLCoder.htmlEncode(asHighLight[j]);
		}
		while (start != -1) {
			start = sHtml.indexOf("<", last + 1);
			String sSub = sHtml.substring(last + 1, start == -1 ? sHtml.length() : start);
			for (j = 0; j < asHighLight.length; j++) {
				sSub = StringUtil.replace(sSub, asHighLight[j], "<font style=\"color:" + asStyle[(j * 2) % asStyle.length] + ";background:" + asStyle[(j * 2 + 1) % asStyle.length] + "\">" + asHighLight[j] + "</font>");
			}
			sbRet.append(sSub);
			if (start == -1) {
				break;
			}
			last = start;
			tmp = start;
			boolean quot;
			// skip to the closing '>' that is not inside a quoted attribute value
			do {
				last = sHtml.indexOf(">", last + 1);
				if (last == -1) {
					last = sHtml.length() - 1;
					break;
				}
				tmp = sHtml.indexOf("\"", tmp + 1);
				quot = false;
				while (tmp < last && tmp != -1) {
					if (tmp != -1) {
						quot = !quot;
					}
					tmp = sHtml.indexOf("\"", tmp + 1);
				}
			}
			while (quot);
			sbRet.append(sHtml.substring(start, last + 1));
		}
		return sbRet.toString();
	}
}
