/*
 * Checkbox input that renders itself followed by a label element whose for attribute points at its
 * id. The label text is inserted as given, without encoding.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

/***
 * <p>Description: SelectBox复选框控件</p>
 * 
 */
public class SelectBox extends InputTag 
{
    private String sLabel = "";
    boolean bChecked = false;
    
    public SelectBox()
    {
    	this("");
    }

	public SelectBox(String sLabel)
	{
		super.setType("checkbox");
		sNamePrefix = "selectchk";
		setLabel(sLabel);
	}

	public void setLabel(String sLabel)
	{
		this.sLabel = sLabel;
	}

	public String getLabel()
	{
		return sLabel;
	}

	public void setChecked(boolean bChecked)
	{
		this.bChecked = bChecked;
	}

	public void bind(String sFieldName)
	{
		bind(sFieldName, Field.TYPE_INT);
	}

	public void bind(String sFieldName, int nFieldType)
	{
		super.bind(sFieldName, nFieldType);
		// Binding replaces any earlier id with a random "check_" id, so an id set before bind is
		// lost.
		setId("check_"+(int)(65536*Math.random()));
	}

	public String getOuterHTML()
	{
		if(bChecked)
			setAttribute("checked");
		String sHTML = super.getOuterHTML();
		// The label targets sId, so it matches whatever id was set last, bound or random.
		sHTML += " <label for=\""+sId+"\" name=\""+sName+"\">"+sLabel+"</label>";
		return sHTML;
	}

}
