/*
 * Builds the HTML for one tag from a tag name, an attribute string and a style string, each kept
 * as text and edited in place. setAttribute and setStyle replace an existing entry of the same
 * name, matched without regard to case, or append a new one. getOuterHTML joins these, and adds
 * the inner HTML and a closing tag when bCloseTag is set. bind records the data field and derives
 * the element name and id from it.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;

public class HTMLTag {
	protected String sTagName = "";
	protected boolean bCloseTag = true;
	/**
	 * Each attribute is stored as a space, then the name, then ="value" unless the value is empty.
	 */
	protected String sAttribute = "";
	/**
	 * Entries have the form name:value; and each ends with a semicolon, which setStyle relies on
	 * to find where a value ends.
	 */
	protected String sStyle = "";
	protected String sFieldName = "";
	protected int nFieldType = Field.TYPE_INT;
	protected String sId = "";
	protected String sName = "";
	protected String sOwnerFormName = "";
	/**
	 * Prefix that bind passes to HTMLCoder when it builds the name and id.
	 */
	protected String sNamePrefix = "";
	
	public HTMLTag(){
	}
	public HTMLTag(String sTagName){
		this(sTagName,true);
	}
	public HTMLTag(String sTagName,boolean bCloseTag){
		setTagName(sTagName);
		setCloseTag(bCloseTag);
	}
	
	public void setTagName(String sTagName){ this.sTagName = sTagName;	}	
	public void setCloseTag(boolean bCloseTag){ this.bCloseTag = bCloseTag; }
	
	public void setAttribute(String sAttrName){ setAttribute(sAttrName,""); }
	public void setAttribute(String sAttrName,String sAttrValue){
		// Quotes are escaped so a stored value never holds a raw quote.
		sAttrValue = StringUtil.replace(sAttrValue,"\"","&quot;");
		int pos1 = sAttribute.toLowerCase().indexOf(" " + sAttrName.toLowerCase() + "=\"");
		if (pos1 == -1){
			// A valueless attribute is matched as a space-bounded name; the added trailing space
			// matches one at the very end.
			pos1 = (sAttribute.toLowerCase() + " ").indexOf(" " + sAttrName.toLowerCase() + " ");
		}
		int pos2 = 0;
		if (pos1 == -1){
			sAttribute += " " + sAttrName + (sAttrValue.length()==0?""
				:"=\"" + sAttrValue + "\"");
		}else{
			// A quoted value ends at its closing quote, since quotes inside it are &quot;.
			pos2 = sAttribute.startsWith("=\"", pos1 + 1 + sAttrName.length())
				? sAttribute.indexOf("\"", pos1 + sAttrName.length() + 3) + 1
				: sAttribute.indexOf(" ", pos1 + 1 + sAttrName.length());
			if (pos2 == -1) pos2 = sAttribute.length();
			sAttribute = sAttribute.substring(0,pos1) + " " + sAttrName + (sAttrValue.length()==0?""
				:"=\"" + sAttrValue + "\"") + sAttribute.substring(pos2);
		}
	}
	public void setAttribute(String[] aAttr){
		if (aAttr == null) return;
		if (aAttr.length == 0) return;
		String[] aParams = null;
		for (int i = 0; i < aAttr.length; i++){
			// Each entry is written as name:value.
			aParams = StringUtil.split(aAttr[i], ":");
			setAttribute(aParams[0],aParams[1]);
		}
	}
	public void setStyle(String sStyleName,String sStyleValue){
		// Wrapping in semicolons matches only whole style names, and the index found is also where
		// the name starts in sStyle. E.g. "width:100px;text-align:center;" with
		// setStyle("width","160px") gives pos1 0 and pos2 11, then
		// "width:160px;text-align:center;".
		int pos1 = (";" + sStyle.toLowerCase() + ";").indexOf(";" + sStyleName.toLowerCase() + ":");
		int pos2 = 0;
		if (pos1 == -1){ 
			sStyle += sStyleName + ":" + sStyleValue + ";";
		}else{
			pos2 = sStyle.indexOf(";", pos1 + sStyleName.length() + 2);
			sStyle = sStyle.substring(0,pos1) + sStyleName  + ":" + sStyleValue + ";"
				+ sStyle.substring(pos2+1);
		}
	}
	
	public void setStyle(String[] aStyle){
		if (aStyle == null) return;
		if (aStyle.length == 0) return;
		String[] aParams = null;
		
		for (int i = 0; i < aStyle.length; i++){
			aParams = StringUtil.split(aStyle[i], ":");
			setStyle(aParams[0],aParams[1]);
		}
	}
	public String getOuterHTML(){
		String sHTML = "<" + sTagName + " " + sAttribute + " "
			+ (sStyle.length()>0?("style=\"" + sStyle + "\""):"") + ">";
		if (bCloseTag){
			sHTML += getInnerHTML() + "</" + sTagName + ">";
		}
		return sHTML;
	}
	/**
	 * Both branches return empty here; subclasses such as Label supply the content.
	 */
	public String getInnerHTML(){
		if (!bCloseTag){
			return "";
		}else{
			return "";
		}
	}
	
	public void bind(String sFieldName,int nFieldType){
		this.sFieldName = sFieldName;
		this.nFieldType = nFieldType;
		// A name holding any of these characters is treated as an expression, not a plain column.
		char[] aErrChar = new char[]{'+','-','*','/','?',',',':','(',')','\'','"'};
		boolean bExpField = false;
		for (int i = 0; i < aErrChar.length; i++){
			if (sFieldName.indexOf(aErrChar[i]) != -1){
				bExpField = true;
				break;
			}
		}
		
		// A plain field name always overwrites the name and id; an expression gets a random Exp_
		// name only when none is set yet.
		if (getName().length() == 0 || !bExpField) {
			setName(HTMLCoder.toHTMLObjName((bExpField?("Exp_" + Math.round(65536*Math.random())):sFieldName),sNamePrefix));		
		}
		if (getId().length() == 0 || !bExpField) {
			setId(HTMLCoder.toHTMLObjName((bExpField?("Exp_" + Math.round(65536*Math.random())):sFieldName),sNamePrefix));		
		}
	}
	public int getFieldType(){ return nFieldType; }
	public String getFieldName(){ return sFieldName; }
	/**
	 * The field and the attribute string are set together, so the getters and the rendered HTML
	 * agree.
	 */
	public void setId(String sId){ this.sId = sId; setAttribute("id",sId);}
	public String getId(){ return sId; }
	public void setName(String sName){ this.sName = sName; setAttribute("name",sName);}
	public String getName(){ return sName; }
	public void setOwnerForm(String sFormName){ this.sOwnerFormName = sFormName; }
	public void setFieldType(int nFieldType){ this.nFieldType = nFieldType ; }
	public void setFieldName(String sFieldName){ this.sFieldName = sFieldName; }
	public String getOwnerForm(){ return sOwnerFormName; }
}
