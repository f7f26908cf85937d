/*
 * Renders a read-only date text field, optionally followed by a button, that opens a client-side
 * showDateTime picker. Constructors fix the width, centring and key and mouse handlers;
 * setTimeInput widens the field and switches its field type; getOuterHTML fills in a missing id
 * and name and then builds the picker call. bind resets the field type to TYPE_DATE, so
 * setTimeInput must be called after bind for the datetime type to stay.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

public class DateBox extends TextBox{
	private boolean bTimeInput = false;
	private String sTimeFormat = "";
	private boolean bHasButton = true;
	private String sButtonAttr = "";
	
	public DateBox(){
		this("");
	}
	public DateBox(String sValue){
		super(sValue);
		setStyle("width","100px");
		setStyle("text-align","center");
		setAttribute("readOnly");
		// Key code 46 empties the field and then fires its onchange handler, if there is one, so
		// clearing acts like a picked value.
		setAttribute("onkeyup","if(event.keyCode==46){this.value='';if(this.onchange!=null){this.onchange()}}");
		setAttribute("onmouseover","this.focus();this.select();");
		setAttribute("onmouseout","this.blur();");
	}
		
	public void setButton(boolean bHasButton) {
		this.bHasButton = bHasButton;
	}
	public void setButtonAttr(String sAttr) {
		this.sButtonAttr = sAttr;
	}
	public void bind(String sFieldName){
		super.bind(sFieldName,Field.TYPE_DATE);
	}

	public void setTimeInput(boolean bTimeInput){
		this.bTimeInput = bTimeInput;
		// Width 160px with time input and 100px without, and the field type changes to match.
		setStyle("width",(bTimeInput?"160":"100") + "px");
		nFieldType = (bTimeInput?Field.TYPE_DATETIME:Field.TYPE_DATE); 
	}
	
	public void setTimeFormat(String sFormat){
		// formats containing quotes would break the generated script and are ignored
		if (sFormat.indexOf("'") != -1 || sFormat.indexOf("\"") != -1){
			return;
		}
		sTimeFormat = sFormat;
	}
	
	public String getOuterHTML(){
		// The random suffix runs from 0 to 65535, so a generated id looks like txtDate_4821.
		if (sId.length() == 0) setId("txtDate_" + (int)(65536*Math.random()));
		if (sName.length() == 0) setName(sId);
		
		// Script reference to this field, e.g. owner form "frm" and name "txtDate_42" give
		// frm.txtDate_42; with no owner form it is just the name.
		String sThisCtrl = this.getOwnerForm() + (this.getOwnerForm().length()==0?"":".") + sName;
		// Without a button, a click on the field itself opens the picker; that call does not
		// receive sTimeFormat.
		if (!bHasButton){
			super.setAttribute("onclick","showDateTime(" + sThisCtrl + "," + (bTimeInput?"true":"false") + ")");
			super.setStyle("cursor","hand");
		}
		
		String sHTML = super.getOuterHTML();
		if (bHasButton ) {
			// The default is stored in sButtonAttr, so later calls keep it.
			if (sButtonAttr.length() == 0 ) sButtonAttr = "style=\"width:22px;height:22px\" ";
			sHTML += "<input type=button " + sButtonAttr
				+ " onclick=\"showDateTime(" + sThisCtrl + "," + (bTimeInput?"true":"false") + ",'','" + sTimeFormat + "')\""
				+ " onkeyup=\"" + sThisCtrl + ".onkeyup()\""
				+ ">";
		}
		return sHTML;
	}
}
