/*
 * Builds a server-rendered data-entry form for one table row and the client script that fills it
 * in. A caller constructs it, sets the layout, keys (addIdField) and table (bind), and calls init
 * to open the form element. It then adds controls with add and finishes with generate, then
 * getInitScript and getHTML; formGenerate runs those last three in that order. Each bound control
 * adds its column to a select list and, while add runs, writes a script line holding a placeholder
 * token. generate runs one query filtered by the key values and swaps each token for the row's
 * value. It then writes the script, hidden inputs describing the form with an HMAC signature, and
 * the hidden frame the form posts into.
 */
package com.lemon.uiformer;

import com.lemon.encrypt.HmacSigner;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.DBClob;
import com.lemon.sql.Field;
import com.lemon.sql.SQLString;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.uiformer.util.ExpBindingInWebForm;
import com.lemon.web.HTMLCoder;
import com.lemon.web.LanguageBundle;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * ----------------------------------------------------------------------
 * 详细说明
 * WebForm是网页FORM，主要功能有两个，一个是表单对象的装配，一个是表单初始化脚本的生成。
 * ----------------------------------------------------------------------
 * </pre>
 */
public class WebForm extends WebDataCanvas{

	/**
	 * 不使用布局
	 */
	public static final int LAYOUT_NONE=0;

	/**
	 * 使用表格布局
	 */
	public static final int LAYOUT_TABLE=1;

	/**
	 * 使用自由布局
	 */
	public static final int LAYOUT_FREE=2;


	/**
	 * 普通FORM
	 */
	public static final int FRM_NORMAL=0;

	/**
	 * AJAX 应用FORM容器
	 */
	public static final int FRM_AJAX_CONTAINER=1;

	/**
	 * AJAX 应用FORM
	 */
	public static final int FRM_AJAX_FORM=2;


	/**
     * 索引字段
     */
    public static final int INDEX_FIELD=1;

	/**
     * 备注字段
     */
    public static final int REMARK_FIELD=2;

    /**
     * Html转义字段
     */
    public static final int HTML_FIELD=4;

	/**
     * 单选自定义查询字段
     */
    public static final int RADIO_FIELD=8;


	private static final String PREFIX="@@FIELD_VALUE_PREFIX_";
	/**
	 * Closing part of the placeholder token; it keeps NAME from matching the start of a longer
	 * name such as NAME2.
	 */
	private static final String SUFFIX="@@";
	/**
	 * Table expression passed to selectFrom. SQLString.getObjectAlias and getObjectName take it
	 * apart, so it may carry an alias.
	 */
	private String sTable="";		//表格名称
	/**
	 * Comma-separated select list, built by addSelectField as controls are added, and used by
	 * generate's query.
	 */
	private String sTableFields="";  //字段列表
	private String sBaseTable="";   //基础表格名称
	/**
	 * Key values, in the same order as sIdFields, comma-joined by addIdField. getSelectFilter and
	 * addIdFieldsHidden split this list with the same index as sIdFields.
	 */
	private String sIdValues="";	//主键字段值
	private String sIdFields="";	//主键字段列表
	/**
	 * One character per key field, "1" for numeric and "0" for string. For example, adding ID as
	 * numeric and CODE as string gives "10". It is read by position i, so it must stay aligned
	 * with sIdFields.
	 */
	private String sIdNumeric="";	//主键字段类型列表（数字型)
	private String sIdPrefix="";    //前缀
	/**
	 * Triples of control name, field type and join flag ("1" or "0"), written by addFormObject.
	 * They are emitted as _txtFormObjects and are part of the signature.
	 */
	private String sFormObjs="";	//FORM上的装配控件列表
	/**
	 * Triples of field name, field type and control class name, written by addSelectField.
	 * splitReplaceFields breaks them apart, and generate walks them three items at a time.
	 */
	private String sReplaceFields="";//需要替换的动态脚本字段列表

	/**
	 * Column names taken from join field lists by addJoinField, each preceded by a comma. A field
	 * found here is kept out of the select list and the index, remark and radio lists, and it is
	 * flagged as a join field in sFormObjs.
	 */
	private String sJoinFields="";     //不需要参与索引和生成外键的字段

	/**
	 * Built only for controls added with the INDEX_FIELD flag. Commas in the label are changed to
	 * spaces so that every group stays four items long.
	 */
	private String sIndexFields="";    //索引字段列表,格式:字段名,字段类型,控件名,标签
	private String sIndexFilters="";   //索引过滤条件
	/**
	 * Pairs of field name and type, built for controls added with REMARK_FIELD.
	 */
	private String sRemarkFields="";   //备注字段
	/**
	 * Triples of field name, type and control name, built for controls added with RADIO_FIELD.
	 */
	private String sRadioFields="";    //单选字段
	private String sRadioFilter="";    //单选条件

	/**
	 * Set by addIdField. When true, no query runs, getString returns "", and add emits no fill
	 * script.
	 */
	private boolean bNewRecord=false;  //是否是新纪录
	/**
	 * Set by generate once it has opened the row set; getString uses it to avoid opening the row
	 * set a second time.
	 */
	private boolean bRowsetOpened=false; //是否打开记录集

    private String sOtherFields=""; //其它需要选取的字段
	/**
	 * Holds the JavaScript fill statements that add appends, each containing placeholder tokens.
	 * It is not written out until generate has replaced the tokens.
	 */
	private StringBuffer bufScript=new StringBuffer();
	/**
	 * Layout mode. LAYOUT_TABLE makes init open a table, add write label and value cells, and
	 * generate close the table. Keep it unchanged between init and generate, or the table tags
	 * will not match.
	 */
	private int nLayout=LAYOUT_TABLE;
	/**
	 * Form style. FRM_AJAX_FORM puts "$wapper.fn." in front of form references and wraps the fill
	 * script in an afterAjaxLoad function. FRM_AJAX_CONTAINER makes getHTML return only a
	 * placeholder div.
	 */
	private int nStyle=FRM_NORMAL;
	private String sTableAttr="cellpadding=4 cellspacing=4"; //控件装配表的属性
	private String sLabelCellAttr="";    //控件标签所在表格单元格属性
	private String sValueCellAttr="";    //控件所在表格单元格属性
	/**
	 * Name of the client-side form object: "webForm" for form1, otherwise "webForm_" plus the form
	 * name.
	 */
	private String sWebFormName="";      //面向客户端的对象名称


	/**
	 * Name of the frame that init sets as the form's post target. generate writes an iframe with
	 * this name if the page has none.
	 */
	private String sHiddenFrameName="w_hidden";//隐藏框(用于存取数据)
	/**
	 * Comma-separated script names that getInitScript passes to $wapper.api.include. add puts
	 * "dropdown" here once when a DateBox2 is added.
	 */
	private String sExtInitScripts="";   //需要装载的扩展脚本

	/**
	 * 准备一个名称为form1的表单
	 * @param request
	 * @param response
	 */
	public WebForm(HttpServletRequest request,HttpServletResponse response){
		// Same as the three-argument constructor with the name form1, so the client object is
		// named webForm.
		this(request,response,"form1");
	}

	/**
	 * 指定表单名称
	 * @param request
	 * @param response
	 * @param sFormName
	 */
	public WebForm(HttpServletRequest request,HttpServletResponse response,String sFormName){
		super(request,response);
		this.sqlRd.setPageSize(-1);
		// The form name must be set before getWebFormObjectName runs on the next line, because
		// that method reads sFormName.
		this.sFormName=sFormName;
		this.sWebFormName=getWebFormObjectName();
		//保存到请求属性中
		request.setAttribute("_web_form_"+sFormName,this);
	}

	/**
	 * 提供HTML代码
	 */
	public String getHTML(){
		// An AJAX container outputs only an empty div with id "div_form_" plus the object name.
		// The form content is expected to be loaded into that div on the client.
		if(this.nStyle==FRM_AJAX_CONTAINER){
			request.setAttribute(this.sWebFormName+"HTML"
				,"<div id=\"div_form_"+this.sWebFormName+"\"></div>");
			return "<div id=\"div_form_"+this.sWebFormName+"\"></div>";
		}else{
			// In every other style the canvas content is returned. It is also stored as the
			// request attribute named object name plus "HTML". For FRM_AJAX_FORM, script tags are
			// re-marked from language=javascript to language=ajxscript.
			super.print("");
			//生成的对象命名规则 ->"HTML对象名"+"HTML"
			request.setAttribute(this.sWebFormName+"HTML"
				,this.nStyle!=FRM_AJAX_FORM?super.getHTML()
					:StringUtil.replace(super.getHTML(),"language=javascript","language=ajxscript"));
			//直接返回生成的HTML代码
			return this.nStyle!=FRM_AJAX_FORM?super.getHTML()
					:StringUtil.replace(super.getHTML(),"language=javascript","language=ajxscript");
		}
	}


	/**
	 * 获取初始化脚本
	 * @return 初始化脚本
	 */
	public String getInitScript(){
		// Same as getInitScript(true), so the web API wrapper script is included unless the
		// request says a grid script is already present.
		return getInitScript(true);
	}

	/**
	 * 获取初始化脚本
	 * @param bInsertWebApi 是否插入_web_api_wapper.js
	 * @return 初始化脚本
	 */
	public String getInitScript(boolean bInsertWebApi){
		// The language bundle is only used further down, and only for locales other than zh_CN.
		LanguageBundle lb=new LanguageBundle(request,response,"_web_form",true);
		String sInitScript="";
		// The request attribute PreGrid counts as "0" when absent. Only "0" together with
		// bInsertWebApi makes the method emit the web_api_wapper.js tag.
		String sGridScriptExists=StringUtil.nullValue(request.getAttribute("PreGrid"),"0");

		if(sGridScriptExists.equals("0") && bInsertWebApi)
			sInitScript+="<script language=javascript src=/_web_api/web_api_wapper.js></script>\n";

		if(this.sExtInitScripts.length()>0)
			sInitScript+="<script language=javascript>$wapper.api.include(\""+this.sExtInitScripts+"\");</script>\n";

		sInitScript+="<script language=javascript>\n";
		sInitScript+="var "+sWebFormName+"=$wapper.api.getForm(\""+this.sWebFormName+"\");\n";
		// ajax_form holds the object name only for FRM_AJAX_CONTAINER, and is empty for the other
		// styles.
		sInitScript+=sWebFormName+".ajax_form=\""+(this.nStyle==FRM_AJAX_CONTAINER?this.sWebFormName:"")+"\";\n";

		sInitScript+=sWebFormName+".sHiddenFrameName=\""+this.sHiddenFrameName+"\";\n";
		// The encrypt flag tells the client whether the hidden settings that generate writes were
		// encoded with SimpleStringCoder.jsEDFunc.
		sInitScript+=sWebFormName+".encrypt="+(this.bEncrypt?"true":"false")+";\n";

		// The global hidden frame name is only overridden when setHiddenFrame chose a name other
		// than the default w_hidden.
		if(!"w_hidden".equals(this.sHiddenFrameName)){
			sInitScript+="$wapper.sHiddenFrameName=\""+this.sHiddenFrameName+"\";\n";
		}
		//放入数据类型定义
		sInitScript+="$api.fn._wf_integer=\"0\";\n"
			+"$api.fn._wf_double=\"4\";\n"
			+"$api.fn._wf_string=\"1\";\n";

		// Translated form messages are added for every locale except language zh with country CN.
		if(!lb.getLanguage().equals("zh") || !lb.getCountry().equals("CN"))
			sInitScript+=lb.getJSResource("$api.lang.form");

		sInitScript+="</script>";
		//生成的对象命名规则 ->"HTML对象名"+"Script"
		request.setAttribute(this.sWebFormName+"Script",sInitScript);
		return sInitScript;
	}



	/**
	 * 设置布局
	 * @param nLayout
	 */
	public void setLayout(int nLayout){
		// Resets the style to FRM_NORMAL as well, so calling this after setLayout(n, style) drops
		// the AJAX style.
		setLayout(nLayout,FRM_NORMAL);
	}

	/**
	 * 设置布局
	 * @param nLayout
	 * @param nStyle
	 */
	public void setLayout(int nLayout,int nStyle){
		this.nLayout=nLayout;
		this.nStyle=nStyle;
	}

	/**
	 * 设置前缀
	 * @param sIdPrefix
	 */
	public void setIdPrefix(String sIdPrefix){
		this.sIdPrefix=sIdPrefix;
	}

	/**
	 * 设置控件装配表格布局 Attr表格表示性 LAttr标签所在表格单元格属性 VAttr
	 * 控件所在表格单元格属性
	 * @param sTableAttr
	 * @param sLabelCellAttr
	 * @param sValueCellAttr
	 */
	public void setTableLayout(String sTableAttr,String sLabelCellAttr,String sValueCellAttr){
		// A null argument leaves the current value in place, so one attribute can be changed alone
		// by passing nulls for the others.
		if(sTableAttr!=null)
			this.sTableAttr=sTableAttr;
		if(sLabelCellAttr!=null)
			this.sLabelCellAttr=sLabelCellAttr;
		if(sValueCellAttr!=null)
			this.sValueCellAttr=sValueCellAttr;
	}

	/**
	 * 获取布局
	 * @return nLayout
	 */
	public int getLayout(){
		return this.nLayout;
	}

	/**
	 * 获取表单样式
	 * @return nStyle
	 */
	public int getStyle(){
		return this.nStyle;
	}

	/**
	 * 绘图环境初始化
	 */
	public void init(){
		init("form1");
	}

	/**
	 * 绘图环境初始化
	 * @param sFormName 表单名称
	 */
	public void init(String sFormName){
		init(sFormName,"");
	}

	/**
	 * 绘图环境初始化
	 * @param sFormName 表单名称
	 * @param sFormAttr 表单属性
	 */
	public void init(String sFormName,String sFormAttr){
		// The post target is always the hidden frame. Whatever sFormAttr holds comes first, with
		// target and method added after it.
		super.beginForm(sFormName,sFormAttr+" target="+this.sHiddenFrameName+" method=post");
		// Opens the table that add fills with rows and generate closes. This means setLayout must
		// be called before init.
		if(nLayout==LAYOUT_TABLE)
			super.print("<table "+sTableAttr+">");
	}

	/**
	 * 设置隐藏窗口
	 * @param sHiddenFrameName
	 */
	public void setHiddenFrame(String sHiddenFrameName){
		this.sHiddenFrameName=sHiddenFrameName;
	}

	/**
	 * WebForm结束绘制
	 */
	public void generate(){
		if(this.nLayout==LAYOUT_TABLE)
			super.print("</table>");

		// A comma means more than one key field. Any key field not already selected then gets a
		// hidden control so its value is posted back.
		if(this.sIdFields.indexOf(",")!=-1){
			this.addIdFieldsHidden();
		}
		// The row set is closed first because getString may already have opened it, with only
		// sOtherFields selected, while controls were being added.
		this.closeRowSet();
		//下面进行记录集查询
		this.sqlRd.selectFrom(this.sTable,this.sTableFields);
		this.sqlRd.setFilter(this.getSelectFilter());

		//完成表单对象装配，生成相应脚本
		if(this.bDebug){
			//调试模式下输出SQL
			super.print(HTMLCoder.textToHtml(sqlRd.getSQL(false)+this.getError()));
		}
		// A new record never queries. Otherwise the row set is opened; if the key matches no row,
		// the next step closes it again so rs is null.
		if(!this.bNewRecord){
			this.openRowSet();
			this.bRowsetOpened=true;
			if(this.rs==null && this.bDebug)
				super.print(sError);
		}

		//不存在记录，自动关闭
		if(this.rs!=null && !this.hasMoreRow())
			this.closeRowSet();

		// Fill statements are held until now so that every placeholder can be replaced from the
		// one row read above.
		String scriptBuffer=bufScript.toString();
		String replaceFields[]=splitReplaceFields();
		LanguageBundle lb=new LanguageBundle(request,response,"_web_grid",true);

		// The list is read as name, type, class triples. If its length is not a multiple of three,
		// the loop body never runs and the tokens stay in the script.
		for(int i=0;i<replaceFields.length && replaceFields.length%3==0;i+=3){
			// The type comes from the triple's middle item, which addSelectField wrote from
			// tag.getFieldType().
			int nFieldType=Integer.parseInt(replaceFields[i+1]);
			String sFieldValue="";

			//替换数据域(字符型)
			if(nFieldType==Field.TYPE_STRING || nFieldType==Field.TYPE_INT || nFieldType==Field.TYPE_DOUBLE || nFieldType==Field.TYPE_LONG)
				sFieldValue=HTMLCoder.jsStringEncode(this.getString(replaceFields[i]));
			//替换数据域(整型)
			if(nFieldType==Field.TYPE_BOOLEAN)
				sFieldValue+=this.getInt(replaceFields[i]);
			//替换数据域(日期型)
			if(nFieldType==Field.TYPE_DATE){
				// Dates are read in YY-MM-DD form for input controls. Only Label controls are
				// reformatted with the _date_format pattern from the _web_grid bundle.
				sFieldValue=this.getDate(replaceFields[i],"YY-MM-DD");

				if(replaceFields[i+2].equals("com.lemon.uiformer.Label")){
					sFieldValue=DateUtil.getDateString(sFieldValue,lb.getString("_date_format"));
				}
			}

			//替换数据域(日期时间型)
			if(nFieldType==Field.TYPE_DATETIME){
				// Same as the date case, using the YY-MM-DD HH:MI:SS form and the
				// _date_time_format pattern for Label controls.
				sFieldValue=this.getDateTime(replaceFields[i],"YY-MM-DD HH:MI:SS");

				if(replaceFields[i+2].equals("com.lemon.uiformer.Label")){
					sFieldValue=DateUtil.getDateString(sFieldValue,lb.getString("_date_time_format"));
				}
			}

			//替换数据域（表达式）
			if(nFieldType==Field.TYPE_EXPRESSION)
				sFieldValue=HTMLCoder.jsStringEncode(this.getExpression(replaceFields[i]));

			// Replaces every token for this field, including the repeated ones that DateBox2,
			// Radio and the list controls write.
			scriptBuffer=StringUtil.replace(scriptBuffer,WebForm.PREFIX+replaceFields[i]+WebForm.SUFFIX,sFieldValue);
		}

		// For an AJAX form, the script and the hidden inputs go in a hidden div, so the markup
		// returned by getHTML does not show them.
		if(this.nStyle==FRM_AJAX_FORM)
			super.print("<div style=display:none>");

		this.beginScript();

		// The fill script for an AJAX form becomes the body of afterAjaxLoad. When no row was
		// read, it starts by resetting the form.
		if(this.nStyle==FRM_AJAX_FORM){
			super.print("$wapper.fn."+this.sWebFormName+".afterAjaxLoad=function() {");
			if(this.rs==null)
				super.print("$wapper.fn."+this.sFormName+".reset();\n");
		}

		// scriptBuffer is already a String here; this writes the script with the placeholders
		// replaced.
		super.print(scriptBuffer.toString());

		if(this.nStyle==FRM_AJAX_FORM){
			// In the AJAX case, these lines set the form name, make sure the hidden frame exists,
			// and set up the editor after loading. The frame is visible only in debug mode.
			super.print("    $wapper.fn."+this.sWebFormName+".setFormName(\""+this.sFormName+"\");\n");

			super.print("    if(!$wapper.fn.document.getElementById(\""+this.sHiddenFrameName+"\"))"
				+"{$wapper.fn.document.write(\"<iframe name="+this.sHiddenFrameName+" id="+this.sHiddenFrameName+" style=\\\"width:100%;"+(this.bDebug?"":"display:none;")+"\\\"></iframe>\");}"+(!this.bDebug?""
				:"else{$wapper.fn.document.getElementById(\""+this.sHiddenFrameName+"\").style.display=\"\";}")+"\n");

			// Editor initialisation is deferred by 500 ms, or 100 ms when $api.fn._IE() is true.
			super.print("    window.setTimeout(\"$wapper.fn."+this.sWebFormName+".dealWithDHEditor('init');\",(!$api.fn._IE()?500:100));\n");
			super.print("    $wapper.afterAjaxFormLoad(\""+this.sFormName+"\");\n");

			super.print("}");
		}

		// Closes the script block, so the hidden inputs below are written outside it.
		this.endScript();


		if(this.nStyle==FRM_AJAX_FORM)
			super.print("</div>");

		//表单控件列表
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtFormObjects value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sFormObjs):this.sFormObjs)
			,"\"","&quot;")+"\">");
		//主键字段
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIdFields value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sIdFields):this.sIdFields)
			,"\"","&quot;")+"\">");
		//前缀
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIdPrefix value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sIdPrefix):this.sIdPrefix)
			,"\"","&quot;")+"\">");
		//索引字段
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIndexFields value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sIndexFields):this.sIndexFields)
			,"\"","&quot;")+"\">");
		//索引过滤字段
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIndexFilters value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sIndexFilters):this.sIndexFilters)
			,"\"","&quot;")+"\">");
		//备注
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtRemarkFields value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sRemarkFields):this.sRemarkFields)
			,"\"","&quot;")+"\">");
		//单选字段
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtRadioFields value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sRadioFields):this.sRadioFields)
			,"\"","&quot;")+"\">");
		//单选字段过滤条件
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtRadioFilters value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sRadioFilter):this.sRadioFilter)
			,"\"","&quot;")+"\">");

		//不需要加密，客户端不需要解码
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIdValues value=\""
			+StringUtil.replace(this.sIdValues,"\"","&quot;")+"\">");
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtIdNumeric value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(this.sIdNumeric):this.sIdNumeric)
			,"\"","&quot;")+"\">");
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtTableName value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(SQLString.getObjectName(this.sTable)):SQLString.getObjectName(this.sTable))
			,"\"","&quot;")+"\">");
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtBaseTableName value=\""
			+StringUtil.replace((!this.bDebug && this.bEncrypt?SimpleStringCoder.jsEDFunc(SQLString.getObjectName(this.sBaseTable)):SQLString.getObjectName(this.sBaseTable))
			,"\"","&quot;")+"\">");
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtDebug value=\""+(this.bDebug?1:0)+"\">");
		// The data source provider is written plain in every mode.
		super.print("<input type="+(this.bDebug?"text":"hidden")+" name=_txtDataSourceProvider value=\""+this.sDataSourceProvider+"\">");
		//表单设置的签名：WebFormHandler只接受未被修改的设置
		super.print("<input type=hidden name=_txtSign value=\""+HmacSigner.sign(this.sFormObjs+"\n"+this.sIdFields+"\n"+this.sIdPrefix+"\n"
			+this.sIndexFields+"\n"+this.sIndexFilters+"\n"+this.sRemarkFields+"\n"+this.sRadioFields+"\n"+this.sRadioFilter+"\n"+this.sIdNumeric+"\n"
			+SQLString.getObjectName(this.sTable)+"\n"+SQLString.getObjectName(this.sBaseTable)+"\n"+this.sDataSourceProvider)+"\">");

		// A normal form sets its client form name after the form's inputs, and resets the form
		// when no row was read, so a new record shows defaults.
		if(this.nStyle==FRM_NORMAL){
			beginScript();

			super.print(this.sWebFormName+".setFormName(\""+this.sFormName+"\");\n");
			if(this.rs==null)
				super.print(this.sFormName+".reset();\n");

			endScript();
		}

		// Closes the form element opened by init.
		super.endForm();

		// For a normal form, the hidden frame is written after the form if the document has none.
		// It stays visible in debug mode.
		if(this.nStyle==FRM_NORMAL)
			super.print(("<script language=javascript>if(!document.getElementById(\""+this.sHiddenFrameName+"\"))"
				+"{document.write(\"<iframe name="+this.sHiddenFrameName+" id="+this.sHiddenFrameName+" style=\\\"width:100%;"+(this.bDebug?"":"display:none;")+"\\\"></iframe>\");}"+(!this.bDebug?""
				:"else{document.getElementById(\""+this.sHiddenFrameName+"\").style.display=\"\";}")+"</script>\n"));

		//关闭rs，释放ps
		this.closeRowSet();

		//延迟初始化DHEditor
		if(this.nStyle==FRM_NORMAL)
			super.print(("<script language=javascript>window.setTimeout(\""+this.sWebFormName+".dealWithDHEditor('init');\",(!$api.fn._IE()?500:100));</script>"));


	}

	/**
	 * WebForm 完整流程生成
	 */
	public void formGenerate(){
		//绘制表单内容
		this.generate();
		//获取脚本初始化
		this.getInitScript();
		//获取表单HTML
		this.getHTML();
	}

	/**
	 * 添加一个HTML标签对象
	 * @param tag 要添加的HTML标签对象
	 */
	public void add(HTMLTag tag){
		// Adds the control with no label and no flags; no table row is started, so the control
		// goes into whatever cell is open.
		add(tag,"");
	}

	/**
	 * 添加一个HTML标签对象
	 * @param tag 要添加的HTML标签对象
	 * @param sLabel 标签
	 */
	public void add(HTMLTag tag,String sLabel){
		// Flags default to 0, so the control joins none of the index, remark or radio lists.
		add(tag,sLabel,0);
	}

	/**
	 * 添加一个HTML标签对象
	 * @param tag 要添加的HTML标签对象
	 * @param sLabel 标签
	 * @param nFlag 标记
	 */
	public void add(HTMLTag tag,String sLabel,int nFlag){
		//DateBox2需要装载下拉扩展脚本
		if(tag.getClass().getName().equals("com.lemon.uiformer.DateBox2") && this.sExtInitScripts.indexOf("dropdown")==-1)
			this.sExtInitScripts+=(this.sExtInitScripts.length()==0?"":",")+"dropdown";

		//首先做语言转换
		if(this.bUseLanguage){
			// Translates the label, and the Button value, CheckBox label or Radio label, through
			// getLanguageExp, but only when bUseLanguage is set. Empty inner values are left
			// alone.
			sLabel=StringUtil.nullValue(super.getLanguageExp(sLabel));

			//Button兼容改进
			if(tag.getClass().getName().equals("com.lemon.uiformer.Button")){
				Button bt=(Button)tag;
				String sButtonValue=bt.getValue();
				if(sButtonValue.length()>0)
					bt.setValue(super.getLanguageExp(sButtonValue));
			}

			//checkbox兼容改进
			if(tag.getClass().getName().equals("com.lemon.uiformer.CheckBox")){
				CheckBox cb=(CheckBox)tag;
                String sLabelValue=cb.getLabel();
				if(sLabelValue.length()>0)
					cb.setLabel(super.getLanguageExp(sLabelValue));
			}

            //radio兼容改进
			if(tag.getClass().getName().equals("com.lemon.uiformer.Radio")){
				Radio rd=(Radio)tag;
				String sLabelValue=rd.getLabel();
				if(sLabelValue.length()>0)
					rd.setLabel(super.getLanguageExp(sLabelValue));
			}
		}

		// Labels only show data. They get an innerHTML script but are never added to the form
		// object, index, remark or radio lists.
		boolean bLabel=tag.getClass().getName().equals("com.lemon.uiformer.Label");
		String []exp={"+","-","*","/","(",")","?",":"};
		//字段名中含运算符时按表达式处理
		for(int ai=0;ai<exp.length;ai++){
			// A field name containing any of these characters is treated as an expression. For
			// example, "PRICE*QTY" gets TYPE_EXPRESSION, and its value later comes from
			// getExpression.
			if(tag.getFieldName().indexOf(exp[ai].charAt(0))!=-1){
				tag.setFieldType(Field.TYPE_EXPRESSION);
				break;
			}
		}

		// Expression fields are not registered as form objects, so they are never posted back as
		// columns.
		boolean bExp=tag.getFieldType()==Field.TYPE_EXPRESSION?true:false;

		// In table layout a non-empty label starts a new row with a label cell and a value cell.
		// In other layouts the label is written inline. With an empty label, no row is started.
		if(sLabel.length()>0){
			if(this.nLayout==LAYOUT_TABLE)
				super.print("<tr><td "+this.sLabelCellAttr+">"+sLabel+"<td "+this.sValueCellAttr+">");
			else
				super.print(sLabel);
		}

		if(tag.getClass().getName().equals("com.lemon.uiformer.Select")){
			Select selectTag=(Select)tag;
			// Select controls get the request and response before they are written into the
			// canvas.
			selectTag.setRequest(this.request);
			selectTag.setResponse(this.response);
		}

		// DHEditor names are collected in sDHEditorList, one per line, for the deferred
		// dealWithDHEditor('init') call in generate.
		if(tag.getClass().getName().equals("com.lemon.uiformer.DHEditor"))
			super.print("<script language=javascript>"+this.sWebFormName+".sDHEditorList+=\""+tag.getName()+"\\n\";</script>");

		// In edit mode, a TextArea or DHEditor bound to CLOB or TEXT is not written here. It is
		// written further down, after its value has been read with getCLOB.
		if(tag.getClass().getName().equals("com.lemon.uiformer.TextArea")
				|| tag.getClass().getName().equals("com.lemon.uiformer.DHEditor")){
			//修改状态下，大字段数据不在这儿做
			if(this.bNewRecord || !(tag.getFieldType()==Field.TYPE_CLOB || tag.getFieldType()==Field.TYPE_TEXT))
				super.add(tag);
		}else
			super.add(tag);

		// A control without a field name is written but not tracked, so no query column,
		// placeholder or form object entry is created.
		if(tag.getFieldName().length()==0)
			return;   //未绑定字段，不追踪域属性

		// Flags are bits and can be combined, for example INDEX_FIELD|REMARK_FIELD = 3. Each list
		// accepts only string, int or long fields that are not join fields.
		if((nFlag&INDEX_FIELD)==INDEX_FIELD && !bLabel && !ifExistItem(this.sJoinFields,tag.getFieldName())
				&& (tag.getFieldType()==Field.TYPE_STRING || tag.getFieldType()==Field.TYPE_INT || tag.getFieldType()==Field.TYPE_LONG))
			this.sIndexFields+=(this.sIndexFields.length()==0?"":",")+tag.getFieldName()+","+tag.getFieldType()+","+tag.getName()+","+StringUtil.replace(sLabel,",", " ");

		if((nFlag&REMARK_FIELD)==REMARK_FIELD && !bLabel && !ifExistItem(this.sJoinFields,tag.getFieldName())
				&& (tag.getFieldType()==Field.TYPE_STRING || tag.getFieldType()==Field.TYPE_INT || tag.getFieldType()==Field.TYPE_LONG))
			this.sRemarkFields+=(this.sRemarkFields.length()==0?"":",")+tag.getFieldName()+","+tag.getFieldType();

		if((nFlag&RADIO_FIELD)==RADIO_FIELD && !bLabel && !ifExistItem(this.sJoinFields,tag.getFieldName())
				&& (tag.getFieldType()==Field.TYPE_STRING || tag.getFieldType()==Field.TYPE_INT || tag.getFieldType()==Field.TYPE_LONG))
			this.sRadioFields+=(this.sRadioFields.length()==0?"":",")+tag.getFieldName()+","+tag.getFieldType()+","+tag.getName();

		//新记录，不做填数据处理
		if(this.bNewRecord){
			if(!bLabel && !bExp){
				// A new record only registers the control so it is posted back. No fill script is
				// written and no column is selected.
				addFormObject(tag.getName(),tag.getFieldType(),ifExistItem(this.sJoinFields,tag.getFieldName()));
			}
			return;
		}

		//######以下代码涉及控件类型的解析

		String drivedName=PREFIX+tag.getFieldName()+SUFFIX;

		if(tag.getClass().getName().equals("com.lemon.uiformer.TextBox")
				|| tag.getClass().getName().equals("com.lemon.uiformer.Select")
				|| tag.getClass().getName().equals("com.lemon.uiformer.DateBox")
				|| tag.getClass().getName().equals("com.lemon.uiformer.Hidden")
				|| (tag.getClass().getName().equals("com.lemon.uiformer.TextArea") && tag.getFieldType()!=Field.TYPE_CLOB && tag.getFieldType()!=Field.TYPE_TEXT)){

			// Plain value controls get value set to the token. A TextArea only lands here when its
			// type is neither CLOB nor TEXT.
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=\""+drivedName+"\";");

			// If the value matches no option, selectedIndex is -1 and the first option is chosen
			// instead.
			if(tag.getClass().getName().equals("com.lemon.uiformer.Select"))
				bufScript.append("if("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").selectedIndex==-1"
						+"){"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").selectedIndex=0;}\n");
		}

		if(tag.getClass().getName().equals("com.lemon.uiformer.DateBox2")){
			// The date box gets only the part before the first space. For example, "2020-01-02
			// 10:00:00" gives "2020-01-02".
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=(\""+drivedName+"\".indexOf(\" \")==-1?\""+drivedName+"\":\""+drivedName+"\".substring(0,\""+drivedName+"\".indexOf(\" \")));");
			// The time part is passed through to a separate object only when getTimePart returns a
			// name without a colon.
			String timePartName=((DateBox2)tag).getTimePart();
			//时间部分不含冒号时视为对象名称，直接设置值
			if(timePartName.indexOf(':')==-1)
				bufScript.append(timePartName+".setValue(\""+drivedName+"\");");
		}


		//单选按钮处理
		if(tag.getClass().getName().equals("com.lemon.uiformer.Radio")){
			// elements.namedItem returns a collection when several radios share the name. The else
			// branch handles the other case by reaching the control as a form property and looping
			// over it.
			bufScript.append("if("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\")"+".length){\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").length;i++){\n");
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\")[i].checked=(\""+drivedName+"\"==" +
					(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\")[i].value);\n}\n");
			bufScript.append("}\nelse{\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+"."+tag.getName()+".length;i++){\n");
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+"."+tag.getName()+"[i].checked=(\""+drivedName+"\"==" +
					(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+"."+tag.getName()+"[i].value);\n}\n");
			bufScript.append("}\n");
		}
		//单选列表处理
		if(tag.getClass().getName().equals("com.lemon.uiformer.SelectRadio")){
			//IE11兼容处理
			bufScript.append("if($api.fn._IE11()){\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"].length;i++){\n");
			bufScript.append("if(\""+drivedName+"\"=="+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"][i].value){\n");
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"][i].checked=true;" +
					(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\""+tag.getName()+"\"].value=" +
					"\""+drivedName+"\"}else {"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"][i].checked=false;}"
					+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"][i].style.borderBottom=("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"rdo"+tag.getName()+"\"][i].checked?\"1px blue dashed\":\"none\");\n}\n");

			bufScript.append("}\nelse{\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+".length;i++){\n");
			bufScript.append("if(\""+drivedName+"\"=="+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+"[i].value){\n");
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+"[i].checked=true;" +
					(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=" +
					"\""+drivedName+"\"}else {"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+"[i].checked=false;}"
					+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+"[i].style.borderBottom=("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".rdo"+tag.getName()+"[i].checked?\"1px blue dashed\":\"none\");\n}\n");
			bufScript.append("}\n");

		}
		//多选列表处理
		if(tag.getClass().getName().equals("com.lemon.uiformer.SelectCheckBox")){
			//IE11兼容处理
			bufScript.append("if($api.fn._IE11()){\n");
			bufScript.append("if("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"].length==null){\n"
				+"if((\","+drivedName+",\").indexOf(\",\"+"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"].value+\",\")!=-1){\n"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"].checked=true;"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=setValueBySplit("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value,\""+drivedName+"\",true);"
				+"}\n}\nelse{\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"].length;i++){\n");
			bufScript.append("if((\","+drivedName+",\").indexOf(\",\"+"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"][i].value+\",\")!=-1){\n"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements[\"chk"+tag.getName()+"\"][i].checked=true;"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=setValueBySplit("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value,\""+drivedName+"\",true);"
				+"}\n}\n}\n");

			bufScript.append("}\nelse{\n");
			bufScript.append("if("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\").length==null){\n"
				+"if((\","+drivedName+",\").indexOf(\",\"+"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\").value+\",\")!=-1){\n"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\").checked=true;"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=setValueBySplit("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value,\""+drivedName+"\",true);"
				+"}\n}\nelse{\n");
			bufScript.append("for(var i=0;i<"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\").length;i++){\n");
			bufScript.append("if((\","+drivedName+",\").indexOf(\",\"+"+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\")[i].value+\",\")!=-1){\n"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\"chk"+tag.getName()+"\")[i].checked=true;"
				+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value=setValueBySplit("+(this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").value,\""+drivedName+"\",true);"
				+"}\n}\n}\n");
			bufScript.append("}\n");
		}
		//复选框
		if(tag.getClass().getName().equals("com.lemon.uiformer.CheckBox")){
			// A checkbox is checked only when the value is exactly "1".
			bufScript.append((this.nStyle==FRM_AJAX_FORM?"$wapper.fn.":"")+this.sFormName+".elements.namedItem(\""+tag.getName()+"\").checked=(\""+drivedName+"\"==\"1\");\n");
		}
		//标签默认做HTML编码，HTML_FIELD时原样输出
		if(bLabel){
			// The label's innerHTML is set through its element id. The value is HTML-encoded on
			// the client unless the HTML_FIELD flag was given.
			String conditionExp=("\""+drivedName+"\"");
			if((nFlag&HTML_FIELD)!=HTML_FIELD)
				conditionExp="$api.fn.htmlEncode(\""+drivedName+"\")";

			bufScript.append("document.getElementById(\""+tag.getId()+"\").innerHTML="+conditionExp+";\n");
		}

		//大字段直接读取数据
		if(tag.getClass().getName().equals("com.lemon.uiformer.TextArea")
				&& (tag.getFieldType()==Field.TYPE_CLOB || tag.getFieldType()==Field.TYPE_TEXT)){
			// A large-text value is read by a separate query on the key filter, set on the
			// control, and only then written. Nothing is added to the main select list for it.
			TextArea taTag=(TextArea)tag;
			taTag.setValue(this.getCLOB(taTag.getFieldName()));
			super.add(taTag);
		}else if(tag.getClass().getName().equals("com.lemon.uiformer.DHEditor")
				&& (tag.getFieldType()==Field.TYPE_CLOB || tag.getFieldType()==Field.TYPE_TEXT)){
			DHEditor dhTag=(DHEditor)tag;
			dhTag.setValue(this.getCLOB(dhTag.getFieldName()));
			super.add(dhTag);
		}else
			this.addSelectField(tag);

		if(!bLabel && !bExp)
			addFormObject(tag.getName(),tag.getFieldType(),ifExistItem(this.sJoinFields,tag.getFieldName()));
	}

	/**
	 * 添加面板对象[如果是表格布局，则自动换行]<br>
	 * ---情况说明---<br>
	 * 1)对于表格布局，Panel对象换行添加，占用两列<br>
	 * 2)对于自由布局，Panel对象直接添加<br>
	 * @param panel 要添加的面板
	 */
	public void add(Panel panel){
		if(this.nLayout!=LAYOUT_TABLE)
			super.add(panel);
		else{
			// In table layout the panel fills a full-width row, and each child is passed to add in
			// turn. In other layouts the panel is handed to the canvas as it is.
			panel.setCanvas(this);
			//占用两列，换行插入
			print("<tr><td colspan=2 "+panel.getAttributes()+">");
			for(int i=0;i<panel.getObjectCount();i++)
				add(panel.getObject(i));
		}
	}

	/**
	 * 绑定数据表
	 * @param sTable 表名
	 */
	public void bind(String sTable){
		bind(sTable,"");
	}

	/**
	 * 绑定要进行操作的表，并指定附加选取的字段
	 * @param sTable 表名
	 * @param sOtherFields 要附加的字段
	 */
	public void bind(String sTable,String sOtherFields){
		// Also resets the base table to the same name. A later setBaseTable call can override it.
		this.sTable=sTable;
		this.sBaseTable=sTable;
        // Extra fields are selected only by the lazy query in getString. generate's query uses
        // sTableFields instead.
        this.sOtherFields=sOtherFields;
	}

	/**
	 * 设置基础表格
	 * @param sBaseTable 基础表格
	 */
    public void setBaseTable(String sBaseTable){
    	this.sBaseTable=sBaseTable;
    }

	/**
	 * 获取基础表格
	 * @return 基础表格
	 */
	public String getBaseTable(){
		return this.sBaseTable;
	}

	/**
	 * 进行表连接
	 *
	 * @param table 表格名
	 * @param fields 字段列表
	 * @param on 连接条件
	 * @param join 连接类型
	 */
	public void join(String table,String fields,String on,String join){
	  super.join(table,fields,on,join);
	  // The joined fields are recorded as join fields, so later controls bound to them are not
	  // added to the main select list.
	  this.addJoinField(fields);
	}


	/**
	 * 添加一个主键字段
	 * @param sFieldName 字段名
	 */
	public void addIdField(String sFieldName){
		// The overloads fill in defaults. Without a default value, an int key counts as numeric
		// and a String default makes the key a string.
		addIdField(sFieldName,true);
	}

	/**
	 * 添加一个主键字段
	 * @param sFieldName 字段名
	 * @param bNumeric 是否是数字类型
	 */
	public void addIdField(String sFieldName,boolean bNumeric){
		addIdField(sFieldName,"",bNumeric);
	}

	/**
	 * 添加一个主键字段
	 * @param sFieldName 字段名
	 * @param nDefaultValueForNewRecord 字段缺省值
	 */
	public void addIdField(String sFieldName,int nDefaultValueForNewRecord){
		addIdField(sFieldName,nDefaultValueForNewRecord+"",true);
	}

	/**
	 * 添加一个主键字段
	 * @param sFieldName 字段名
	 * @param sDefaultValueForNewRecord 字段缺省值（如果不希望生成新记录，本参数一定要传入）
	 */
	public void addIdField(String sFieldName,String sDefaultValueForNewRecord){
		addIdField(sFieldName,sDefaultValueForNewRecord,false);
	}

	/**
	 * 添加一个主键字段
	 * @param sFieldName 字段名
	 * @param sDefaultValueForNewRecord 字段缺省值
	 * @param bNumeric 是否是数字类型
	 */
	public void addIdField(String sFieldName,String sDefaultValueForNewRecord,boolean bNumeric){
		// Computed before sIdFields grows, so the first key adds no leading comma to sIdValues.
		boolean bAppended=sIdFields.length()!=0; //是否是已经追加的字段

		this.sIdFields+=(this.sIdFields.length()==0?"":",")+sFieldName;
		this.sIdNumeric+=bNumeric?"1":"0";

		// The request parameter named after the field wins. The default is used only when the
		// parameter is null.
		String sIdValue=StringUtil.nullValue(this.request.getParameter(sFieldName),sDefaultValueForNewRecord);

		if(bNumeric){
			// An empty numeric key becomes -1. Either way, a key of -1 marks a new record. A
			// string key marks a new record only when it is empty.
			if(sIdValue.length()==0)
				sIdValue="-1";
			//如果字段为-1，或者为空，表格初始化为空白表格
			this.bNewRecord=this.bNewRecord || sIdValue.equals("-1");
		}else
			this.bNewRecord=this.bNewRecord || sIdValue.equals("");

		//多关键字的情况
		if(this.sIdFields.indexOf(",")!=-1)
			this.bNewRecord=false;

		this.sIdValues+=(bAppended?",":"")+sIdValue;
	}

	/**
	 * 获取字符串型的值
	 * @param sFieldName 字段名
	 * @return 字段名对应的数据值
	 */
	public String getString(String sFieldName){
		// Can be called while controls are still being added. It opens the row set on demand and
		// moves it to the first row, selecting only sOtherFields.
		if(this.bNewRecord)
			return "";

		if(!this.bRowsetOpened && this.rs==null){
			this.sqlRd.setFilter(this.getSelectFilter());
			this.sqlRd.selectFrom(this.sTable,sOtherFields);
			this.openRowSet();
			//移动到第一行
			this.hasMoreRow();
		}

		return super.getString(sFieldName);
	}

	/**
	 * 获取CLOB型数据
	 * @param sFieldName 字段名
	 * @return 字段对应值
	 */
	public String getCLOB(String sFieldName){
		// Runs its own select of just this column, filtered by the key filter. Errors are added to
		// sError rather than thrown, and a missing value becomes "" through nullValue.
		DBClob clob=DBClob.getInstance(this.sqlRd.getConnectionConfig());
		String sValue=clob.read("select "+sFieldName+" from "+this.sTable
				+" where "+this.getSelectFilter());
		if(clob.getError().length()>0)
			this.sError+=clob.getError();
		return StringUtil.nullValue(sValue);
	}

	/**
	 * 是否是新记录
	 * @return 是否是新记录
	 */
	public boolean isNewRecord(){
		return this.bNewRecord;
	}

	/**
	 * 获取客户端表单对象名称
	 * @return 客户端表单对象名称
	 */
	public String getWebFormObjectName(){
		return getWebFormObjectName(this.sFormName);
	}

	/**
	 * 获取客户端表单对象名称
	 * @param sFormName 表单名称
	 * @return 客户端表单对象名称
	 */
	private String getWebFormObjectName(String sFormName){
		// The check ignores case, so "FORM1" also maps to webForm.
		if(sFormName.equalsIgnoreCase("form1"))
			return "webForm";
		else
			return "webForm_"+sFormName;
	}

	/**
	 * 设置索引字段的过滤条件
	 * @param sFieldName 字段名称
	 * @param sFilter 索引过滤串
	 */
	public void setIndexFilter(String sFieldName,String sFilter){
		// Each call adds a query-string piece. For example, DEPT with filter x gives
		// "&DEPT_index_filter=x". These pieces are sent as _txtIndexFilters and signed.
		this.sIndexFilters+="&"+sFieldName+"_index_filter="+sFilter;
	}

	/**
	 * 设置单选字段的过滤条件
	 * @param sFieldName 字段名
	 * @param sFilter 过滤条件
	 */
	public void setRadioFilter(String sFieldName,String sFilter){
		// Each call adds a query-string piece, for example "&LEADER_radio_filter=x".
		this.sRadioFilter+="&"+sFieldName+"_radio_filter="+sFilter;
	}
	/////******private methods******************************************************/////

	private void addSelectField(HTMLTag tag){
		String sFieldName=tag.getFieldName();
		int nFieldType=tag.getFieldType();

		// A field goes into the select list only if it is missing from both the table fields and
		// the join fields. For an expression, each field the expression refers to is added
		// instead, unless it is already there (compared without case).
		if(!ifExistItem(this.sTableFields+this.sJoinFields,sFieldName) && !ifExistItem(this.sJoinFields,sFieldName)){
			if(nFieldType!=Field.TYPE_EXPRESSION){
				this.sTableFields+=(this.sTableFields.length()==0?"":",")+sFieldName;
			}else{
				ExpBindingInWebForm ebwf=new ExpBindingInWebForm();
				ebwf.parse(tag.getFieldName());
				String sFields[]=ebwf.getFieldsInExp();

				for(int i=0;i<sFields.length;i++){
					if(sFields[i].length()>0
						&& (","+this.sTableFields.toLowerCase()+",").indexOf(","+sFields[i].toLowerCase()+",")==-1
						&& (","+this.sJoinFields.toLowerCase()+",").indexOf(","+sFields[i].toLowerCase()+",")==-1
					)
						this.sTableFields+=(this.sTableFields.length()==0?"":",")+sFields[i];
				}
			}
		}

		// Each field name gets one triple, compared without case, so the placeholder loop in
		// generate handles it once.
		if((","+this.sReplaceFields.toUpperCase()+",").indexOf(","+sFieldName.toUpperCase()+",")==-1)
			this.sReplaceFields+=(this.sReplaceFields.length()==0?"":",")+sFieldName
				+","+nFieldType+","+tag.getClass().getName();
	}

	/**
	 * Reduces a join's select list to bare column names. Each comma outside double quotes ends an
	 * item; the item's name is what follows its last space, or if there is none, its first dot.
	 * For example, "b.NAME AS DN,b.CODE,AGE" adds ",DN,CODE,AGE".
	 */
	private void addJoinField(String sFields){
    	String sField="";
    	boolean bParseFuncOut=true;  //是否在双引号外
    	int nFuncNestLevel=0;        //括号嵌套层次

    	for(int i=0;i<sFields.length();i++){
    		char cChar=sFields.charAt(i);
    		if(cChar=='\"')
    			bParseFuncOut=!bParseFuncOut;
    		if(bParseFuncOut && cChar=='(')
    			nFuncNestLevel++;
    		if(bParseFuncOut && cChar==')')
    			nFuncNestLevel--;

    		// The last character closes the final item even if it is not a comma, so that
    		// character is added to the item first.
    		if(bParseFuncOut && cChar==',' || i==sFields.length()-1){
    			if(cChar!=',')
    				sField+=cChar;

    			int nPoint=sField.lastIndexOf(' ');
    			if(nPoint==-1)
    				nPoint=sField.indexOf('.');


    			String sSingleField=sField.substring(nPoint+1);
    			if(sSingleField.indexOf(' ')!=-1)
    				sSingleField=sSingleField.substring(sSingleField.lastIndexOf(' ')+1);

    			//加入域列表
    			this.sJoinFields+=","+sSingleField;

    			sField="";
    		}else
    			sField+=cChar;
    	}
    }

	/**
	 * 添加表单对象列表
	 * @param sFieldName 字段名
	 * @param nFieldType 字段类型
	 * @param bJoinTable 是否为联合表
	 */
	private void addFormObject(String sFieldName,int nFieldType,boolean bJoinTable){
		// The check is case-insensitive and matches whole comma-separated items, so adding the
		// same control name twice records it once.
		if(!ifExistItem(this.sFormObjs,sFieldName))
			this.sFormObjs+=(this.sFormObjs.length()>0?",":"")+sFieldName+","+nFieldType+","+(bJoinTable?"1":"0");
	}

	/**
	 * Builds the WHERE text from the key lists, one condition per key, joined with " and ". Each
	 * key gets the table alias in front of it. Single quotes are doubled. A value is left unquoted
	 * only when its sIdNumeric flag is "1" and it looks like a number. For example, ID,CODE with
	 * values 5,a'b and flags "10" gives alias.ID=5 and alias.CODE='a''b'.
	 */
	private String getSelectFilter(){
		String sSelectFilter="",sValue="";
		String sTableAlias=SQLString.getObjectAlias(this.sTable);
		String[] sIds=StringUtil.split(this.sIdFields,",");
		String[] sIdVs=StringUtil.split(this.sIdValues,",");
		for(int i=0;i<sIds.length;i++){
			if(sIds[i].length()==0)
				continue;
			// The value list is read by the same index as the key list, so sIdValues must hold one
			// item per key.
			String sIdV=StringUtil.replace(StringUtil.nullValue(sIdVs[i]),"'","''");
			//非数字的值按字符串处理，防止注入
			boolean bNumeric=this.sIdNumeric.substring(i,i+1).equals("1") && sIdV.matches("-?\\d+(\\.\\d+)?");
			sSelectFilter+=(i==0?"":" and ")+sTableAlias+"."+sIds[i]+"="+(bNumeric?"":"'")+sIdV+(bNumeric?"":"'");
		}

		return sSelectFilter;
	}

	private void addIdFieldsHidden(){
		String[] sIds=StringUtil.split(this.sIdFields,",");
		String[] sIdVs=StringUtil.split(this.sIdValues,",");
		for(int i=0;i<sIds.length;i++){
			if(ifExistItem(this.sTableFields,sIds[i]))
				continue;
			// The numeric flag is read by position, so sIdNumeric must have a character for every
			// key.
			boolean bNumeric=this.sIdNumeric.substring(i,i+1).equals("1");
			Hidden hdn=new Hidden(sIdVs[i]);
			hdn.bind(sIds[i],bNumeric?Field.TYPE_INT:Field.TYPE_STRING);
			this.add(hdn);
		}
	}


	/**
	 * 转化需要替换的字段
	 * @return 需要替换的字段数组
	 */
	private String[] splitReplaceFields(){
		// Splits sReplaceFields on commas, but only outside single quotes and outside parentheses.
		// This keeps an expression field name such as "NVL(A,0)" as one item, so the name, type,
		// class triples stay aligned.
		Vector vField=new Vector();
		boolean bExpInStr=false;    //是否在单引号内
		int nFuncNestLevel=0;        //括号嵌套层次

		char []ch=sReplaceFields.toCharArray();
		String sField="";

		for(int i=0;i<ch.length;i++){
			if(ch[i]=='\'')
				bExpInStr=!bExpInStr;
			if(!bExpInStr && ch[i]=='(')
				nFuncNestLevel++;
			if(!bExpInStr && ch[i]==')')
				nFuncNestLevel--;

			if(!bExpInStr && nFuncNestLevel==0 && ch[i]==',' || i==ch.length-1){

				// The final character has no comma after it, so it is added before the last item
				// is stored.
				if(i==ch.length-1)
					sField+=ch[i];

				vField.add(sField);
				sField="";
			}else
				sField+=ch[i];
		}

		String []fields=new String[vField.size()];
		vField.toArray(fields);

		return fields;
	}

	/**
	 * Tests whole-item membership in a comma list, ignoring case, by wrapping both the list and
	 * the item in commas. For example, "A,BC" contains "bc" but not "B".
	 */
	private boolean ifExistItem(String sList,String sItem){
		String sFields=","+sList+",";
		sItem=","+sItem+",";

		return sFields.toLowerCase().indexOf(sItem.toLowerCase())!=-1;
	}
}
