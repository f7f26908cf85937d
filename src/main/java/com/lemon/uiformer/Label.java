/*
 * Renders a span whose content is the stored text, given through getInnerHTML so the base renderer
 * puts it between the tags; bind binds as TYPE_STRING with the "span" prefix.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

public class Label extends HTMLTag {
	String sInnerHTML = "";
	
	public Label(){
		this("");
	}
	public Label(String sText){
		super("span",true);
		setText(sText);
		sNamePrefix = "span";
	}
	public void setText(String sText){ setText(sText,false); }
	public void setText(String sText,boolean bTextFormat){
		sInnerHTML = sText;
	}
	public void bind(String sFieldName){ super.bind(sFieldName,Field.TYPE_STRING); }
	public String getInnerHTML(){ return sInnerHTML; }
	
}
