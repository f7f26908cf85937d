/*
 * Renders a group of checkboxes inside a span, built from value and label pairs kept as
 * alternating lines in sData. A hidden input carries the selected values joined with commas. Data
 * comes from the first two columns of a SQL query or from a list string, and an optional default
 * pair goes in front. On each click, the page function setValueBySplit updates the hidden input's
 * value from the clicked box's value and checked state.
 */
package com.lemon.uiformer;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;
import com.lemon.web.WebConfig;

/***
 *
 * <p>Description: SelectCheckBox多选框组件</p>
 *
 */
public class SelectCheckBox extends HTMLTag 
{
	/**
	 * Alternating value and label lines. An odd line count stops the control from rendering.
	 */
	private String sData = "";
	private String sValue = "";
	private String sSplit = "&nbsp;&nbsp;";
	private String sChangeEvent = "";

	private String sDefaultValue = "";
	private String sDefaultString = "";

	private boolean bHTMLView = false;
	private String  sLabelStyle = "";
	/**
	 * Checkboxes per line; 0 means no line breaks.
	 */
	private int	    nLineNumber = 0;

	/**
	 * 构造函数，初始化
	 */
	public SelectCheckBox()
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

	/**
	 * 设置是否HTML格式显示
	 * 否则就是文本格式
	 * @param bHTMLView
	 */
	public void setHTMLView(boolean bHTMLView)
	{
		this.bHTMLView = bHTMLView;
	}

	/**
	 * 设置Lable的样式变量
	 * @param sLabelStyle
	 */
	public void setLabelStyle(String sLabelStyle)
	{
		this.sLabelStyle = sLabelStyle;
	}

	/**
	 * 设置值
	 * @param value
	 */
	public void setValue(String value)
	{
		sValue = value;
	}

	/**
	 * 设置每行显示的数量
	 * @param lineNumber
	 */
	public void setLineNumber(int lineNumber)
	{
		nLineNumber = lineNumber;
	}

	/**
	 * 设置默认选择项名称
	 * @param prompt
	 */
	public void setDefaultCheckBox(String prompt)
	{
		sDefaultString = prompt;
	}

	/**
	 * 设置默认选择项名称和值
	 * @param prompt
	 * @param value
	 */
	public void setDefaultCheckBox(String prompt,  String value)
	{
		sDefaultString = prompt;
		sDefaultValue  = value;
	}

	public void bind(String fieldName)
	{
		super.bind(fieldName, Field.TYPE_STRING);
	}

	public void bind(String fieldName, int fieldType)
	{
		super.bind(fieldName, fieldType);
	}

	/**
	 * 设置SQL语句加载数据
	 * @param sql
	 */
	public void setDataSource(String sql)
	{
		setDataSource(sql, WebConfig.getInstance());
	}

	public void setDataSource(String sql, ConnectionConfig config)
	{
		SQLCommand command = new SQLCommand(config);
		String[][] rows = command.queryArray(sql);
		if(rows == null || rows.length == 0)
	    {
			// An empty or failed query replaces sData with one pair: value "0" and the encoded
			// error text as its label.
			sData = "0\n" + HTMLCoder.htmlEncode(command.getError());
			return;
		}
		// Rows are appended, so repeated calls add to the data loaded earlier.
		for(int i = 0; i < rows.length; i++)
			sData += (sData.length() > 0 ? "\n" : "") + rows[i][0] + "\n" + rows[i][1];
	}

	/**
	 * 设置列表数据
	 * @param data
	 */
	public void setListData(String data)
	{
		this.sData = data.replaceAll("\\\\n", "\n");
	}

	/**
	 * 设置选择事件
	 * @param event
	 */
	public void setChangeEvent(String event)
	{
		sChangeEvent = event;
	}

	public String getOuterHTML()
	{
		// The span's id and name attributes get a "span" prefix by text replacement, which leaves
		// the plain id free for the hidden input when the control is unbound.
		String sHtml = "<span " + StringUtil.replace(StringUtil.replace(" "+sAttribute," id=\"", " id=\"span"), " name=\"", " name=\"span")
				+ " " + (sStyle.length()>0?"style=\"" + sStyle +"\"" : "") + ">";

		if(sDefaultString.length()>0)
		{
			sData = sDefaultValue+"\n"+sDefaultString+"\n"+sData;
		}

		String[] aData = StringUtil.split(sData, "\n");
		// An odd line count returns an empty string, so nothing renders, not even the span.
		if(aData.length%2 != 0)
			return "";
		SelectBox selectBox = null;
		String sHiddenId = "";
		int nItem = 0;
		for(int i = 0; aData.length%2 == 0 && i < aData.length; i += 2)
		{
			selectBox = new SelectBox(
			  (sLabelStyle.length()>0?"<font style=\"" + sLabelStyle + "\">":"") + (bHTMLView?aData[i+1]:HTMLCoder.htmlEncode(aData[i+1])) + (sLabelStyle.length()>0?"</font>":""));
			if(sFieldName.length() > 0)
			{
				// When bound, the hidden input's id and name come from the name prefix plus the
				// encoded field name. The checkboxes are named "chk" plus the control name.
				sHiddenId = sNamePrefix + HTMLCoder.toHTMLObjName(sFieldName);
				selectBox.bind(sFieldName, nFieldType);
				selectBox.setName("chk" + getName());
			}
			else
			{
				sHiddenId = getId();
				selectBox.setName("chk" + getName());
				selectBox.setId("check_"+(int)(65536*Math.random()));
			}
			// The click handler passes the encoded item value and the checked state to
			// setValueBySplit, then runs sChangeEvent if one is set.
			selectBox.setAttribute("onclick", "document.getElementById(\""+sHiddenId+"\").value=setValueBySplit(document.getElementById(\""+sHiddenId+"\").value,\""
						+HTMLCoder.htmlEncode(aData[i])+"\",this.checked);"+(sChangeEvent.length()>0?sChangeEvent:""));
			selectBox.setValue(HTMLCoder.htmlEncode(aData[i]));
			// Commas wrapped around both sides make this match whole items only. With sValue
			// "1,12", items "1" and "12" are checked but "2" is not. The raw, unencoded value is
			// what gets compared.
			if(("," + sValue + ",").indexOf("," + aData[i] + ",") != -1)
			{
				selectBox.setChecked(true);
			}
			// With nLineNumber 3, items 1 to 3 share a line. A <br /> comes before item 4 and the
			// counter resets, so the new line starts without a separator.
			if(nLineNumber > 0 && (nItem > 0 && nItem%nLineNumber == 0))
			{
				sHtml += "<br />";
				nItem = 0;
			}
			nItem ++;
			sHtml += (nItem > 1 ? sSplit : "") + selectBox.getOuterHTML();
		}
		// The hidden input starts with sValue and uses the id computed on the last loop pass;
		// every pass computes the same id.
		Hidden txtValue = new Hidden(sValue);
		txtValue.setId(sHiddenId);
		txtValue.setName(sHiddenId);
		sHtml = sHtml + txtValue.getOuterHTML();
		sHtml += "</span>";
		return sHtml;
	}
}
