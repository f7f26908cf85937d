/*
 * Loads XML configuration files into one static map from lowercased slash-separated element paths
 * to trimmed text, and answers lookups from it. read walks the file with a pull parser, tracking
 * the open element path and storing each non-root element's last text and its attributes as
 * path/@name. Keys start with the file's base name or the full path. Repeated keys keep all values
 * joined by char 0, which getValue and getValues split apart. All instances share the map and the
 * list of read files, so a file is parsed once unless a forced reload first clears its keys.
 */
package com.lemon.toolkit;

import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XMLParse {

	private static Map map; // 用来保存读入的值的内存map
	private static String sFiles = ""; // 用来保存读入的XML文件名
	private static XMLParse reader = null;

	/**
	 * 初始化共享的map
	 */
	private XMLParse() {
		if (map == null) {
			map = new HashMap();
		}
	}

	/**
	 * 获取读取XML的对象引用
	 * @return
	 */
	public static XMLParse getInstance() {
		// reader stays null here, so each call builds a new object; the static map gives them all
		// the same data.
		return (reader != null) ? reader : new XMLParse();
	}

	/**
	 * 读入XML，文件尽量不要重复读入
	 * @param sFileName
	 * @return
	 */
	public boolean read(String sFileName) {
		return read(sFileName, false);
	}

	/**
	 * 强制读取XML文件
	 * @param sFileName
	 * @param bForceReload
	 * @return
	 */
	public boolean read(String sFileName, boolean bForceReload) {
		return read(sFileName, bForceReload, true);
	}

	/**
	 * 读入配置信息XML文件
	 * @param sFileName 文件名，支持两种格式，路径（斜线或反斜线开头的）或者文件名，直接文件名默认从classpath中寻找
	 * @return
	 */
	public boolean read(String sFileName, boolean bForceReload, boolean bUseFileName) {
		// Files whose extension is not XML are skipped but still report success.
		if (!PathUtil.getFileExtName(sFileName).toUpperCase().equals("XML"))
			return true;
		// Wrapping both sides in ';' makes the match whole-name, so a.xml does not match ba.xml.
		if (bForceReload || (";" + sFiles.toLowerCase() + ";").indexOf(";" + sFileName.toLowerCase() + ";") == -1) { // 如果没有读入，或者强制读入
			// 记录已读入的文件名
			if (("" + ";" + sFiles.toLowerCase() + ";").indexOf(";" + sFileName.toLowerCase() + ";") == -1) {
				// The name is recorded before parsing, so a read that fails is still skipped by
				// later non-forced calls.
				sFiles += (sFiles.equals("") ? "" : ";") + sFileName;
			}
			String sFileBaseName = PathUtil.getFileBaseName(sFileName);
			if (bForceReload) {
				// Before re-reading, removes the keys of this file, those under its base name.
				removeFromMap(sFileBaseName);
			}
			try {
				// 准备XMLPullParser
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				// A leading slash or backslash, or any ':', marks a filesystem path; anything else
				// is a classpath resource, and a missing one returns false.
				if (sFileName.startsWith("/") || sFileName.startsWith("\\") || sFileName.indexOf(":") != -1) {
					xpp.setInput(new FileReader(sFileName));
				} else { // 如果文件放在classes目录下，用相对路径
					InputStream is = getClass().getClassLoader().getResourceAsStream(sFileName);
					if (is == null) {
						return false;
					}
					xpp.setInput(new InputStreamReader(is));
				}

				int nEventType = xpp.getEventType();
				String sXPath = "";
				String sValue = "";
				int nPosDot = 0; // "/"的位置
				while (nEventType != XmlPullParser.END_DOCUMENT) {
					if (nEventType == XmlPullParser.START_TAG) {
						// The root alone has no '/', so its own attributes and text are never
						// stored.
						sXPath += (sXPath.length() == 0 ? "" : "/") + xpp.getName();
						nPosDot = sXPath.indexOf("/");
						if (nPosDot != -1) {
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								// With bUseFileName the root name is replaced by the file base
								// name: <config><db host="x"> in a file with base name conf gives
								// conf/db/@host, otherwise config/db/@host.
								putIntoMap((bUseFileName ? sFileBaseName + "/" + sXPath.substring(nPosDot + 1) : sXPath)
										+ "/@" + xpp.getAttributeName(i), xpp.getAttributeValue(i));
							}
						}
					} else if (nEventType == XmlPullParser.END_TAG) {
						nPosDot = sXPath.indexOf("/");
						if (nPosDot != -1) {
							putIntoMap((bUseFileName ? sFileBaseName + "/" + sXPath.substring(nPosDot + 1) : sXPath),
									sValue);
						}
						// sValue is the last TEXT event and is cleared after each end tag, so an
						// element with children usually stores only the trailing whitespace,
						// trimmed to "".
						sValue = "";
						int iPos = sXPath.lastIndexOf("/");
						sXPath = iPos == -1 ? "" : sXPath.substring(0, iPos);
					} else if (nEventType == XmlPullParser.TEXT) {
						sValue = xpp.getText();
					}
					nEventType = xpp.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * 只能放字符串，并且支持重复
	 * @param sXPath
	 * @param sValue
	 */
	private void putIntoMap(String sXPath, String sValue) {
		if (sValue == null) {
			sValue = "";
		}
		sValue = sValue.trim();
		sXPath = sXPath.toLowerCase();
		// A repeated key keeps every value in order: two <item> elements holding a and b store a,
		// char 0, b.
		String old = (String) map.put(sXPath, sValue);
		if (old != null) {
			map.put(sXPath, old + String.valueOf((char) 0) + sValue);
		}
	}

	private void removeFromMap(String sXPath_Prefix) {
		if (map.isEmpty()) {
			return;
		}

		// Keys are copied to an array first so removals cannot disturb iteration over the key set.
		Object[] sKeys = map.keySet().toArray();
		String sTemp;
		for (int i = 0; i < sKeys.length; i++) {
			sTemp = (String) sKeys[i];
			sTemp = (sTemp == null) ? "" : sTemp;
			if (sTemp.startsWith(sXPath_Prefix.toLowerCase() + "/")) {
				map.remove(sKeys[i]);
			}
		}

	}

	public String getValue(String sXPath) {
		return getValue(sXPath, 0);
	}

	public String getValue(String sXPath, int nIndex) {
		if (sXPath == null) {
			return null;
		}
		// Dots and slashes are interchangeable and case is ignored, so db.user and DB/User find
		// the same key; a missing key gives "", only a null path gives null.
		sXPath = sXPath.replace('.', '/');
		String sValue = (String) map.get(sXPath.toLowerCase());
		if (sValue == null) {
			return "";
		}
		// nIndex -1 returns the raw joined string, an index past the last value gives "", and a
		// lone value is returned whatever nIndex is.
		if (sValue.indexOf(0) != -1 && nIndex != -1) { // 有重复的节点
			String[] sValues = StringUtil.split(sValue, String.valueOf((char) 0));
			if (nIndex >= sValues.length) {
				return "";
			} else {
				return sValues[nIndex];
			}
		} else {
			return sValue;
		}
	}

	public String[] getValues(String sKey) {
		// A missing key yields a one-element array holding ""; only a null key gives null.
		String sValue = getValue(sKey, -1);
		if (sValue == null) { // 没有这个节点
			return null;
		}
		return StringUtil.split(sValue, String.valueOf((char) 0));
	}
}
