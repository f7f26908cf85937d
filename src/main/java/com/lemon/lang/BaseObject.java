package com.lemon.lang;

/**
 *  Base object for all utils Class 
 *
 */
public class BaseObject {
	protected String	sError	= "";

	/**
	 * get Error info
	 */
	public String getError() {
		return sError;
	}

}
