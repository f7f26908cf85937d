/*
 * Builds an HTML list table, its paging controls and its client-side script from a query result,
 * on top of WebDataCanvas. Callers set style, columns and id fields, then loop on hasMoreRow().
 * Its first call opens the row set; each later call writes the previous record's cells, then
 * advances and fills column values for the new record. Joins of type "async join" are kept per
 * alias as DataCellBlock objects bound to columns and fed through onGridRowChange and
 * onGridOutput. getHTML() closes the table, adds page remarks and script, stores the result as a
 * request attribute and clears the block maps.
 */
package com.lemon.uiformer;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.Field;
import com.lemon.sql.SQLString;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.uiformer.util.AsyncExpCheck;
import com.lemon.web.HTMLCoder;
import com.lemon.web.LanguageBundle;
import com.lemon.web.WebConfig;

import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 表视图
 * 列表界面生成器，生成数据库记录列表的前台代码<br>
 * WebGrid对查询结果集进行封装，用户提供查询语句，由WebGrid执行查询，生成列表界面、分页信息及相关脚本。<br>
 */

public class WebGrid extends WebDataCanvas {

	/**
	 * 不带样式，没有线
	 */
	public static final int TBL_NORMAL = 0x1;
	/**
	 * 带标题行的列表
	 */
	public static final int TBL_HEADER = 0x2;
	/**
	 * 带整行样式，奇偶行分色
	 */
	public static final int TBL_ROW = 0x4;
	/**
	 * 带单选行
	 */
	public static final int TBL_SELECT = 0x8;
	/**
	 * 带多选行
	 */
	public static final int TBL_MULTISELECT = 0x10;
	/**
	 * 带可链接行，链接为编辑行的连接
	 */
	public static final int TBL_LINK = 0x20;
	/**
	 * 每行前带单选框
	 */
	public static final int TBL_RADIO = 0x40;
	/**
	 * 每行前带复选框
	 */
	public static final int TBL_CHECKBOX = 0x80;
	/**
	 * 允许选中文本
	 */
	public static final int TBL_TEXT_SELECT = 0x100;
	/**
	 * 不加载脚本
	 */
	public static final int TBL_NO_GRID_SCRIPT = 0x200;
	/**
	 * AJAX列表
	 */
	public static final int TBL_AJAX_GRID = 0x400;
	/**
	 * AJAX容器
	 */
	public static final int TBL_AJAX_CONTAINER = 0x800;

	/**
	 * 用户指定
	 */
	public static final int PR_USER = 1;
	/**
	 * 默认方式，使用页锚点及简短页信息
	 */
	public static final int PR_DEFAULT = 2;
	/**
	 * 页锚点
	 */
	public static final int PR_ANCHOR = 2;
	/**
	 * 页锚点（小）
	 */
	public static final int PR_ANCHOR_SMALL = 3;
	/**
	 * 页下拉列表
	 */
	public static final int PR_SELECT = 4;
	/**
	 * 页文本框
	 */
	public static final int PR_TEXTBOX = 5;
	/**
	 * AJAX方式
	 */
	public static final int PR_AJAX = 6;
	/**
	 * 查询字符串标识，filterFromRequest的过滤表达式中的此标识将被替换为请求参数的值。
	 */
	public static final String QUERYSTRING = "_REQUEST_QUERYSTRING_VALUE_";

	/**
	 * Bitmask of TBL_ flags tested with (nTableStyle & flag) == flag everywhere; the constructor
	 * seeds it from configuration, and setStyle() adds the implied selection flags.
	 */
	private int nTableStyle = 0;

	/**
	 * One of the PR_ constants that chooses which paging widget getPageRemark() writes; PR_DEFAULT
	 * and PR_ANCHOR share the value 2, so they behave identically.
	 */
	private int nPageRemark = PR_DEFAULT;

	/**
	 * HTML attributes placed on the single cell of the page remark table.
	 */
	private String sPageRemarkAttr = " align=right style=\"padding-top:20px\"";

	/**
	 * Text of the full-width row shown when neither data rows nor custom rows were written; the
	 * constructor loads it from the "_web_grid" language bundle.
	 */
	private String sNoRowsRemark = "";

	/**
	 * The "_default_attr=1" marker lets beginListTable() shrink cellpadding from 3 to 1 for
	 * checkbox or radio grids, but only while the caller has not replaced this default string.
	 */
	private String sTableAttr = " width=100% cellpadding=3 _default_attr=1 cellspacing=1 ";

	/**
	 * Records sharing one <tr>; above 1, addDataColumn() writes no header cell, hasMoreRow()
	 * repeats the titles instead, and per-row checkboxes, row clicks and double-click editing are
	 * skipped.
	 */
	private int nRecordsPerRow = 1;

	/**
	 * Prefix for CSS classes, extended with _header, _row0/_row1, _link, _order and _row_selected.
	 */
	private String sTableCSS = "list_table";

	/**
	 * DataColumn objects in display order; the position here is the index addDataColumn() returns
	 * and getColumn() takes.
	 */
	private Vector vecColumn = null;

	/**
	 * Number of records advanced by hasMoreRow(); after a successful call it is the 1-based number
	 * of the current record, so getRowIndex() subtracts 1.
	 */
	private int nRowIndex = 0;

	/**
	 * Attribute text for the first <td> of the row being written; fillColumnData() resets it per
	 * record and addColumnData() clears it after output.
	 */
	private String sRowData = "";

	/**
	 * Extra <tr> attributes for the next written row, built by addRowAttribute() and cleared once
	 * the row is printed.
	 */
	private String sRowAttribute = "";

	/**
	 * Comma-separated id field names, kept free of case-insensitive duplicates; their values go
	 * into each row and the list goes to the script object via setIdFields.
	 */
	private String sIdFields = "";

	private String sPrevIdValue = "";

	/**
	 * True between the first advance of hasMoreRow() and the end of the rows; during that time the
	 * overridden print() drops caller output, while this class writes through super.print().
	 */
	private boolean bReadingColumn = false;

	/**
	 * When false, hasMoreRow() neither fills column values nor writes rows or queued custom rows,
	 * leaving row output to the caller.
	 */
	private boolean bAutoFillData = true;

	/**
	 * Comma-separated fields that setOrder() treats as ordered id fields.
	 */
	private String sIdFieldsInOrder = "";

	/**
	 * HTML queued by addCustomRow(); written before the next auto-filled row or in getHTML(), and
	 * cleared by addColumnData().
	 */
	private String sCustomRow = "";

	/**
	 * The script name as passed to the constructor; empty or "webGrid" makes hasMoreRow() read the
	 * plain "page_size" parameter.
	 */
	private String sGridId = "";

	/**
	 * Id of the <table> element, also used in row, cell and header-checkbox ids.
	 */
	private String sGridTableId = "";

	private String sJSGridObj = "";

	private String sJSRowSelObj = "";

	/**
	 * Request parameter holding the current page number; also used in AJAX placeholder ids and
	 * page widget calls.
	 */
	private String sPageKeyInURL = "";

	/**
	 * Request parameter holding the order expression the client chose.
	 */
	private String sOrderKeyInURL = "";

	/**
	 * Last order expression given to setOrder(String, boolean), including any asc/desc, re-applied
	 * when id fields change.
	 */
	private String sDataOrderExp = "";

	/**
	 * Name and id of the iframe that getHTML() creates when the page does not already contain it.
	 */
	private String sHiddenFrameName = "w_hidden";

	/**
	 * Table name sent to the client script; set by bind() for plain table names and by
	 * addIdField(String, String).
	 */
	private String sDatabaseTableName = "";

	/**
	 * Alias to DataCellBlock for each async join; a second async join with the same alias replaces
	 * the first.
	 */
	private HashMap mapBlock = new HashMap();

	/**
	 * Alias to the Field[] join mapping built in join(), passed along whenever a column binds that
	 * alias's block.
	 */
	private HashMap mapBlockJoin = new HashMap();

	/**
	 * Cache of getAsync() bindings keyed "columnIndex_expression", so each pair is bound to its
	 * column once per grid output.
	 */
	private HashMap mapOtherBinding = new HashMap();

	/**
	 * Order expressions of sortable columns; isColumnOrder() uses them as the list of accepted
	 * values for the order parameter.
	 */
	private Vector vecOrderExp = new Vector();

	private WebGrid() {
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            请求对象
	 * @param response
	 *            响应对象
	 */
	public WebGrid(HttpServletRequest request, HttpServletResponse response) {
		// An empty script name selects the fixed default names in the main constructor.
		this(request, response, "");
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            请求对象
	 * @param response
	 *            响应对象
	 * @param sJSGridObj
	 *            脚本对象名，为空时使用webGrid
	 */
	public WebGrid(HttpServletRequest request, HttpServletResponse response, String sJSGridObj) {
		super(request, response);
		// With no script name, fixed names are used: table "tblDataList", object "webGrid", URL
		// keys "page" and "order"; two such grids on one page would share these names.
		if (sJSGridObj.equals("")) {
			this.sGridTableId = "tblDataList";
			this.sJSGridObj = "webGrid";
			this.sJSRowSelObj = "selectedRows";
			this.sPageKeyInURL = "page";
			this.sOrderKeyInURL = "order";
		} else {
			// A named grid derives table id, selector name and URL keys from its script name
			// through HTMLCoder, so several grids can coexist on one page and in one query string.
			this.sGridTableId = HTMLCoder.toHTMLObjName(HTMLCoder.toDBObjName(sJSGridObj), "tbl");
			this.sJSGridObj = sJSGridObj;
			this.sJSRowSelObj = HTMLCoder.toHTMLObjName(HTMLCoder.toDBObjName(sJSGridObj), "o") + "Selector";
			this.sPageKeyInURL = "page_" + HTMLCoder.toDBObjName(sJSGridObj);
			this.sOrderKeyInURL = "order_" + HTMLCoder.toDBObjName(sJSGridObj);
		}
		this.sGridId = sJSGridObj;

		// The page number comes from this grid's own page parameter, with 1 passed to
		// Convertor.toInt as the fallback.
		int nCurPage = Convertor.toInt(request.getParameter(this.sPageKeyInURL), 1);
		this.sqlRd.setCurrentPage(nCurPage);

		this.vecColumn = new Vector();
		// The fallback style is CHECKBOX|LINK|MULTISELECT|ROW|HEADER (0xB6); it is assigned
		// directly, so setStyle()'s implied flags are not added here.
		this.nTableStyle = Convertor.toInt(WebConfig.getInstance().getValue("webapp.interface.webgrid.default_style"),
				TBL_CHECKBOX | TBL_LINK | TBL_MULTISELECT | TBL_ROW | TBL_HEADER);
		// Supplies the localized no-rows text and the date and date-time formats used by the
		// inherited date getters.
		LanguageBundle lb = new LanguageBundle(this.request, this.response, "_web_grid", true);
		this.sNoRowsRemark = lb.getString("_no_rows_remark");
		this.sDefaultDateFormat = lb.getString("_date_format");
		this.sDefaultDateTimeFormat = lb.getString("_date_time_format");
	}

	/**
	 * 覆盖基类，读取栏目数据期间不输出。
	 */
	public void print(String sValue) {
		// Only output from callers is suppressed while rows are read; class code that must still
		// write calls super.print().
		if (!bReadingColumn)
			super.print(sValue);
	}

	/**
	 * 覆盖基类，同时记录数据表的名称。
	 */
	public void bind(String sTableName, String sFields, boolean bWithNull) {
		// The base binding runs first; the recorded name is only used for script output.
		super.bind(sTableName, sFields, bWithNull);

		// 从表名参数中找出数据表的名称，子查询不记录
		if (sTableName.indexOf('(') != -1)
			return;
		// Text before the first space is the table name: "orders o" records "orders", "orders"
		// records itself, and any name containing '(' is skipped as a subquery.
		if (sTableName.indexOf(' ') != -1)
			this.sDatabaseTableName = sTableName.substring(0, sTableName.indexOf(' '));
		else
			this.sDatabaseTableName = sTableName;
	}

	public void join(String sTableName, String sFields, String sCondition, String sJoinType) {
		// Uses the main reader's connection configuration for the joined table.
		join(sTableName, sFields, sCondition, sJoinType, sqlRd.getConnectionConfig());
	}

	/**
	 * 连接指定数据集到主数据集。连接类型为"async join"时生成异步数据块，否则按基类规则连接。
	 * <p>
	 * 异步连接的条件为以" and "分隔的等式，等式的一边必须是异步表别名的字段，字段可用str()或string()标记为字符类型。
	 * 
	 * @param sTableName
	 *            表名称，最后一个空格后为表的别名
	 * @param sFields
	 *            字段
	 * @param sCondition
	 *            连接条件
	 * @param sJoinType
	 *            连接类型
	 * @param config
	 *            数据库连接配置
	 */
	public void join(String sTableName, String sFields, String sCondition, String sJoinType,
			ConnectionConfig config) {
		// Async joins are not added to the main SQL; they become a DataCellBlock that selects the
		// table on its own with the given configuration.
		if (sJoinType.equalsIgnoreCase("async join")) {
			DataCellBlock b = new DataCellBlock();
			b.setConnectionConfig(config);
			b.selectFrom(sTableName, sFields);
			// 算出表的别名
			String sAlias = sTableName.substring(sTableName.lastIndexOf(' ') + 1);
			// Conditions are split on the exact lowercase text " and " and each part on its first
			// '='; no trimming is done, so spaces around '=' remain part of the field names.
			String[] aCondition = sCondition.split(" and ");
			Field[] fields = new Field[aCondition.length];
			for (int i = 0; i < fields.length; i++) {
				String sField1 = aCondition[i].substring(0, aCondition[i].indexOf('='));
				String sField2 = aCondition[i].substring(aCondition[i].indexOf('=') + 1);
				boolean bString = false;
				// A str( or string( wrapper must start the side; it marks the pair as a string
				// comparison and is removed, e.g. "str(u.dept_id)" becomes "u.dept_id".
				if (sField1.indexOf("str(") == 0 || sField1.indexOf("string(") == 0) {
					bString = true;
					sField1 = sField1.substring(sField1.indexOf('(') + 1, sField1.indexOf(")"));
				}
				if (sField2.indexOf("str(") == 0 || sField2.indexOf("string(") == 0) {
					bString = true;
					sField2 = sField2.substring(sField2.indexOf('(') + 1, sField2.indexOf(")"));
				}

				// The side starting with "alias." is the block's field, e.g. "d.id=str(u.dept_id)"
				// gives Field("d.id as u.dept_id", true) and adds d.id to the block; if neither
				// side starts with the alias the method returns without storing anything.
				if (sField1.indexOf(sAlias + ".") == 0) {
					fields[i] = new Field(sField1 + " as " + sField2, bString);
					b.addFields(sAlias, sField1);
				} else if (sField2.indexOf(sAlias + ".") == 0) {
					fields[i] = new Field(sField2 + " as " + sField1, bString);
					b.addFields(sAlias, sField2);
				} else
					return;
			}
			// Block and field mapping are stored under the same alias, which addDataColumn() and
			// getAsync() use to look them up.
			this.mapBlock.put(sAlias, b);
			this.mapBlockJoin.put(sAlias, fields);
		} else
			super.join(sTableName, sFields, sCondition, sJoinType);
	}

	public void endSubQuery(String sTableAlias, String sFields, String sCondition, String sJoinType) {
		// Uses the main reader's connection configuration for the subquery block.
		endSubQuery(sTableAlias, sFields, sCondition, sJoinType, sqlRd.getConnectionConfig());
	}

	/**
	 * 结束当前的子查询。连接类型为"async join"时将子查询作为异步数据块连接，规则同join()。
	 * 
	 * @param sTableAlias
	 *            子查询的别名
	 * @param sFields
	 *            字段
	 * @param sCondition
	 *            连接条件
	 * @param sJoinType
	 *            连接类型
	 * @param config
	 *            数据库连接配置
	 */
	public void endSubQuery(String sTableAlias, String sFields, String sCondition, String sJoinType,
			ConnectionConfig config) {
		// For an async subquery the current SQL becomes a derived table "(sql) alias" and is
		// joined through join(); when an order is set, getSQL(false, true) is wrapped by
		// selectTopNFrom with the limit "65536".
		if (sJoinType.equalsIgnoreCase("async join")) {
			SQLString str = SQLString.getInstance(config);
			String sSQL = sqlRd.getSQL();
			if (sqlRd.getOrder(true).length() > 0)
				sSQL = str.selectTopNFrom(sqlRd.getSQL(false, true), "65536");
			join("(" + sSQL + ") " + sTableAlias, sFields, sCondition, sJoinType, config);
		}
		// The base endSubQuery runs in both branches, after any async join has been registered.
		super.endSubQuery(sTableAlias, sFields, sCondition, sJoinType);
	}

	public DataCellBlock[] enumerateDataCellBlock() {
		// Order of the returned blocks follows HashMap iteration and is not defined.
		DataCellBlock[] blocks = new DataCellBlock[this.mapBlock.size()];
		this.mapBlock.values().toArray(blocks);
		return blocks;
	}

	public DataCellBlock getDataCellBlock(String blockId) {
		// Null when no async join was registered under that alias.
		return (DataCellBlock) this.mapBlock.get(blockId);
	}

	public String getAsync(String sExpression, int nColumnIndex) {
		return getAsync(sExpression, "", nColumnIndex);
	}

	public String getAsync(String sExpression, String sNullDisplay, int nColumnIndex) {
		// The cache key joins column index and expression, e.g. column 2 and "d.name" give
		// "2_d.name".
		Object o = this.mapOtherBinding.get(nColumnIndex + "_" + sExpression);
		if (o == null) {
			AsyncExpCheck check = new AsyncExpCheck(this);
			check.parse(sExpression);
			// The expression must draw on a single table alias; otherwise the reason is appended
			// to sError and an empty string is returned.
			if (!check.isValid()) {
				this.sError += "表达" + sExpression + "式不合法，不支持选择多个表中的列组成表达式 " + check.getError();
				return "";
			}
			String sAlias = check.getTableAlias();
			DataCellBlock b = getDataCellBlock(sAlias);
			Field[] fields = (Field[]) this.mapBlockJoin.get(sAlias);

			int bindIndex = getColumn(nColumnIndex).addDataCellBlock(b, fields, sExpression);
			BlockBinding binding = getColumn(nColumnIndex).getBinding(bindIndex);
			// 显示位置3：在输出行时移动游标
			binding.setDisplayPos(BlockBinding.POS_MANUAL);
			binding.getOutput().setNullOutput(sNullDisplay);
			this.mapOtherBinding.put(nColumnIndex + "_" + sExpression, binding);
			// Later calls with the same key return the cached binding's text without binding
			// again.
			return binding.toString();
		}
		return ((BlockBinding) o).toString();
	}

	public String getInitScript() {
		return getInitScript(true);
	}

	/**
	 * 获取初始化脚本，生成grid的脚本对象并设置其属性。同一请求中公用脚本及多语言资源只生成一次。
	 * 
	 * @param bIncludeApi
	 *            是否包含$wapper的实现脚本
	 * @return 初始化脚本
	 */
	public String getInitScript(boolean bIncludeApi) {
		// 如果同一页面上有多个grid则只生成一次包装脚本
		String preGrid = StringUtil.nullValue(request.getAttribute("PreGrid"), "0");
		StringBuffer sb = new StringBuffer();
		LanguageBundle lb = new LanguageBundle(request, response, "_web_grid", true);
		if (preGrid.equals("0") && bIncludeApi)
			sb.append("<script language=javascript src=/_web_api/web_api_wapper.js></script>\n");
		sb.append("<script language=javascript>\n");
		sb.append("var " + this.sJSGridObj + "=$wapper.api.getGrid(\"" + this.sJSGridObj + "\");\n");
		sb.append(this.sJSGridObj + ".sGridId=\"" + this.sGridTableId + "\";\n");
		// The row selector gets multi-select mode only when TBL_MULTISELECT is set.
		sb.append(this.sJSGridObj + ".setRowSelector(\"" + this.sJSGridObj + "\","
				+ ((nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT ? "true" : "false") + ");\n");
		// ajax_grid carries the page key only for TBL_AJAX_CONTAINER grids and is an empty string
		// otherwise.
		sb.append(this.sJSGridObj + ".ajax_grid=\""
				+ (((nTableStyle & TBL_AJAX_CONTAINER) == TBL_AJAX_CONTAINER) ? this.sPageKeyInURL : "") + "\";\n");
		sb.append(this.sJSGridObj + ".sHiddenFrameName=\"" + this.sHiddenFrameName + "\";\n");
		// The shared wrapper's frame name is changed only when this grid uses a non-default frame.
		if (!"w_hidden".equals(this.sHiddenFrameName))
			sb.append("$wapper.sHiddenFrameName=\"" + this.sHiddenFrameName + "\";\n");
		// Localized grid strings are emitted only for locales other than zh_CN, and only by the
		// first grid.
		if ((!lb.getLanguage().equals("zh") || !lb.getCountry().equals("CN")) && preGrid.equals("0"))
			sb.append(lb.getJSResource("$api.lang.grid"));
		sb.append("</script>\n");
		// These attributes tell later grids and getPageRemark() that shared script and language
		// text were already written; the script is also kept under "<obj>Script".
		request.setAttribute("PreGrid", "1");
		request.setAttribute("LanguageInit", "1");
		request.setAttribute(this.sJSGridObj + "Script", sb.toString());
		return sb.toString();
	}

	/**
	 * 在表格中增加一列用户栏目
	 * 
	 * @param sTitle
	 *            列标题
	 */
	public int addColumn(String sTitle) {
		return addColumn(sTitle, "");
	}

	/**
	 * 在表格中增加一列用户栏目
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 */
	public int addColumn(String sTitle, String sAttribute) {
		return addColumn(sTitle, sAttribute, "", "");
	}

	/**
	 * 在表格中增加一列用户栏目
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sHasColor
	 *            是否自动为栏目染色
	 */
	public int addColumn(String sTitle, String sAttribute, String sHasColor) {
		// Field type -1 makes a user column: fillColumnData() gives it an empty value on every
		// record, so its content has to be set after each hasMoreRow().
		return addDataColumn(sTitle, "", -1, sAttribute, sHasColor, "");
	}

	/**
	 * 在表格中增加一列用户栏目
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sHasColor
	 *            是否自动为栏目染色
	 * @param sOrderExp
	 *            排序表达式，非空时标题可点击排序
	 */
	public int addColumn(String sTitle, String sAttribute, String sHasColor, String sOrderExp) {
		return addDataColumn(sTitle, "", -1, sAttribute, sHasColor, sOrderExp);
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 */
	public int addDataColumn(String sTitle, String sField) {
		// Plain data columns default to the string type and no extra attributes.
		return addDataColumn(sTitle, sField, Field.TYPE_STRING, "", "", "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param sStyleString
	 *            栏目单元格的HTML属性
	 */
	public int addDataColumn(String sTitle, String sField, String sStyleString) {
		return addDataColumn(sTitle, sField, Field.TYPE_STRING, sStyleString, "", "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param nFieldType
	 *            栏目数据类型，参照DataColumn
	 */
	public int addDataColumn(String sTitle, String sField, int nFieldType) {
		return addDataColumn(sTitle, sField, nFieldType, "", "", "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param nFieldType
	 *            栏目数据类型，参照DataColumn
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 */
	public int addDataColumn(String sTitle, String sField, int nFieldType, String sAttribute) {
		return addDataColumn(sTitle, sField, nFieldType, sAttribute, "", "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sHasColor
	 *            是否自动为栏目染色
	 */
	public int addDataColumn(String sTitle, String sField, String sAttribute, String sHasColor) {
		return addDataColumn(sTitle, sField, Field.TYPE_STRING, sAttribute, sHasColor, "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param nFieldType
	 *            栏目数据类型，参照DataColumn
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sHasColor
	 *            是否自动为栏目染色
	 */
	public int addDataColumn(String sTitle, String sField, int nFieldType, String sAttribute, String sHasColor) {
		return addDataColumn(sTitle, sField, nFieldType, sAttribute, sHasColor, "");
	}

	/**
	 * 添加数据列
	 * 
	 * @param sTitle
	 *            列标题，启用多语言时按语言表达式转换
	 * @param sField
	 *            字段名，含运算符时栏目数据类型自动改为表达式
	 * @param nFieldType
	 *            栏目数据类型，参照DataColumn
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sHasColor
	 *            是否自动为栏目染色
	 * @param sOrderExp
	 *            排序表达式，非空时标题可点击排序
	 * @return 栏目索引，异步数据块不存在时返回-1
	 */
	public int addDataColumn(String sTitle, String sField, int nFieldType, String sAttribute, String sHasColor,
			String sOrderExp) {
		int i;
		// With language support on, the title is translated before it reaches the header.
		if (bUseLanguage)
			sTitle = super.getLanguageExp(sTitle);
		// The first column opens the table and header row, so style, attributes, CSS and records
		// per row must be set before any column is added.
		if (vecColumn.size() == 0) {
			beginListTable();
			beginHeaderTR();
		}
		// 字段中含运算符时按表达式（类型99）处理，异步表达式（类型98）除外
		String sMark = "'+-*/()?:<>";
		for (i = 0; nFieldType != Field.TYPE_ASYNC && i < sMark.length(); i++) {
			if (sField.indexOf(sMark.charAt(i)) != -1) {
				nFieldType = Field.TYPE_EXPRESSION;
				break;
			}
		}

		DataColumn column = new DataColumn(this, sTitle, sField, nFieldType, sAttribute, sHasColor, vecColumn.size());
		vecColumn.add(column);
		// Only non-empty order expressions are recorded, and only those may later be applied from
		// the request.
		if (sOrderExp.length() > 0)
			vecOrderExp.add(sOrderExp);

		// Multi-record layouts return here, so no header cell is written and no async block is
		// bound for this column.
		if (nRecordsPerRow > 1)
			return vecColumn.size() - 1;

		// 是否要生成一个复选栏
		boolean bHeaderCheckbox = (vecColumn.size() == 1 && (nTableStyle & TBL_CHECKBOX) == TBL_CHECKBOX);
		if ((nTableStyle & TBL_HEADER) == TBL_HEADER) {
			// Header ids and resetOrder() use the 1-based column number, e.g. the third column
			// gives "tdHeader_tblDataList_3".
			super.print("<td id=\"tdHeader_" + sGridTableId + "_" + vecColumn.size() + "\" " + sAttribute + (
					sOrderExp.length() == 0 ? "" : (" OrderExp=\"" + sOrderExp + "\""))
					+ "><nobr>");

			if (bHeaderCheckbox) {
				super.print("<input type=checkbox onclick=" + sJSGridObj + ".rowSelector.onHeaderCheckbox(event) HeaderCheckbox=1 id=_"
						+ sGridTableId + "_header_checkbox>");
			}
			if (sOrderExp.length() == 0)
				super.print(sTitle);
			else
				super.print("<a href=\"javascript:" + this.sJSGridObj + ".resetOrder(" + vecColumn.size() + ",'"
						+ this.sOrderKeyInURL + "')\" class=" + this.sTableCSS
						+ "_order>" + sTitle + "</a>");
		}
		// The closing tag is written even when TBL_HEADER is off.
		super.print("</nobr>");

		// 异步表达式栏目：检查表达式并绑定对应的异步数据块
		if (nFieldType == Field.TYPE_ASYNC) {
			AsyncExpCheck check = new AsyncExpCheck(this);
			check.parse(sField);
			if (!check.isValid()) {
				this.sError += "第" + vecColumn.size() + "列：表达" + sField + "式不合法，不支持选择多个表中的列组成表达式 " + check.getError();
				return vecColumn.size() - 1;
			}
			String sAlias = check.getTableAlias();
			column.setCellValue("");
			DataCellBlock b = getDataCellBlock(sAlias);
			// Returns -1 when the alias has no async join, although the column has already been
			// added.
			if (b == null)
				return -1;
			column.addDataCellBlock(b, (Field[]) this.mapBlockJoin.get(sAlias), sField);
		}

		return vecColumn.size() - 1;
	}

	/**
	 * 添加布尔类型的数据列，true和false的值原值输出。
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param sTrueValue
	 *            对应true的值
	 * @param sFalseValue
	 *            对应false的值
	 */
	public int addBooleanColumn(String sTitle, String sField, String sTrueValue, String sFalseValue) {
		return addBooleanColumn(sTitle, sField, "", sTrueValue, sFalseValue, false);
	}

	/**
	 * 添加布尔类型的数据列，true和false的值原值输出。
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sTrueValue
	 *            对应true的值
	 * @param sFalseValue
	 *            对应false的值
	 */
	public int addBooleanColumn(String sTitle, String sField, String sAttribute, String sTrueValue, String sFalseValue) {
		return addBooleanColumn(sTitle, sField, sAttribute, sTrueValue, sFalseValue, false);
	}

	/**
	 * 添加布尔类型的数据列，true和false的值原值输出。
	 * 
	 * @param sTitle
	 *            列标题
	 * @param sField
	 *            字段名
	 * @param sAttribute
	 *            栏目单元格的HTML属性
	 * @param sTrueValue
	 *            对应true的值
	 * @param sFalseValue
	 *            对应false的值
	 * @param bAddNull
	 *            是否允许按本列排序，排序表达式中空值按0处理
	 */
	public int addBooleanColumn(String sTitle, String sField, String sAttribute, String sTrueValue, String sFalseValue,
			boolean bAddNull) {
		// With bAddNull the column sorts by isNull(field, "0") and the field gets an alias prefix
		// found in the selected field list.
		String sOrderExp = "";
		if (bAddNull) {
			SQLString str = SQLString.getInstance(sqlRd.getConnectionConfig());
			String sNewField = sField;
			String sFields = sqlRd.getFields();
			// The alias is searched as ".field"; failing that, a single ".*" is used, while two or
			// more ".*" entries leave the field unqualified.
			int nIdx = sFields.indexOf("." + sField);
			if (nIdx == -1) {
				nIdx = sFields.indexOf(".*");
				if (sFields.lastIndexOf(".*") != nIdx)
					nIdx = -1;
			}
			// 找到时为字段补上表别名前缀
			if (nIdx != -1) {
				sNewField = "." + sNewField;
				// Walks back from the dot to a comma or space: fields "u.id, u.flag" with "flag"
				// give "u.flag", and "u.*" gives "u.flag" too.
				for (int i = nIdx - 1; i >= 0
						&& sFields.charAt(i) != ','
						&& sFields.charAt(i) != ' '; i--) {
					sNewField = sFields.charAt(i) + sNewField;
				}
			}
			sOrderExp = str.isNull(sNewField, "0");
		}
		int nIdx = this.addDataColumn(sTitle, sField, Field.TYPE_BOOLEAN, sAttribute, "", sOrderExp);
		// True and false texts are stored after the column exists; fillColumnData() picks one per
		// record.
		getColumn(nIdx).setTrueValue(sTrueValue);
		getColumn(nIdx).setFalseValue(sFalseValue);
		return nIdx;
	}

	/**
	 * 向表格中加入一行自定义的行。
	 * 
	 * @param sRowHtml
	 *            数据行的HTML代码，可以包含<TR>标签也可以不包含，如果不包含会自动添加
	 *            ，此行HTML代码将原样输出到HTML页上。
	 */
	public void addCustomRow(String sRowHtml) {
		// The tag tests are case-insensitive: "hello" in a four-column grid becomes "<TR
		// class=list_table_row0><TD colspan=4>hello", using the column count at call time.
		if (!sRowHtml.toUpperCase().startsWith("<TR>") && !sRowHtml.toUpperCase().startsWith("<TR ")) {
			if (!sRowHtml.toUpperCase().startsWith("<TD>") && !sRowHtml.toUpperCase().startsWith("<TD ")) {
				sRowHtml = "<TD colspan=" + vecColumn.size() + ">" + sRowHtml;
			}
			sRowHtml = "<TR class=" + this.sTableCSS + "_row0>" + sRowHtml;
		}
		// Calls accumulate until the queued rows are written.
		sCustomRow += sRowHtml;
	}

	/**
	 * 判断是否有更多记录
	 * 
	 * @return 若有则返回true（并移至下一行），否则返回false
	 */
	public boolean hasMoreRow() {
		// First call: request order and page size are applied, then the row set is opened, so
		// filters and order must be set before this call.
		if (!bReadingColumn) {
			String sCurOrder = StringUtil.nullValue(request.getParameter(sOrderKeyInURL)).trim();
			// An order parameter is accepted only if it matches a column's order expression,
			// ignoring a trailing asc or desc.
			if (sCurOrder.length() > 0 && isColumnOrder(sCurOrder)) {
				this.setOrder(sCurOrder);
			}
			// Named grids read "page_size_" plus their page key; the default grid reads
			// "page_size".
			String sCurPageSize = request.getParameter("page_size_" + sPageKeyInURL);
			if (sGridId.equals("webGrid") || sGridId.length() == 0)
				sCurPageSize = request.getParameter("page_size");
			if (Convertor.isInt(sCurPageSize)) {
				this.setPageSize(Convertor.toInt(sCurPageSize));
			}
			openRowSet();
			// Multi-record headers repeat every column title once per record slot, e.g. 2 records
			// and 3 columns give 6 header cells.
			if (nRecordsPerRow > 1 && (nTableStyle & TBL_HEADER) == TBL_HEADER) {
				for (int i = 0; i < nRecordsPerRow; i++) {
					for (int j = 0; j < vecColumn.size(); j++) {
						super.print("<td " + this.getColumn(j).getHeaderAttr() + ">" + this.getColumn(j).getTitle());
					}
				}
			}
		} else {
			// Later calls first write queued custom rows and the cells filled on the previous
			// call, so each record is written one call after it was read.
			if (bAutoFillData) {
				if (this.sCustomRow.length() > 0)
					super.print(this.sCustomRow);
				addColumnData();
			}
		}

		if (rs == null && bDebug)
			super.print(getError());
		// Set before advancing; caller prints are dropped from here until the rows end.
		bReadingColumn = true;
		boolean bMoreRow = super.hasMoreRow();
		// The final call has already written the last record above, then resets the flag and
		// closes the row set.
		if (!bMoreRow) {
			bReadingColumn = false;
			closeRowSet();
			return false;
		} else {
			if (bAutoFillData)
				fillColumnData();
			nRowIndex++;
			return bMoreRow;
		}
	}

	/**
	 * 判断排序参数是否为某个栏目的排序表达式（可带asc或desc）
	 */
	private boolean isColumnOrder(String sOrder) {
		// Trailing asc/desc is stripped case-insensitively: "u.name DESC" matches an order
		// expression "u.name".
		String s = sOrder.trim();
		String sLower = s.toLowerCase();
		if (sLower.endsWith(" asc"))
			s = s.substring(0, s.length() - " asc".length()).trim();
		else if (sLower.endsWith(" desc"))
			s = s.substring(0, s.length() - " desc".length()).trim();
		for (int i = 0; i < vecOrderExp.size(); i++) {
			if (((String) vecOrderExp.elementAt(i)).trim().equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	/**
	 * 添加行数据
	 * 
	 * @param sFieldName
	 *            行数据字段名称
	 * @param sValue
	 *            值字符串
	 */
	public void addRowData(String sFieldName, String sValue) {
		// The value is HTML-encoded with quotes as &quot;; since fillColumnData() resets sRowData
		// per record, calls belong after hasMoreRow() returns true.
		sRowData += sFieldName + "=\"" + StringUtil.replace(HTMLCoder.htmlEncode(sValue), "\"", "&quot;") + "\" ";
	}

	/**
	 * 添加行数据
	 * 
	 * @param sFieldName
	 *            行数据字段名称
	 * @param nValue
	 *            值
	 */
	public void addRowData(String sFieldName, int nValue) {
		sRowData += sFieldName + "=\"" + nValue + "\" ";
	}

	/**
	 * 添加行的其他属性
	 * 
	 * @param sKey
	 *            属性名
	 * @param sAttrValue
	 *            属性值，如有需要自行进行HTML编码
	 */
	public void addRowAttribute(String sKey, String sAttrValue) {
		// An empty value yields a bare attribute name; the value is not encoded.
		sRowAttribute += sKey
				+ (sAttrValue.length() == 0 ? "" : ("=\"" + sAttrValue + "\"")) + " ";
	}

	/**
	 * 设置隐藏框架的名称。
	 * 
	 * @param sHiddenFrameName
	 *            隐藏框架的名称
	 */
	public void setHiddenFrame(String sHiddenFrameName) {
		this.sHiddenFrameName = sHiddenFrameName;
	}

	/**
	 * 取HTML代码
	 */
	public String getHTML() {
		// An AJAX container writes only the hidden frame and grid settings, plus a placeholder div
		// named by the page key, and returns without closing a table, writing paging or feeding
		// async blocks.
		if ((nTableStyle & TBL_AJAX_CONTAINER) == TBL_AJAX_CONTAINER) {
			beginScript();
			// The iframe is created only when the page lacks it; in debug mode it is visible, and
			// an existing frame is made visible.
			super.print("if(!document.getElementById(\"" + this.sHiddenFrameName
					+ "\")){document.write(\"<iframe name=" + this.sHiddenFrameName
					+ " id=" + this.sHiddenFrameName + " style=\\\"width:100%;"
					+ (bDebug ? "" : "display:none;") + "\\\"></iframe>\");}"
					+ (!bDebug ? "" : ("else{document.getElementById(\"" + this.sHiddenFrameName + "\").style.display=\"\";}")) + "\n");
			if ((nTableStyle & TBL_NO_GRID_SCRIPT) != TBL_NO_GRID_SCRIPT) {
				super.print(this.sJSGridObj + ".setDebug(" + (bDebug ? "true" : "false") + ");\n");
				super.print(this.sJSGridObj + ".fillSearchCtrlValue(\"" + this.sJSGridObj
						+ "\",1);" + this.sJSGridObj + ".maskOrderField('" + this.sOrderKeyInURL + "');\n");
				super.print(this.sJSGridObj + ".sDatabaseTableName=\""
						+ HTMLCoder.jsStringEncode(this.sDatabaseTableName) + "\";");
				super.print(this.sJSGridObj + ".sDataSourceProvider=\""
						+ HTMLCoder.jsStringEncode(this.sDataSourceProvider) + "\";");
			}
			endScript();
			request.setAttribute(this.sJSGridObj + "HTML", "<div id=\"div_grid_"
					+ this.sPageKeyInURL + "\"></div>" + super.getHTML());
			return "<div id=\"div_grid_" + this.sPageKeyInURL + "\"></div>" + super.getHTML();
		}
		// 多条记录一行时补齐最后一行的空单元格
		dealWithMultiRecordsOneRow();
		if (this.sCustomRow.length() > 0)
			super.print(this.sCustomRow);
		// With no written records and no custom row, one centered row spans columns times records
		// per row, e.g. 3 columns and 2 per row give colspan=6.
		if (nRowIndex == 0 && sCustomRow.length() == 0 && this.sNoRowsRemark.length() > 0) {
			// TBL_NORMAL drops the white background of the no-rows row.
			boolean bNoBodyStyle = ((nTableStyle & TBL_NORMAL) == TBL_NORMAL);
			super.print("<tr height=40 style=\"" + (bNoBodyStyle ? "" : "background:white;")
					+ "\"><td align=center valign=middle colspan=" + (vecColumn.size() * nRecordsPerRow)
					+ ">" + this.sNoRowsRemark);
		}
		// Closes the div and table opened by beginListTable().
		super.print("</table></div>\n");

		super.print(getPageRemark());
		// AJAX grids get no body script, and their output has "language=javascript" changed to
		// "language=ajxscript".
		boolean bNoBodyScript = ((nTableStyle & TBL_AJAX_GRID) == TBL_AJAX_GRID);
		// The unload handling is added only when rows can be selected.
		boolean bNeedOnUnload = !bNoBodyScript
				&& ((nTableStyle & TBL_SELECT) == TBL_SELECT || (nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT);
		if (!bNoBodyScript) {
			beginScript();
			super.print("if(!document.getElementById(\"" + this.sHiddenFrameName
					+ "\")){document.write(\"<iframe name=" + this.sHiddenFrameName + " id=" + this.sHiddenFrameName
					+ " style=\\\"width:100%;" + (bDebug ? "" : "display:none;")
					+ "\\\"></iframe>\");}"
					+ (!bDebug ? "" : ("else{document.getElementById(\"" + this.sHiddenFrameName + "\").style.display=\"\";}")) + "\n");
			if ((nTableStyle & TBL_NO_GRID_SCRIPT) != TBL_NO_GRID_SCRIPT) {
				super.print(this.sJSGridObj + ".setIdFields(\"" + this.sIdFields + "\");\n");
				super.print(this.sJSGridObj + ".setDebug(" + (bDebug ? "true" : "false") + ");\n");
				super.print(this.sJSGridObj + ".fillSearchCtrlValue(\"" + this.sJSGridObj
						+ "\",1);" + this.sJSGridObj + ".maskOrderField('" + this.sOrderKeyInURL + "');\n");
				if (bNeedOnUnload) {
					// A hidden input shared by all grids collects unload statements; each grid
					// appends its saveRowSelection() call and one _wg_onunload evaluates them all.
					super.print("if(!document.getElementById(\"_txt_wg_onunload\")){var oSpan=document.createElement(\"SPAN\");"
							+ "oSpan.innerHTML=\"<input type=hidden id=_txt_wg_onunload name=_txt_wg_onunload>\";"
							+ "if(document.body.childNodes.length==0){document.body.appendChild(oSpan);}"
							+ "else{document.body.insertBefore(oSpan,document.body.childNodes[0]);}}\n");
					super.print("_txt_wg_onunload.value+=\"" + this.sJSGridObj + ".saveRowSelection();\";\n");
					super.print("if(typeof(_wg_onunload)!=\"function\"){eval(\"function _wg_onunload(){eval(_txt_wg_onunload.value);}\");}\n");
					super.print("try{\n");
					super.print(this.sJSGridObj
							+ ".rowSelector.bMultiSelect="
							+ ((nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT ? "true" : "false")
							+ ";\n");
					// The shared handler is attached only when no onunload handler exists yet.
					super.print("if(window.onunload==null){window.onunload=_wg_onunload;}\n");
					if ((nTableStyle & TBL_SELECT) == TBL_SELECT
							|| (nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT) {
						super.print(sJSGridObj + ".loadRowSelection();\n");
						super.print(sJSGridObj + ".rowSelector.setSelectedCSS('"
								+ sTableCSS + "_row_selected');\n");
					}
					super.print("}catch(e){}\n");
				}
				// With no records, the header checkbox is hidden and a read-only input is added to
				// the first header cell.
				if (nRowIndex == 0) // 如果没有数据则隐藏表头复选框并放一个占位输入框
					super.print("if(document.getElementById(\"_" + this.sGridTableId + "_header_checkbox\")){document.getElementById(\""
							+ this.sGridTableId + "\").rows[0].cells[0].getElementsByTagName(\"INPUT\")[0].style.display=\"none\";"
							+ "document.getElementById(\"" + this.sGridTableId
							+ "\").rows[0].cells[0].innerHTML+=\"<input style=height:18px;font-size:1px;background:none;width:20px;border:none; readOnly>\";}\n");
				super.print(sJSGridObj + ".sDatabaseTableName=\""
						+ HTMLCoder.jsStringEncode(this.sDatabaseTableName) + "\";");
				super.print(sJSGridObj
						+ ".sDataSourceProvider=\""
						+ HTMLCoder.jsStringEncode(this.sDataSourceProvider)
						+ "\";");
			}
			endScript();
		}
		if (super.bDebug) {
			// Debug output shows the page SQL when there is no row limit and paging is on,
			// otherwise the full SQL, followed by errors.
			super.print(HTMLCoder.textToHtml((this.sqlRd.getMaxRow() <= 0) && this.sqlRd.getPageSize() > 0
					? this.sqlRd.getPageSQL()
					: this.sqlRd.getSQL(false)));
			super.print(HTMLCoder.textToHtml(this.sError));
		}

		StringBuffer outputBuffer = output.getStringBuffer();
		if(outputBuffer == null)
			sError+="ASYNC_JOIN not supported!";

		// Each binding's block gets the output buffer with its column and binding index, so async
		// values are written into it.
		for (int c = 0; c < vecColumn.size(); c++) {
			DataColumn col = (DataColumn) vecColumn.elementAt(c);
			for (int b = 0; b < col.getCellBlockCount(); b++) {
				// 异步输出
				col.getBinding(b).getDataCellBlock().onGridOutput(outputBuffer, c, b);
			}
			
		}
		// 释放数据块
		mapBlock.clear();
		// 清除连接字段及绑定
		mapBlockJoin.clear();
		mapOtherBinding.clear();
		// The result is also stored under "<obj>HTML", which gridGenerate() relies on.
		request.setAttribute(this.sJSGridObj + "HTML",
				!bNoBodyScript
						? super.getHTML()
						: StringUtil.replace(super.getHTML(),
								"language=javascript", "language=ajxscript"));
		return !bNoBodyScript
				? super.getHTML()
				: StringUtil.replace(super.getHTML(),
						"language=javascript", "language=ajxscript");
	}

	/**
	 * 设置栏目是否自动填充数据。当设置为true时一行新的列表数据会自动填充到一行新的元素中去。 当在getHTML之前调用addCustomRow时也会插入到相应的行之前。
	 * 当设置为false时行的改变需要手工添加。
	 * 
	 * @param bValue
	 *            默认为true
	 */
	public void setAutoFillData(boolean bValue) {
		// When false, the caller writes row markup and hasMoreRow() only advances.
		bAutoFillData = bValue;
	}

	/**
	 * 设置主表Table的属性
	 */
	public void setAttribute(String sValue) {
		// Replaces the whole default; dropping "_default_attr=1" also stops the cellpadding change
		// for checkbox or radio grids.
		sTableAttr = sValue;
	}

	/**
	 * 获取主表Table的属性
	 */
	public String getAttribute() {
		return sTableAttr;
	}

	/**
	 * 设置表格的样式类，默认为list_table
	 */
	public void setTableCSS(String sValue) {
		sTableCSS = sValue;
	}

	/**
	 * 设置表格的样式
	 * 
	 * @param nStyle
	 *            参照TBL_为前缀的常数
	 */
	public void setStyle(int nStyle) {
		// 复选框样式隐含多选，单选框样式隐含单选
		if ((nStyle & TBL_CHECKBOX) == TBL_CHECKBOX)
			nStyle |= TBL_MULTISELECT;
		if ((nStyle & TBL_RADIO) == TBL_RADIO)
			nStyle |= TBL_SELECT;
		// Table and header markup use the style when the first column is added, so set it before
		// that.
		this.nTableStyle = nStyle;
	}

	/**
	 * 获取样式
	 * 
	 * @return 表格的样式，参照TBL_为前缀的常数
	 */
	public int getStyle() {
		return nTableStyle;
	}

	/**
	 * 设置页信息的样式
	 * 
	 * @param nRemark
	 *            请参照PR_ANCHOR 等常数
	 */
	public void setPageRemark(int nRemark) {
		// Keeps the current cell attributes.
		setPageRemark(nRemark, this.sPageRemarkAttr);
	}

	/**
	 * 设置页信息的样式
	 * 
	 * @param nRemark
	 *            请参照PR_ANCHOR 等常数
	 * @param sAttribute
	 *            页信息单元格的HTML属性字符串
	 */
	public void setPageRemark(int nRemark, String sAttribute) {
		this.nPageRemark = nRemark;
		this.sPageRemarkAttr = sAttribute;
	}

	/**
	 * 设置表格无数据时显示的提示
	 * 
	 * @param sRemark
	 *            提示内容，启用多语言时按语言表达式转换
	 */
	public void setNoRowsRemark(String sRemark) {
		if (bUseLanguage)
			sRemark = super.getLanguageExp(sRemark);
		this.sNoRowsRemark = sRemark;
	}

	/**
	 * 设置每行显示的记录数
	 * 
	 * @param nCount
	 *            每行显示的记录数，默认值为1
	 */
	public void setRecordsPerRow(int nCount) {
		// Read by addDataColumn(), hasMoreRow() and addColumnData(), so set it before the first
		// column is added.
		this.nRecordsPerRow = nCount;
	}

	/**
	 * 设置有序的id字段，已设置排序时重新应用排序。
	 * 
	 * @param sIdFieldsInOrder
	 *            以逗号分隔的id字段
	 */
	public void setIdFieldsInOrder(String sIdFieldsInOrder) {
		this.sIdFieldsInOrder = sIdFieldsInOrder;
		// Re-applies the last order so the id-order decision uses the new list.
		if (sDataOrderExp.length() != 0)
			setOrder(sDataOrderExp);
	}

	/**
	 * 设置排序，并根据排序字段是否为id字段决定是否按id排序
	 */
	public void setOrder(String orderExp, boolean bForceId) {
		// The order is treated as an id order if forced, already set so in the reader, or decided
		// by the checks below.
		boolean orderId = bForceId || sqlRd.isOrderById();
		// 去掉orderExp中的asc和desc关键字
		String orderName = orderExp;
		// A trailing asc or desc, case-insensitive, is removed, then text up to the first dot:
		// "u.code desc" becomes "code".
		if (orderName.toLowerCase().endsWith(" asc"))
			orderName = orderName.substring(0, orderName.length() - " asc".length());
		if (orderName.toLowerCase().endsWith(" desc"))
			orderName = orderName.substring(0, orderName.length() - " desc".length());
		// 去掉表前缀
		if (orderName.indexOf(".") != -1) {
			orderName = orderName.substring(orderName.indexOf(".") + 1);
		}

		// 排序字段属于有序id字段时按id排序
		String sToKen = "," + this.sIdFieldsInOrder + ",";
		// With ordered ids "id,code", ",id,code," contains ",code,", so ordering by u.code counts
		// as an id order.
		if (!orderId
				&& ((new String(sToKen).toLowerCase()).indexOf("," + orderName.toLowerCase() + ",") != -1))
			orderId = true;
		// 排序字段即为id字段时按id排序
		if (("," + orderName.toLowerCase() + ",").indexOf("," + this.sIdFields.toLowerCase() + ",") != -1)
			orderId = true;
		// The original expression, with any asc/desc, is passed on and stored.
		super.setOrder(orderExp, orderId);
		this.sDataOrderExp = orderExp;
	}

	/**
	 * 增加行标识字段，这些字段的值作为各行的自定义属性写入到grid对象的rows集合中。
	 * 
	 * @param sTableName
	 *            表名
	 * @param sFieldsSepByComma
	 *            主键名或字段名（可以多个，以逗号分隔）
	 */
	public void addIdField(String sTableName, String sFieldsSepByComma) {
		// Also sets the table name sent to the script, replacing the one bind() recorded.
		this.sDatabaseTableName = sTableName;
		String[] sFields = StringUtil.split(sFieldsSepByComma, ",");
		for (int i = 0; i < sFields.length; i++) {
			String sToKen = "," + this.sIdFields.toLowerCase() + ",";
			// Duplicates are skipped case-insensitively: ids "id" plus "ID,code" give "id,code".
			if (new String(sToKen).indexOf("," + sFields[i].toLowerCase() + ",") == -1) {
				this.sIdFields += (this.sIdFields.length() == 0 ? "" : ",") + sFields[i];
			}
		}
		// Re-applies the last order, since the id list changes how it is classified.
		if (sDataOrderExp.length() > 0)
			setOrder(sDataOrderExp);
	}

	/**
	 * 增加行标识字段，这些字段的值作为各行的自定义属性写入到grid对象的rows集合中。
	 * 
	 * @param sFieldsSepByComma
	 *            字段名（可以多个，以逗号分隔）
	 */
	public void addIdField(String sFieldsSepByComma) {
		String[] sFields = StringUtil.split(sFieldsSepByComma, ",");
		for (int i = 0; i < sFields.length; i++) {
			String sToKen = "," + this.sIdFields.toLowerCase() + ",";
			if (new String(sToKen).indexOf("," + sFields[i].toLowerCase() + ",") == -1) {
				this.sIdFields += (this.sIdFields.length() == 0 ? "" : ",") + sFields[i];
			}
		}
		if (sDataOrderExp.length() > 0)
			setOrder(sDataOrderExp);
	}

	/**
	 * 取得某个栏目
	 * 
	 * @param nIndex
	 *            索引，从0开始
	 */
	public DataColumn getColumn(int nIndex) {
		// Indexes follow addition order; Vector.elementAt throws for an index out of range.
		return (DataColumn) vecColumn.elementAt(nIndex);
	}

	/**
	 * 取得栏目总数
	 */
	public int getColumnCount() {
		return vecColumn.size();
	}

	/**
	 * 按请求参数的值过滤，参数值按字符类型处理。
	 * 
	 * @param sParamName
	 *            请求参数名
	 * @param sFilterExp
	 *            过滤表达式，其中的QUERYSTRING标识将被替换为参数的值
	 */
	public void filterFromRequest(String sParamName, String sFilterExp) {
		// Values are treated as strings by default.
		filterFromRequest(sParamName, sFilterExp, Field.TYPE_STRING);
	}

	/**
	 * 按请求参数的值过滤。
	 * 
	 * @param sParamName
	 *            请求参数名
	 * @param sFilterExp
	 *            过滤表达式，其中的QUERYSTRING标识将被替换为参数的值
	 * @param nFilterType
	 *            请求参数的数据类型：1字符，0整数，2日期，3日期时间
	 */
	public void filterFromRequest(String sParamName, String sFilterExp, int nFilterType) {
		filterFromRequest(sParamName, sFilterExp, nFilterType, QUERYSTRING);
	}

	/**
	 * 按请求参数的值过滤。参数为空或值不符合类型时不添加过滤条件。
	 * <p>
	 * 使用本方法应在hasMoreRow()之前调用。
	 * 
	 * @param sParamName
	 *            请求参数名
	 * @param sFilterExp
	 *            过滤表达式，其中的QUERYSTRING标识将被替换为转换后的值
	 * @param nFilterType
	 *            请求参数的数据类型：1字符，0整数，2日期，3日期时间
	 * @param sQueryString
	 *            值的模板，其中的QUERYSTRING标识先被替换为参数的值，默认值WebGrid.QUERYSTRING
	 */
	public void filterFromRequest(String sParamName, String sFilterExp, int nFilterType, String sQueryString) {
		String sNewFilter = sFilterExp;
		String sValue = StringUtil.nullValue(request.getParameter(sParamName));
		// A missing or empty parameter adds no filter.
		if (sValue.length() == 0) // 未提供参数时不过滤
			return;
		// 替换成相应的值
		sValue = StringUtil.replace(sQueryString, QUERYSTRING, sValue);
		SQLString str = SQLString.getInstance(sqlRd.getConnectionConfig());
		if (nFilterType == Field.TYPE_STRING) {
			// String values go through the dialect's formatString before replacing the token in
			// the filter expression.
			sValue = str.formatString(sValue);
			sqlRd.addFilter(StringUtil.replace(sNewFilter, QUERYSTRING, sValue));
		}
		// Integer filters are added only when the templated value is an integer.
		if (nFilterType == Field.TYPE_INT && Convertor.isInt(sValue))
			sqlRd.addFilter(StringUtil.replace(sNewFilter, QUERYSTRING, sValue));
		// Date and date-time filters need DateUtil.isDate and use the dialect's toDate; other
		// types add no filter.
		if ((nFilterType == Field.TYPE_DATE || nFilterType == Field.TYPE_DATETIME)
				&& sValue.length() > 0 && DateUtil.isDate(sValue)) {
			sqlRd.addFilter(StringUtil.replace(sNewFilter, QUERYSTRING, str.toDate(sValue)));
		}
	}

	/**
	 * 取得当前数据行，为-1时表示尚未读取
	 */
	public int getRowIndex() {
		// -1 before the first record; after the k-th successful advance it is k-1.
		return nRowIndex - 1;
	}

	/**
	 * 取得当前数据行，是相对所有数据记录而言的。如果没有分页是和getRowIndex相同
	 */
	public int getPageRowIndex() {
		// Page 3 with page size 20 on the second record gives 2*20+2-1 = 41.
		return (sqlRd.getCurrentPage() - 1) * sqlRd.getPageSize() + nRowIndex - 1;
	}

	private void beginListTable() {

		// Text selection is blocked unless TBL_TEXT_SELECT is set.
		String sAttr = " id=" + this.sGridTableId + " "
				+ ((nTableStyle & TBL_TEXT_SELECT) != TBL_TEXT_SELECT ? " onselectstart=\"return false\"" : "")
				+ " " + sTableAttr;
		if (((nTableStyle & TBL_CHECKBOX) == TBL_CHECKBOX || (nTableStyle & TBL_RADIO) == TBL_RADIO)
				&& sAttr.indexOf("_default_attr=1") != -1) {
			sAttr = StringUtil.replace(sAttr, " cellpadding=3 ", " cellpadding=1 ");
		}
		// The table class is added only for TBL_ROW.
		if ((nTableStyle & TBL_ROW) == TBL_ROW)
			sAttr += " class=" + this.sTableCSS;

		super.print("<div><table " + sAttr + ">");
	}

	private void beginHeaderTR() {
		// Without TBL_HEADER no header row is opened and header cells are not written.
		if ((nTableStyle & TBL_HEADER) == TBL_HEADER)
			super.print("<tr class=" + sTableCSS + "_header>");
	}

	/**
	 * 输出当前行的数据
	 */
	private void addColumnData() {
		// nRow is 0-based; a new <tr> starts every nRecordsPerRow records, so with 3 per row
		// records 0, 3 and 6 start rows.
		int nRow = nRowIndex - 1;
		if (nRow % nRecordsPerRow == 0) {
			super.print("<tr id=tr_" + this.sGridTableId + "_" + nRow + " ");
			if ((nTableStyle & TBL_ROW) == TBL_ROW)
				super.print(" class=\"" + this.sTableCSS + "_row" + (nRow / nRecordsPerRow % 2) + "\"");
			if ((nTableStyle & TBL_SELECT) == TBL_SELECT || (nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT) {
				if ((nTableStyle & TBL_NO_GRID_SCRIPT) != TBL_NO_GRID_SCRIPT)
					super.print(" onmousedown=\"" + this.sJSGridObj + ".rowSelector.select(this,event)\"");
			}
			// Double-click editing needs TBL_LINK, a selection style, one record per row and a
			// first column that has a field.
			if ((nTableStyle & TBL_LINK) == TBL_LINK 
					&& ((nTableStyle & TBL_SELECT) == TBL_SELECT || (nTableStyle & TBL_MULTISELECT) == TBL_MULTISELECT) && nRecordsPerRow == 1) {
				if (vecColumn.size() > 0 && getColumn(0).getFieldType() != -1
						&& (nTableStyle & TBL_NO_GRID_SCRIPT) != TBL_NO_GRID_SCRIPT)
					super.print(" ondblclick=\"" + this.sJSGridObj + ".editRecord()\"");
			}
			if (nRecordsPerRow == 1 && (nTableStyle & TBL_NO_GRID_SCRIPT) != TBL_NO_GRID_SCRIPT)
				super.print(" onclick=\"if(typeof(" + this.sJSGridObj + ")=='object'&&"
						+ this.sJSGridObj + ".onRowClick!=null){" + this.sJSGridObj + ".onRowClick('tr_"
						+ this.sGridTableId + "_" + nRow + "');}\"");

			super.print(" " + sRowAttribute + " >\n");
		}
		for (int c = 0; c < vecColumn.size(); c++) {
			DataColumn column = (DataColumn) vecColumn.elementAt(c);
			// The first cell carries the row data attributes and the id
			// "_DataListTD_<table>_<row>".
			super.print("<td " + column.getCellAttr() + " " + (c == 0 ? sRowData : "") + " "
					+ (c == 0 ? "id=_DataListTD_" + this.sGridTableId + "_" + nRow : "")
					+ ">");

			// The checkbox or radio stops mousedown bubbling so the row's own handler does not
			// also run, then selects its row via parentNode.parentNode.
			if (c == 0 && nRecordsPerRow == 1
					&& ((nTableStyle & TBL_CHECKBOX) == TBL_CHECKBOX
							|| (nTableStyle & TBL_RADIO) == TBL_RADIO)) {
				super.print("<input name=_rdo_chk_" + this.sGridTableId
						+ " type="
						+ ((nTableStyle & TBL_CHECKBOX) == TBL_CHECKBOX ? "checkbox" : "radio")
						+ " value=1 onmousedown=\"event.cancelBubble=true;\" onclick=\""
						+ this.sJSGridObj + ".rowSelector.select(this.parentNode.parentNode,event);\">");
			}

			// 显示位置为3的绑定在输出行时移动游标
			for (int b = 0; b < column.getCellBlockCount(); b++) {
				// Manual bindings from getAsync() are advanced here, as the cell is written.
				if (column.getBinding(b).getDisplayPos() == BlockBinding.POS_MANUAL) {
					column.getBinding(b).getDataCellBlock().onGridRowChange(c, b);
				}
			}

			super.print(column.getCellValue() + "\n");
		}

		// Per-row state is cleared so it cannot reach the next row.
		sRowAttribute = "";
		sRowData = "";
		sCustomRow = "";
	}

	/**
	 * 读取当前记录，填充各栏目的值
	 */
	private void fillColumnData() {
		// Each record resets row data, so caller addRowData() calls made before the first advance
		// are discarded.
		sRowData = "";
		for (int c = 0; c < vecColumn.size(); c++) {
			DataColumn column = (DataColumn) vecColumn.elementAt(c);
			String sRowText = "";
			// 1:字符串 0:整数 9:长整数 4:浮点数 2:日期 3:日期时间 7:布尔 99:表达式
			if (column.getFieldType() == Field.TYPE_STRING) {
				// Only string columns are HTML-encoded, and only when the column asks for it;
				// types not handled below, such as user and async columns, get an empty string.
				sRowText = super.getString(column.getField());
				if (column.getAutoEncoding())
					sRowText = HTMLCoder.textToHtml(sRowText);
			} else if (column.getFieldType() == Field.TYPE_INT)
				sRowText = super.getInt(column.getField()) + "";
			else if (column.getFieldType() == Field.TYPE_LONG)
				sRowText = super.getLong(column.getField()) + "";
			else if (column.getFieldType() == Field.TYPE_DOUBLE)
				sRowText = super.getDouble(column.getField()) + "";
			else if (column.getFieldType() == Field.TYPE_DATE)
				sRowText = super.getDate(column.getField());
			else if (column.getFieldType() == Field.TYPE_DATETIME)
				sRowText = super.getDateTime(column.getField());
			else if (column.getFieldType() == Field.TYPE_BOOLEAN)
				sRowText = super.getBoolean(column.getField()) ? column.getTrueValue() : column.getFalseValue();
			else if (column.getFieldType() == Field.TYPE_EXPRESSION) {
				sRowText = super.getExpression(column.getField());
			}

			// The first column links to editRecord() with the record's 0-based index on this page.
			if (c == 0 && (this.nTableStyle & TBL_LINK) == TBL_LINK) {
				column.setCellValue("<a class=" + this.sTableCSS + "_link href=javascript:"
						+ this.sJSGridObj + ".editRecord(" + nRowIndex + ")>" + sRowText + "</a>\n");
			} else
				column.setCellValue(sRowText);

			// 其他绑定在读取记录时移动游标
			for (int b = 0; b < column.getCellBlockCount(); b++) {
				// Bindings other than manual ones are advanced when the record is read.
				if (column.getBinding(b).getDisplayPos() != BlockBinding.POS_MANUAL) {
					column.getBinding(b).getDataCellBlock().onGridRowChange(c, b);
				}
			}
		}

		// Each id field's value is added to the row data under an HTML-safe attribute name.
		String[] idFields = StringUtil.split(this.sIdFields, ",");
		for (int i = 0; i < idFields.length; i++) {
			if (idFields[i].length() > 0) {
				addRowData(HTMLCoder.toHTMLObjName(idFields[i]), (super.getString(idFields[i])));
			}
		}
	}

	/**
	 * 取得页备注信息的代码
	 */
	public String getPageRemark() {
		// PR_USER leaves paging to the caller.
		if (nPageRemark == PR_USER)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append("<table id=tblPageRemark style=\"width:100%\"><tr><td " + sPageRemarkAttr + ">");
		boolean bNoBodyScript = ((nTableStyle & TBL_AJAX_GRID) == TBL_AJAX_GRID);
		// AJAX grids use the asynchronous writers; with PR_ANCHOR the goto-page anchors appear
		// only when there is more than one page.
		if (bNoBodyScript) {
			sb.append("<script language=javascript>" + this.sJSGridObj + ".setIdFields(\"" + this.sIdFields
					+ "\");</script>\n");
			sb.append("<script language=javascript>" + this.sJSGridObj + ".setDatabaseTableName(\""
					+ this.sDatabaseTableName + "\");</script>\n");

			if (nPageRemark == PR_ANCHOR) {
				sb.append("<script language=javascript>$wapper.api.writeAjaxPageInfo("
						+ this.sqlRd.getRecordCount() + "," + this.sqlRd.getPageSize() + "," + this.sqlRd.getCurrentPage()
						+ "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
				if (this.sqlRd.getPageCount() > 1) {
					sb.append(" <span id=spanGotoPage_" + this.sPageKeyInURL 
							+ "><script language=javascript>$api.lang.grid._wg_goto_page</script></span>");
					sb.append("<script language=javascript>$api.fn.writeAjaxPageAnchor("
							+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
				}
			}
			// PR_ANCHOR was handled above, so this chain covers the remaining widget styles.
			if (nPageRemark == PR_ANCHOR_SMALL) {
				sb.append("<script language=javascript>$api.fn.writeAjaxPageAnchor("
						+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
			} else if (nPageRemark == PR_SELECT) {
				sb.append("<script language=javascript>$api.fn.writeAjaxPageSelect("
						+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
			} else if (nPageRemark == PR_TEXTBOX) {
				sb.append("<script language=javascript>$wapper.api.writeAjaxPageInfo("
						+ this.sqlRd.getRecordCount() + "," + this.sqlRd.getPageSize() + "," + this.sqlRd.getCurrentPage()
						+ "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
				sb.append(" ");
				sb.append("<script language=javascript>$api.fn.writeAjaxPageSelect(" + this.sqlRd.getCurrentPage() + ","
						+ this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');</script>");
			}
			sb.append("</table>");
		} else {
			sb.append("<script language=javascript>");
			// 多语言初始化
			if (StringUtil.nullValue(request.getAttribute("LanguageInit"), "0").equals("0")) {
				LanguageBundle lb = new LanguageBundle(request, response, "_web_grid", true);
				sb.append(lb.getJSResource("$api.lang.grid"));
			}
			// The synchronous PR_ANCHOR style writes page info, the localized goto-page label and
			// the anchors.
			if (nPageRemark == PR_ANCHOR) {
				sb.append("$wapper.api.writePageInfo(" + this.sqlRd.getRecordCount() + ","
						+ this.sqlRd.getPageSize() + "," + this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount()
						+ ",'" + this.sPageKeyInURL + "');");
				new LanguageBundle(request, response, "_web_grid", true);
				sb.append(" document.write(\"<span id=spanGotoPage_" + this.sPageKeyInURL + ">\"+$api.lang.grid._wg_goto_page+\"</span>\");");
				sb.append("$wapper.api.writePageAnchor(" + this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount()
						+ ",'" + this.sPageKeyInURL + "');");
			}
			if (nPageRemark == PR_ANCHOR_SMALL)
				sb.append("$wapper.api.writePageAnchor("
						+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');");
			else if (nPageRemark == PR_SELECT)
				sb.append("$wapper.api.writePageSelect("
						+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');");
			else if (nPageRemark == PR_TEXTBOX) {
				sb.append("$wapper.api.writePageInfo(" + this.sqlRd.getRecordCount() + ","
						+ this.sqlRd.getPageSize() + "," + this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ");");
				sb.append("$wapper.api.writePageTextBox("
						+ this.sqlRd.getCurrentPage() + "," + this.sqlRd.getPageCount() + ",'" + this.sPageKeyInURL + "');");
			}
			sb.append("</script></table>");
			sb.append("<script language=javascript>");
			// After 100 ms the remark table takes the grid table's width; errors are ignored.
			sb.append("window.setTimeout('try{document.getElementById(\"tblPageRemark\").style.width="
					+ "document.getElementById(\""
					+ (this.sGridTableId) + "\").width}catch(e){}',100);");
			sb.append("</script>");
		}
		return sb.toString();
	}

	/**
	 * 多条记录一行时补齐最后一行的空单元格
	 */
	private void dealWithMultiRecordsOneRow() {
		// Pads the last visual row with empty cells: 7 records at 3 per row add 2 records' worth
		// of cells, using the reader's total record count.
		if (nRecordsPerRow > 1) {
			if (getSQLReader().getRecordCount() == 0) {
				if ((nTableStyle & TBL_HEADER) == TBL_HEADER) {
					for (int i = 0; i < nRecordsPerRow; i++) {
						for (int j = 0; j < getColumnCount(); j++) {
						}
					}
				}
			}
			if (getSQLReader().getRecordCount() > 0) {
				int nIndex = getSQLReader().getRecordCount();
				while (nIndex % nRecordsPerRow != 0) {
					for (int j = 0; j < getColumnCount(); j++) {
						super.print("<td " + this.getColumn(j).getCellAttr() + ">&nbsp;");
					}
					nIndex++;
				}
			}
		}
	}

	/**
	 * 生成Grid代码
	 */
	public void gridGenerate() {
		// The init script must come first; both results are read from request attributes, since
		// the return values are discarded.
		getInitScript();
		getHTML();
	}
}
