/*
 * Textarea tag whose content is its value, HTML-encoded each time getInnerHTML runs; the name
 * prefix is "txt".
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;
import com.lemon.web.HTMLCoder;

/***
 * <p>Description: TextArea文本域控件</p>
 * 
 */
public class TextArea extends HTMLTag 
{
	private String sValue = "";

	public TextArea()
	{
		this("");
	}

	public TextArea(String sValue)
	{
		super("textarea", true);
	    sNamePrefix = "txt";
	    setValue(sValue);
	}

	public String getInnerHTML()
	{
		// Encoding at render time stops markup in the value, such as a closing textarea tag, from
		// ending the element.
		return HTMLCoder.htmlEncode(sValue);
	}

    public void bind(String sFieldName) {
		super.bind(sFieldName, Field.TYPE_STRING);
	}
	
	public void setValue(String sValue)
	{
		this.sValue = sValue;
	}

}
