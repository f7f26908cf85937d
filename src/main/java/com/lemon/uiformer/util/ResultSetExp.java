package com.lemon.uiformer.util;

import com.lemon.toolkit.StringUtil;

import java.lang.reflect.Method;

/**
 * Resolves each variable by calling getString(name) on the data object through reflection;
 * WebDataCanvas passes itself, so its current row is read. With no object, after an error or for a
 * null value the result is "".
 */
public class ResultSetExp extends DefaultExpParserImpl {
	private Object oDataObject = null;

	public ResultSetExp() {
	}

	public void setResultSetObject(Object oRs) {
		oDataObject = oRs;
	}

	public String variableValue(String sVariable) {
		if (oDataObject == null)
			return "";
		
		try {
			// A JDBC row set's class may be closed to reflection: its interface method is used.
			Method m = (oDataObject instanceof java.sql.ResultSet ? java.sql.ResultSet.class : oDataObject.getClass()).getMethod("getString", new Class[]{String.class});
			String sRet = (String)m.invoke(oDataObject,new String[]{sVariable});
			return StringUtil.nullValue(sRet);
		} catch (Exception e) {
			e.printStackTrace();
			sError += e.toString();
			return "";
		} 
	}
}
