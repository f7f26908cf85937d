/*
 * Renders a radio group inside a span, built from value and label pairs kept as alternating lines
 * in sData. A hidden input holds the single selected value. Data comes from the first two columns
 * of a SQL query or from a list string, and an optional default pair goes in front. Clicking a
 * radio writes its value into the hidden input and moves a dashed underline to the checked radio.
 */
package com.lemon.uiformer;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;
import com.lemon.web.WebConfig;

/***
 * <p>Description: SelectRadio单选框控件</p>
 *
 */
public class SelectRadio extends HTMLTag
{
	private String sData = "";
	private String sValue = "";
	private String sSplit = "&nbsp;&nbsp;";
	private String sChangeEvent = "";
	private String sDefaultValue = "";
	private String sDefaultString = "";
	private boolean bHTMLView = false;
	private String  sLabelStyle = "";
	private int		nLineNumber = 0;


	/**
	 * 构造函数, 对象初始化
	 */
	public SelectRadio()
	{
		sNamePrefix = "sel";
	}

	/**
	 * 设置分隔字符
	 * @param split
	 */
	public void setSplit(String split)
	{
		sSplit = split;
	}
	public void setHTMLView(boolean bHTMLView)
	{
		this.bHTMLView = bHTMLView;
	}
	public void setLabelStyle(String sLabelStyle)
	{
		this.sLabelStyle = sLabelStyle;
	}

	public void setValue(String sValue)
	{
		// Null becomes "", which getOuterHTML needs for its length and equals checks.
		if(sValue == null) sValue = "";
		this.sValue = sValue;
	}

	public void setLineNumber(int nLineNumber)
	{
		this.nLineNumber = nLineNumber;
	}

	public void setDefaultRadio(String sDefault)
	{
		sDefaultString = sDefault;
	}

	public void setDefaultRadio(String sDefault, String sDefaultVal)
	{
		sDefaultString = sDefault;
		sDefaultValue = sDefaultVal;
	}

	public void bind(String sFieldName)
	{
		// Binding without a type uses the integer field type.
		super.bind(sFieldName, Field.TYPE_INT);
	}

	public void bind(String sFieldName, int nFieldType)
	{
		super.bind(sFieldName, nFieldType);
	}

	public void setDataSource(String sql)
	{
		setDataSource(sql, WebConfig.getInstance());
	}

	public void setDataSource(String sql, ConnectionConfig config)
	{
		SQLCommand sqlCmd = new SQLCommand(config);
		String rows[][] = sqlCmd.queryArray(sql);
		if (rows == null || rows.length == 0) {
			// An empty or failed query replaces sData with one pair: value "0" and the encoded
			// error text as its label.
			sData = "0\n" + HTMLCoder.htmlEncode(sqlCmd.getError());
			return;
		}
		for (int i = 0; i < rows.length; i++)
			sData += (sData.length() > 0 ? "\n" : "") + rows[i][0] + "\n"
					+ rows[i][1];
	}

	public void setListData(String sData)
	{
		this.sData = sData.replaceAll("\\\\n", "\n");
	}
	public void setChangeEvent(String sEvent)
	{
		sChangeEvent = sEvent;
	}
	public String getOuterHTML()
	{
		// The span's id and name get a "span" prefix, leaving the plain id for the hidden input
		// when the control is unbound.
		String sHtml = "<span " + StringUtil.replace(StringUtil.replace(" "+sAttribute," id=\"", " id=\"span"), " name=\"", " name=\"span")
				       + " " + (sStyle.length()>0?"style=\"" + sStyle +"\"" : "") + ">";
		if (sDefaultString.length() > 0) {
			sData = sDefaultValue + "\n" + sDefaultString + "\n" + sData;
		}
		String[] aData = StringUtil.split(sData, "\n");
		// An odd line count returns an empty string, so nothing renders.
		if(aData.length%2 != 0)
			return "";
		Radio radio = null;
		String sHiddenId = "";
		int nItem = 0;
		for (int i = 0; aData.length % 2 == 0 && i < aData.length; i += 2) {
			radio = new Radio((sLabelStyle.length()>0?"<font style=\"" + sLabelStyle + "\">":"")
					        + (bHTMLView?aData[i+1]:HTMLCoder.htmlEncode(aData[i+1])) + (sLabelStyle.length()>0?"</font>":""));
			if(sFieldName.length() > 0)
			{
				sHiddenId = sNamePrefix + HTMLCoder.toHTMLObjName(sFieldName);
				radio.bind(sFieldName, nFieldType);
				radio.setName("rdo" + getName());
			}
			else
			{
				sHiddenId = getId();
				radio.setName("rdo" + getName());
				radio.setId("radio_"+(int)(65536*Math.random()));
			}
			// The handler scans every element named like this radio, gives the checked one a
			// dashed bottom border and clears the rest. It then copies this radio's encoded value
			// into the hidden input and runs sChangeEvent.
			radio.setAttribute("onclick", "var obj=document.getElementsByName(\""+radio.getName()+"\");for(var i=0;i<obj.length;i++) {obj[i].style.borderBottom=(obj[i].checked?\"1px blue dashed\":\"none\");};document.getElementById(\""+sHiddenId+"\").value=\""
						+HTMLCoder.htmlEncode(aData[i])+"\";"+(sChangeEvent.length()>0?sChangeEvent:""));
			radio.setValue(HTMLCoder.htmlEncode(aData[i]));

			// With an empty sValue, the first item (the default pair, if set) is checked and
			// sValue takes its value, so data "1\nA\n2\nB" checks A and the hidden input starts at
			// "1". Otherwise only an exact match is checked.
			if ((i == 0 && sValue.length() == 0) || sValue.equals(aData[i])) {
				sValue = aData[i];
				radio.setChecked(true);
				radio.setStyle("border-bottom", "1px blue dashed");
			}
			// Every nLineNumber radios a <br /> starts a new line, and the counter resets so that
			// line starts without a separator.
			if(nLineNumber > 0 && (nItem > 0 && nItem%nLineNumber == 0))
			{
				sHtml += "<br />";
				nItem = 0;
			}
			nItem ++;
			sHtml += (nItem > 1 ? sSplit : "") + radio.getOuterHTML();
		}
		// The hidden input carries sValue, which may have just been set to the first item's value.
		Hidden txtRdoValue = new Hidden(sValue);
		txtRdoValue.setId(sHiddenId);
		txtRdoValue.setName(sHiddenId);
		sHtml = sHtml + txtRdoValue.getOuterHTML();
		sHtml += "</span>";
		return sHtml;
	}
}
