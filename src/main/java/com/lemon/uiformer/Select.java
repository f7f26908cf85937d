/*
 * Renders an HTML select control whose option markup builds up in sOptions from a SQL query, a
 * newline-separated list or raw HTML. On the first getInnerHTML call a prompt option is put in
 * front and every option whose value equals sValue is marked selected. getOuterHTML renders the
 * tag through the parent class and can append script calls for text search and tree-style display.
 * The prompt and the selection are applied to sOptions once only, so the data source, prompt and
 * value should be set before the first render.
 */
package com.lemon.uiformer;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;
import com.lemon.web.LanguageBundle;
import com.lemon.web.WebConfig;

import java.sql.ResultSetMetaData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.RowSet;

/***
 * <p>Description: Select下拉框控件</p>
 * 
 */
public class Select extends HTMLTag 
{
	/**
	 * Option HTML built so far: setDataSource and setListData append to it, and setOptionsData
	 * replaces it.
	 */
	private String sOptions = "";
	private String sValue = "";
	private boolean bInAjaxForm = false;
	private String sSearchCtrl = "";
	private String sSearchAttr = "";
	private String sTreeStyleAttr = "";
	private int nTreeStyleLength = 10;
	private boolean bAddSearchCtrl = false;
	/**
	 * Becomes true after the first getInnerHTML call, so the prompt is added and selection is
	 * marked only once. Without it, each render would prepend another prompt option.
	 */
	private boolean bGenerateInnerHTML = false;
	private String sChangeEvent = "";
	private boolean bAddPromptOption = true;
	
	/**
	 * When both request and response are set, the prompt text comes from the "_uiformer" language
	 * bundle; otherwise a built-in default text is used.
	 */
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	/**
	 * The prompt option gets this value only when sDefaultString is non-empty; otherwise its value
	 * is empty.
	 */
	private String sDefaultValue = "";
	private String sDefaultString = "";

	/**
	 * 构造函数, 对象初始化
	 */
	public Select()
	{
		super("select", true);
		sNamePrefix = "sel";
	}
	
	public Select(HttpServletRequest request, HttpServletResponse response) {
		this();
		setRequest(request);
		setResponse(response);
	}

	public void setChangeEvent(String sEvent)
	{
		sChangeEvent = sEvent;
	}

	public void setPromptOption(boolean bAdd) {
		bAddPromptOption = bAdd;
	}

	public void setPromptString(String sPrompt) {
		sDefaultString = sPrompt;
	}

	public void setDefaultOption(String sDefault, String sDefaultVal)
	{
		// Setting a default option turns the prompt option back on, even after
		// setPromptOption(false).
		bAddPromptOption = true;
		sDefaultString = sDefault;
		sDefaultValue = sDefaultVal;
	}

	public void setDefaultOption(String sDefault)
	{
		setDefaultOption(sDefault, "");
	}

	public void setDataSource(String sql)
	{
		setDataSource(sql, WebConfig.getInstance());
	}

	public void setDataSource(String sql, ConnectionConfig config)
	{
		setDataSource(sql, config, "");
	}

	public void setDataSource(String sql, String sGroupBy)
	{
		setDataSource(sql, WebConfig.getInstance(), sGroupBy);
	}

	/**
	 * Column 1 gives the option value and column 2 the shown text. Each column from 3 on, except
	 * the group column, becomes an extra attribute named from its column name through
	 * toHTMLObjName.
	 */
	public void setDataSource(String sql, ConnectionConfig config, String sGroupBy)
	{
		SQLCommand sqlCmd = new SQLCommand(config);
		try {
			RowSet rs = sqlCmd.queryRowSet(sql);
			if (rs == null) {
				// A failed query adds one empty-valued option that shows the error text, and
				// options already in sOptions are kept.
				sOptions += "<option value=\"\">" + sqlCmd.getError() + "</option>";
				return;
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			int nCount = rsmd.getColumnCount();
			String sPrevGroupName = "";
			int nGroupIndex = 0;
			// nGroupIndex stays 0 when sGroupBy is empty or matches no column name, and that turns
			// grouping off.
			if (sGroupBy.length() > 0) {
				for (int i = 1; i <= nCount; i++) {
					if (sGroupBy.equals(rsmd.getColumnName(i))) {
						nGroupIndex = i;
						break;
					}
				}
			}
			while (rs.next()) {
				// A new optgroup opens each time the group value differs from the previous row's
				// value, so rows must come ordered by that column or a label repeats. Leading rows
				// with an empty or null group value get no optgroup.
				if (nGroupIndex > 0 && !sPrevGroupName.equals(StringUtil.nullValue(rs.getString(nGroupIndex)))) {
					// The previous group is closed only if it had a non-empty label, which matches
					// when one was opened.
					if (sPrevGroupName.length() > 0) sOptions += "</optgroup>";
					sOptions += "<optgroup label=\"" + HTMLCoder.htmlEncode(StringUtil.nullValue(rs.getString(nGroupIndex))) + "\">";
					sPrevGroupName = StringUtil.nullValue(rs.getString(nGroupIndex));
				}
				sOptions += "<option value=\"" + HTMLCoder.htmlEncode(StringUtil.nullValue(rs.getString(1))) + "\"";
				for (int i = 3; i <= nCount; i++) {
					if (i == nGroupIndex) continue;
					sOptions += " " + HTMLCoder.toHTMLObjName(rsmd.getColumnName(i)) + "=\"" + HTMLCoder.htmlEncode(StringUtil.nullValue(rs.getString(i))) + "\"";
				}
				// Spaces become &nbsp; after encoding, so runs of spaces in the text stay visible
				// in the list.
				sOptions += ">" + StringUtil.replace(HTMLCoder.htmlEncode(StringUtil.nullValue(rs.getString(2))), " ", "&nbsp;");
				sOptions += "</option>";
			}
			rs.close();
		} catch (Exception e) {
			// Any exception thrown while querying or iterating appends its text and the SQL to
			// sOptions, outside any option element.
			sOptions += e.toString() + "\n相关的sql：" + sql;
			e.printStackTrace();
		}
	}

	/**
	 * Lines alternate value and label, so "1\nYes\n0\nNo" gives two options. An odd line count
	 * adds nothing at all.
	 */
	public void setListData(String sData)
	{
		// The regex matches a literal backslash followed by n, so escaped line breaks in a
		// single-line string split the same as real ones.
		sData = sData.replaceAll("\\\\n", "\n");
		String aData[] = StringUtil.split(sData, "\n");
		if(aData.length%2 != 0)
		    return;
		for(int i = 0; aData.length%2 == 0 && i < aData.length; i += 2)
		{
			sOptions += "<option value=\"" + HTMLCoder.htmlEncode(aData[i]) + "\">" + HTMLCoder.htmlEncode(aData[i+1]) + "</option>";
		}
	}

	public void setOptionsData(String sHtml)
	{
		sOptions = sHtml;
	}

	public String getInnerHTML()
	{
		if(!bGenerateInnerHTML)
		{
			if(response != null && request != null) {
				LanguageBundle lang = new LanguageBundle(request, response, "_uiformer", true);
				// The prompt goes in front of all options. Its value is sDefaultValue only when
				// custom prompt text was set.
				sOptions = (bAddPromptOption ? "<option value=\"" + (sDefaultString.length()>0?sDefaultValue:"") + "\">"
					+ (sDefaultString.length()>0?sDefaultString:lang.getString("_uiformer_select_options")) + "</option>":"") + sOptions;
			} else {
				sOptions = (bAddPromptOption ? "<option value=\"" + (sDefaultString.length()>0?sDefaultValue:"") + "\">"
					+ (sDefaultString.length()>0?sDefaultString:"-请选择-") + "</option>":"") + sOptions;
			}
			String sEncodedValue = HTMLCoder.htmlEncode(sValue);
			// Selection works by text replacement: every occurrence of value="X" gets selected
			// appended. When sValue is empty, the prompt and any other empty-valued options are
			// the ones marked.
			sOptions =  StringUtil.replace(sOptions, "value=\"" + sEncodedValue +"\"", "value=\"" + sEncodedValue +"\" selected");
			if(sEncodedValue.length()>0)
			{
		        // This second pass covers unquoted values in HTML from setOptionsData, so value=5
		        // becomes value="5" selected. Values the first pass already quoted are not matched
		        // again.
		        sOptions = StringUtil.replace(sOptions, "value=" + sEncodedValue, "value=\"" + sEncodedValue +"\" selected");
			}
			// Reached only when prompt text was set through setPromptString and the prompt was
			// turned off. This option goes in after selection marking, so it is never selected,
			// and its value and text are not encoded.
			if(sDefaultString.length()>0 && !bAddPromptOption)
			{
				sOptions =  "<option value=\"" + sDefaultValue +"\">"+sDefaultString+"</option>"+sOptions;
			}
		}		
		bGenerateInnerHTML = true;
		return sOptions;
	}
	
	public void addTextSearch(boolean bInAjaxForm)
	{
		addTextSearch(bInAjaxForm, "", "");
	}
	
	public void addTextSearch()
	{
		addTextSearch(false, "", "");
	}
	
	public void addTextSearch(String sDispAttr, String sSearchAttr)
	{
		addTextSearch(false, sDispAttr, sSearchAttr);
	}
	
	public void addTextSearch(boolean bInAjaxForm, String sDispAttr, String sSearchAttr)
	{
		this.bInAjaxForm = bInAjaxForm;
		this.sSearchCtrl = sDispAttr;
		this.sSearchAttr = sSearchAttr;
		bAddSearchCtrl = true;		
	}
	
	public void setTreeStyle(String sAttrName, int nAttrSectionLength)
	{
		this.sTreeStyleAttr = sAttrName;
		this.nTreeStyleLength = nAttrSectionLength;
	}
		
	public String getOuterHTML()
	{
		// The search script needs an element id, so an unnamed control gets a random "select_" id
		// from 0 to 65535.
		if(bAddSearchCtrl && getId().length() == 0)
			setId("select_"+(int)(Math.random()*65536));
		String sRet = super.getOuterHTML();
		if(bAddSearchCtrl)
		{
			// In an Ajax form the page function getTextSearch gets the id string. Otherwise
			// addTextSearch gets the element, along with the display and search attribute names.
			sRet += "<script language=javascript>"
						+(bInAjaxForm
						?"getTextSearch(\""+getId()+"\""
						:"addTextSearch(document.getElementById(\""+getId()+"\")")
		                +",\""+sSearchCtrl+"\",\""+sSearchAttr+"\");</script>";
		}
		// Tree styling is emitted only when an attribute name was set, with the section length (10
		// unless changed).
		if(sTreeStyleAttr.length() > 0)
			sRet += "<script language=javascript>setTreeStyle(document.getElementById(\""+getId()+"\"),\""+sTreeStyleAttr+"\","+nTreeStyleLength+");</script>";
		return sRet;
	}
	
	public void bind(String sFieldName)
	{
	    super.bind(sFieldName, Field.TYPE_STRING);
	}

	public void setValue(String sValue) {
		// Null becomes "", so encoding and text matching in getInnerHTML always work on a string.
		if(sValue == null) sValue = "";
		this.sValue = sValue;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
}
