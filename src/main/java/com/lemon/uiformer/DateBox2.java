/*
 * Renders a read-only date text field that calls showDate2 on click, with an optional image button
 * that makes the same call. The field is always bound as TYPE_DATETIME, and the time part is sent
 * to the script in a _TimePart attribute. Each getOuterHTML call sets the click handler and time
 * part again, so setters called before rendering take effect.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

public class DateBox2 extends TextBox{
	private boolean bHasButton = true;
	private String sButtonAttr = "";
	private String sTimePart = "00:00:00";
	
	public DateBox2(){
		this("");
	}
	public DateBox2(String sValue){
		super(sValue);
		setStyle("width","100px");
		setStyle("text-align","center");
		setAttribute("readOnly");
		// Unlike DateBox, the clear only happens when the field is not already empty, and it also
		// hides the dropdown frame.
		setAttribute("onkeyup","if(event.keyCode==46&&this.value!=''){this.value='';if(this.onchange!=null){this.onchange()};hideDropDownFrame();}");
		setAttribute("onmouseover","this.focus();this.select();");
		setAttribute("onmouseout","this.blur();");
	}
	public void setTimePart(String sTimePart){ this.sTimePart = sTimePart; }
	public String getTimePart(){ return sTimePart; }
	public void bind(String sFieldName){ super.bind(sFieldName,Field.TYPE_DATETIME); }
	/**
	 * The requested type is ignored and TYPE_DATETIME is always used.
	 */
	public void bind(String sFieldName,int nFieldType){ super.bind(sFieldName,Field.TYPE_DATETIME); }

	public void setButton(boolean bHasButton) { this.bHasButton = bHasButton; }

	public void setButtonAttr(String sAttr) { this.sButtonAttr = sAttr; }
	
	public String getOuterHTML(){
		if (this.getId().length() == 0) setId("txtDate_" + (int)(65536*Math.random()));
		if (sName.length() == 0) setName(sId);
		
		String sThisCtrl = this.getOwnerForm() + (this.getOwnerForm().length()==0?"":".") + getName();
		// The field is always clickable here, whether or not the button is shown.
		super.setAttribute("onclick","hideDropDownFrame();showDate2(" + sThisCtrl + ")");
		// Client script reads the time part from this attribute, "00:00:00" by default.
		super.setAttribute("_TimePart",sTimePart);
		super.setStyle("cursor","hand");
		
		String sHTML = super.getOuterHTML();
		if (bHasButton ) {
			// Once filled in, this default stays in sButtonAttr for later calls.
			if (sButtonAttr.length() == 0 ) sButtonAttr = "style=\"width:22px;height:22px;background:url(/_web_api/images/btndate.gif);background-repeat:no-repeat;border:none\" ";
			sHTML += "<input type=button " + sButtonAttr
				+ " onclick=\"hideDropDownFrame();showDate2(" + sThisCtrl + ")\""
				+ " onkeyup=\"" + sThisCtrl + ".onkeyup()\""
				+ ">";
		}
		return sHTML;
	}

}
