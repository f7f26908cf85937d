package com.lemon.uiformer.util;

import com.lemon.toolkit.ExpParser;

import java.util.Vector;

/**
 * Collects the names of the variables an expression uses, in the order they occur and with
 * repeats, while every value evaluates to "".
 */
public class ExpBindingInWebForm extends ExpParser {
	
	private Vector vecFields = new Vector();
	
	public ExpBindingInWebForm() {
	}
	
	public String functionValue(String sFunctionName, String[] aParam) {
		return "";
	}

	public String variableValue(String sVariable) {
		vecFields.add(sVariable);
		return "";
	}
	
	public String[] getFieldsInExp() {
		String[] aRet = new String[vecFields.size()];
		vecFields.toArray(aRet);
		return aRet;
	}
	
}
