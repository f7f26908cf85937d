/*
 * Base for INPUT tags, with no closing tag. It keeps the value and type both in fields and in the
 * attribute string, so the getters and the rendered HTML match. A plain bind binds as TYPE_STRING.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

public class InputTag extends HTMLTag {
	protected String sValue = "";
	protected String sType = "";

	public InputTag(){
		this("");
	}
	public InputTag(int nValue){
		// The number is turned into its decimal text, e.g. 42 becomes "42".
		this(new String(new StringBuilder().append(nValue).toString()));
	}
	public InputTag(String sValue){
		super("INPUT",false);
		setValue(sValue);
	}
	public void setValue(String sValue){
		this.sValue = sValue;
		setAttribute("value",sValue);
	}
	public String getValue(){ return sValue; }
	public void setType(String sType){
		this.sType = sType;
		setAttribute("type",sType);
	}
	public String getType(){ return sType; }
	public void bind(String sFieldName){
		super.bind(sFieldName,Field.TYPE_STRING);
	}
	
}
