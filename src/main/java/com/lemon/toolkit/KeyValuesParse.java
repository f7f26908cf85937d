/*
 * Holds settings as an ordered map from key to text, read from and written back to one &-joined
 * string. setSettingString replaces all entries, addKey adds or overwrites one, and output keeps
 * insertion order.
 */
package com.lemon.toolkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Iterator;

/**
 * Settings written as "&key=value&key2=value2". A value may hold "=" and spaces: each pair is cut
 * at its first "=".
 */
public class KeyValuesParse {
	private Map mapValues = new LinkedHashMap();

	public void setSettingString(String sSetting) {
		mapValues.clear();
		String[] aPairs = StringUtil.split(sSetting, "&");
		for (int i = 0; i < aPairs.length; i++) {
			int nPos = aPairs[i].indexOf('=');
			// nPos > 0 skips pieces with no "=" or with an empty key: from "&a=1&=x&b" only a=1 is
			// kept.
			if (nPos > 0)
				mapValues.put(aPairs[i].substring(0, nPos), aPairs[i].substring(nPos + 1));
		}
	}

	/**
	 * "" when the key is absent.
	 */
	public String getKeyValue(String sKey) {
		return StringUtil.nullValue(mapValues.get(sKey));
	}

	public void addKey(String sKey, String sValue) {
		mapValues.put(sKey, sValue);
	}

	public void addKey(String sKey, int nValue) {
		addKey(sKey, String.valueOf(nValue));
	}

	public String getSettingString() {
		StringBuffer sResult = new StringBuffer();
		for (Iterator it = mapValues.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sResult.append('&').append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sResult.toString();
	}
}
