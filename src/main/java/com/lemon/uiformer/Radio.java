/*
 * Radio input rendered with a label element that points at its id. The default bind uses TYPE_INT,
 * and each bind gives the button a random radio_ id, so that buttons bound to the same field share
 * a name but keep their own ids for the label.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

public class Radio extends InputTag {
	private String sLabel = "";
	boolean bChecked = false;
	
	public Radio(){
		this("");
	}
	/**
	 * The implicit super() gives an empty value; the text passed here only becomes the label.
	 */
	public Radio(String sLabel){
		super.setType("radio");
		sNamePrefix = "rdo";
		setLabel(sLabel);
	}
	public void setLabel(String sLabel){
		this.sLabel = sLabel;
	}
	public String getLabel(){ return sLabel; }
	public void setChecked(boolean bChecked){
		this.bChecked = bChecked;
	}
	public void bind(String sFieldName){ bind(sFieldName,Field.TYPE_INT); }
	public void bind(String sFieldName,int nFieldType){
		super.bind(sFieldName,nFieldType);
		// This replaces the id that bind derived from the field name, leaving the shared name in
		// place.
		setId("radio_" + (int)(65536*Math.random()));
	}
	
	public String getOuterHTML(){
		if (bChecked){
			// setAttribute adds checked only once, so repeated rendering does not repeat it.
			setAttribute("checked");	
		}
		String sHTML = super.getOuterHTML();
		// The label's for matches the id set by bind, so clicking the label selects this button.
		sHTML += "<label for=\"" + sId + "\">" + sLabel + "</label>";
		
		return sHTML;		
	}
}
