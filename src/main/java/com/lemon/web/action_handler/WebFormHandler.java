/*
 * Turns a posted edit form into a database insert or update. The constructor reads the form's
 * layout settings from request parameters and decodes them with SimpleStringCoder unless debug
 * mode is on or encryption is off. It then checks their HMAC signature and chooses a connection
 * config. handleAction routes by the "op" parameter to insert, to update, or, for composite keys,
 * to multiIdAction, which counts matching rows to pick one of the two. Insert and update both run
 * checkIndexField, build a Table from the control triples and finish with updateRadioField,
 * leaving the identity value, error text and SQL in fields for the caller.
 */
package com.lemon.web.action_handler;

import com.lemon.encrypt.HmacSigner;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.Field;
import com.lemon.sql.SQLBlock;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.sql.WebConnectionConfigProvider;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.KeyValuesParse;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;
import com.lemon.web.LoginInfo;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebFormHandler {

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	private boolean encrypt = true;					//form 控件名称是否加密
	private String sIdFields = "";
	private String sIdPrefix = "";
	private String sIdValuesIn = "";
	/**
	 * Read two ways: insert and updateRadioField treat the whole text as one boolean, while
	 * getUpdateFilter reads one character per id field, where "1" marks a numeric column.
	 */
	private String sIdNumeric = "";
	private String sTableName = "";
	/**
	 * Comma list read three items at a time: control name, numeric field type, and a flag that
	 * skips the control when true.
	 */
	private String sFormCtrls = "";
	/**
	 * Comma list read four items at a time: column name, a quoting flag, the request parameter
	 * holding the value, and the prompt used in the duplicate message.
	 */
	private String sIndexFields = "";
	private String sIndexFilters = "";
	/**
	 * Comma list of pairs: a column expression and a flag, where any flag other than "1" wraps the
	 * expression in a character conversion.
	 */
	private String sRemarkFields = "";
	/**
	 * Comma list of triples: the column to clear, an item not read here, and the request parameter
	 * whose true value triggers the clearing.
	 */
	private String sRadioFields = "";
	private String sRadioFilters = "";
	private String sIdValue = "";					//identity_value
	private String sBaseTableName="";
	private boolean bNoHTML = false;
	/**
	 * Result of the HMAC check; when false, handleAction refuses every operation and any data
	 * source provider is ignored.
	 */
	private boolean bSigned = false;

	private ConnectionConfig connConfig = null;

	private String sDataError = "";
	private String sExecutedSQL = "";

	public WebFormHandler(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;

		encrypt = Convertor.toBool(request.getParameter("_encrypt"));

		boolean debugMode = Convertor.toBool(request.getParameter("_txtDebug"));
		sIdFields = StringUtil.nullValue(request.getParameter("_txtIdFields"));
		sIdPrefix = StringUtil.nullValue(request.getParameter("_txtIdPrefix"));
		sIdValuesIn = StringUtil.nullValue(request.getParameter("_txtIdValues"));
		sIdNumeric = StringUtil.nullValue(request.getParameter("_txtIdNumeric"));
		sTableName = StringUtil.nullValue(request.getParameter("_txtTableName"));
		sFormCtrls = StringUtil.nullValue(request.getParameter("_txtFormObjects"));
		sIndexFields = StringUtil.nullValue(request.getParameter("_txtIndexFields"));
		sIndexFilters = StringUtil.nullValue(request.getParameter("_txtIndexFilters"));
		sRemarkFields = StringUtil.nullValue(request.getParameter("_txtRemarkFields"));
		sRadioFields = StringUtil.nullValue(request.getParameter("_txtRadioFields"));
		sRadioFilters = StringUtil.nullValue(request.getParameter("_txtRadioFilters"));
		bNoHTML = Convertor.toBool(request.getParameter("_no_html"));
		// When nullValue finds no base table parameter, the table name is used instead.
		sBaseTableName = StringUtil.nullValue(request.getParameter("_txtBaseTableName"), sTableName);

		// Decoding happens before the signature check, so the signature covers the decoded text;
		// sIdValuesIn is never decoded.
		if (!debugMode && encrypt) {
			sIdFields = SimpleStringCoder.jsEDFunc(sIdFields);
			sIdPrefix = SimpleStringCoder.jsEDFunc(sIdPrefix);
			sIdNumeric = SimpleStringCoder.jsEDFunc(sIdNumeric);
			sTableName = SimpleStringCoder.jsEDFunc(sTableName);
			sFormCtrls = SimpleStringCoder.jsEDFunc(sFormCtrls);
			sIndexFields = SimpleStringCoder.jsEDFunc(sIndexFields);
			sIndexFilters = SimpleStringCoder.jsEDFunc(sIndexFilters);
			sRemarkFields = SimpleStringCoder.jsEDFunc(sRemarkFields);
			sRadioFields = SimpleStringCoder.jsEDFunc(sRadioFields);
			sRadioFilters = SimpleStringCoder.jsEDFunc(sRadioFilters);
			sBaseTableName = SimpleStringCoder.jsEDFunc(sBaseTableName);
		}

		String providerName = StringUtil.nullValue(request.getParameter("_txtDataSourceProvider"));
		// The settings that name tables, fields and filters are taken only as WebForm signed them.
		bSigned = HmacSigner.verify(sFormCtrls + "\n" + sIdFields + "\n" + sIdPrefix + "\n" + sIndexFields + "\n" + sIndexFilters + "\n"
				+ sRemarkFields + "\n" + sRadioFields + "\n" + sRadioFilters + "\n" + sIdNumeric + "\n" + sTableName + "\n" + sBaseTableName + "\n"
				+ providerName, request.getParameter("_txtSign"));
		// An unsigned form falls back to the default WebConfig.
		if (!bSigned) {
			providerName = "";
		}
		if (providerName.length() == 0) {
			connConfig = WebConfig.getInstance();
		} else {
			try {
				// Loads the named class without initialising it, requires a
				// WebConnectionConfigProvider subclass, creates it with its no-argument
				// constructor and asks it for this request's config; on any failure the stack
				// trace is printed and connConfig stays null.
				connConfig = Class.forName(providerName, false, getClass().getClassLoader()).asSubclass(WebConnectionConfigProvider.class).newInstance().getConfigObject(request, response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public String getIdentityValue() {
		return sIdValue;
	}

	public String getDataError() {
		return sDataError;
	}

	//判断是否是表单提交操作
	public static boolean isWebFromAction(HttpServletRequest request) {
		String op = StringUtil.nullValue(request.getParameter("op"));
		// True only when op begins with "edit_" or "new_" and web_form_action is true.
		return (op.startsWith("edit_") || op.startsWith("new_")) && Convertor.toBool(request.getParameter("web_form_action"));
	}

	//编辑界面操作处理
	//成功返回true,有错误返回false
	public boolean handleAction(LoginInfo loginInfo) throws SQLException, IOException {
		String op = StringUtil.nullValue(request.getParameter("op"));
		if (!bSigned) {
			sDataError = "表单设置已被修改";
			return false;
		} else if (op.startsWith("new_")) {
			return insert(loginInfo);
		} else if (op.startsWith("edit_")) {
			// A comma in sIdFields marks a composite key, which goes through multiIdAction; other
			// op values return false without setting an error.
			if (sIdFields.indexOf(",") == -1) {
				return update(loginInfo);
			} else {
				return multiIdAction(loginInfo);
			}
		} else {
			return false;
		}
	}

	//添加
	private boolean insert(LoginInfo loginInfo) throws SQLException, IOException {
		Table table = new Table(sTableName, connConfig, loginInfo);
		table.setBaseTableName(sBaseTableName);

		boolean singleIdField = sIdFields.indexOf(",") == -1;
		// With a single id field, a key Field is registered first: an integer field when
		// sIdNumeric is true, or a prefixed string field when a prefix is given; with neither, no
		// key field is added here.
		if (singleIdField) {	//判断_txtIdFields
			if (Convertor.toBool(sIdNumeric)) {
				table.addField(new Field(sIdFields, Field.TYPE_INT, true));
			} else {
				if (StringUtil.nullValue(sIdPrefix).length() > 0) {
					table.addField(new Field(sIdFields, true, sIdPrefix));
				}
			}
		}

		//添加字段查重
		if (!checkIndexField(false)) {
			return false;
		}

		//添加控件值
		String[] formCtrls = StringUtil.split(sFormCtrls, ",");

		// Settings whose item count is not a multiple of three are logged and refused before any
		// write.
		if (formCtrls.length % 3 != 0) {
			System.out.println(">>>>>>>>>com.lemon.web.action_handle.WebFormHandle==insert==_txtFormObjects error");
			return false;
		}

		String idValue = "";
		String value = "";
		boolean nil = false;
		boolean successed = true;

		for (int i = 0; i < formCtrls.length; i += 3) {
			// A true third item skips the control, so its column is left out of the statement.
			nil = Convertor.toBool(formCtrls[i + 2]);
			if (nil) {
				continue;
			}
			
			String fieldName = HTMLCoder.toDBObjName(formCtrls[i]);
			int dataType = Integer.parseInt(formCtrls[i + 1]);
			value = "";
			
			// 以下处理多选框数据库字段类型时,将每个存为逗号分隔的字符串 
			if(formCtrls[i].indexOf("selectchk")!=-1){
				String[] paramValues=request.getParameterValues(formCtrls[i]);
				value = StringUtil.join(paramValues, ",");
			}else{
				value = request.getParameter(formCtrls[i]);
			}
			
			if ((value != null) && (value.length() > 0)) {
				value = StringUtil.decodeCHS(value);
			}

			// Numeric types: a missing value from a "chk" control becomes "0", and an empty string
			// becomes null. A type code matching no branch leaves the control out.
			if (dataType == Field.TYPE_INT || dataType == Field.TYPE_BOOLEAN || dataType == Field.TYPE_DOUBLE || dataType == Field.TYPE_LONG) {
				if (formCtrls[i].startsWith("chk")) {
					value = StringUtil.nullValue(value, "0");
				}
				if (value != null && value.length() == 0)
					value = null;

				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_DATE || dataType == Field.TYPE_DATETIME) {
				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_STRING) {
				table.addField(new Field(fieldName, Field.TYPE_STRING, value));
			}

			if (dataType == Field.TYPE_CLOB || dataType == Field.TYPE_TEXT) {
				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_UNKNOWN) {
				table.addField(new Field(fieldName, Field.TYPE_UNKNOWN, value));
			}

			// For composite keys the id value is taken from the control whose column matches
			// sIdFields; for a single key it is replaced below.
			if (fieldName.equalsIgnoreCase(sIdFields)) {
				idValue = value;
			}
		}

		boolean result = table.insert();
		// A failed insert writes the table error to the response, but the method goes on and only
		// returns false at the end.
		if (!result) {
			response.getWriter().println(table.getError());
			successed = false;
		}

		if (singleIdField) {
			// Reads the key back from the table's id field after the insert.
			idValue = table.getField(sIdFields).getValue();
		}

		//sql
		sExecutedSQL = SQLString.getInstance(connConfig).getInsertSQL(table);

		if (!bNoHTML) {
			// Unless _no_html is set, the JS-encoded id is written into a script that sets
			// parent.returnValue.
			response.getWriter().println("<script language=javascript>parent.returnValue=\"" + HTMLCoder.jsStringEncode(idValue) + "\";</script>");
		}

		sIdValue = idValue;

		// updateRadioField is called first, so it runs even when the insert failed.
		return updateRadioField(false, loginInfo) && successed;
	}

	//编辑
	private boolean update(LoginInfo loginInfo) throws SQLException, IOException {
		// Same control handling as insert, but no key field is added and the row is chosen by
		// getUpdateFilter.
		Table table = new Table(sTableName, connConfig, loginInfo);
		table.setBaseTableName(sBaseTableName);

		// 添加控件值
		String[] formCtrls = StringUtil.split(sFormCtrls, ",");

		String value = "";
		boolean nil = false;
		boolean successed = true;

		if (formCtrls.length % 3 != 0) {
			System.out.println(">>>>>>>>>com.lemon.web.action_handle.WebFormHandle==update==_txtFormObjecs error");
			return false;
		}

		// 添加字段查重
		if (!checkIndexField(true)) {
			return false;
		}

		for (int i = 0; i < formCtrls.length; i += 3) {
			nil = Convertor.toBool(formCtrls[i + 2]);
			if (nil) {
				continue;
			}

			String fieldName = HTMLCoder.toDBObjName(formCtrls[i]);
			int dataType = Integer.parseInt(formCtrls[i + 1]);
			value = "";

			// 以下处理多选框数据库字段类型时,将每个存为逗号分隔的字符串
			if (formCtrls[i].indexOf("selectchk") != -1) {
				String[] paramValues = request.getParameterValues(formCtrls[i]);
				value = StringUtil.join(paramValues, ",");
			} else {
				value = request.getParameter(formCtrls[i]);
			}

			if ((value != null) && (value.length() > 0)) {
				value = StringUtil.decodeCHS(value);
			}

			if (dataType == Field.TYPE_INT || dataType == Field.TYPE_BOOLEAN || dataType == Field.TYPE_DOUBLE || dataType == Field.TYPE_LONG) {
				if (formCtrls[i].startsWith("chk")) {
					value = StringUtil.nullValue(value, "0");
				}

				if (value != null && value.length() == 0)
					value = null;

				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_DATE || dataType == Field.TYPE_DATETIME) {
				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_STRING) {
				table.addField(new Field(fieldName, Field.TYPE_STRING, value));
			}

			if (dataType == Field.TYPE_CLOB || dataType == Field.TYPE_TEXT) {
				table.addField(new Field(fieldName, dataType, value));
			}

			if (dataType == Field.TYPE_UNKNOWN) {
				table.addField(new Field(fieldName, Field.TYPE_UNKNOWN, value));
			}
		}

		table.setFilters(getUpdateFilter());

		boolean result = table.update();

		if (!result) {
			response.getWriter().println(table.getError());
			successed = false;
		} else {
			// The SQL and the return script are recorded only when the update succeeded.
			sExecutedSQL = SQLString.getInstance(connConfig).getUpdateSQL(table, "*");
			if (!bNoHTML) {
				response.getWriter().println("<script language=javascript>parent.returnValue=\"" + HTMLCoder.jsStringEncode(sIdValuesIn) + "\";</script>");
			}
		}

		// The identity is the raw _txtIdValues text, not decoded.
		sIdValue = sIdValuesIn;

		return updateRadioField(true, loginInfo) && successed;
	}

	//多关键字
	private boolean multiIdAction(LoginInfo loginInfo) throws SQLException, IOException {
		SQLCommand sql = new SQLCommand(connConfig, loginInfo);
		// A count of "0" means no row has this composite key yet, so insert runs; any other count
		// means update.
		String exists = sql.queryScalar("select count(*) from " + sTableName + " where " + getUpdateFilter());

		boolean result = true;
		//exists
		if (exists.equals("0")) { //insert
			result = insert(loginInfo) && result;
		} else { // update
			result = update(loginInfo) && result;
		}

		return result;
	}

	/**
	 * Builds one "column=value" term per id field, joined by " and ", reading each value from the
	 * request parameter named after the column. For ids "a,b", sIdNumeric "10", a=5 and b=x, the
	 * result is "a=5  and b='x' ". sIdNumeric needs a character per id field, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getUpdateFilter() {
		String filter = "";
		String idCol = "";
		String[] ids = StringUtil.split(sIdFields, ",");
		boolean bNumber;

		for (int i = 0; i < ids.length; i++) {
			idCol = ids[i];
			bNumber = (sIdNumeric.substring(i, i + 1)).equals("1");
			filter += (i == 0 ? "" : " and ") + idCol + "=" + (bNumber ? toNumericLiteral(request.getParameter(idCol)) : "'" + StringUtil.replace(request.getParameter(idCol), "'", "''") + "'") + " ";
		}

		return filter;
	}

	//数值字段取值:非数值按字符串处理
	private static String toNumericLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		if (value.equalsIgnoreCase("NULL") || Convertor.isNumeric(value)) {
			return value;
		}
		return "'" + StringUtil.replace(value, "'", "''") + "'";
	}

	//字段查重
	private boolean checkIndexField(boolean forUpdate) {
		SQLCommand sql = new SQLCommand(connConfig);
		SQLString sstr = SQLString.getInstance(connConfig);

		if (sIndexFields.length() == 0) {
			return true;
		}

		String[] indexFields = StringUtil.split(sIndexFields, ",");
		String[] remarkFields = StringUtil.split(sRemarkFields, ",");

		String ctrlName = "";
		String ctrlValue = "";
		String strRemark = "";
		String key = "";

		boolean bNumber;
		String sSQL = "";
		String sIdInfo = "";

		// An odd count of remark items skips the loop, leaving strRemark empty; otherwise the
		// expressions are joined with a "','" literal between them through the dialect's concat.
		for (int i = 0; i < remarkFields.length && remarkFields.length % 2 == 0; i += 2) {
			//[选中:不处理]/[不选中:转换为字符]
			if (!remarkFields[i + 1].equals("1")) {
				remarkFields[i] = sstr.toChar(remarkFields[i], 200);
			}

			strRemark = (strRemark.length() == 0) ? remarkFields[i] : sstr.concat(sstr.concat(strRemark, "','"), remarkFields[i]);
		}

		String recordRemark = "";
		for (int i = 0; i < indexFields.length; i += 4) {
			bNumber = indexFields[i + 1].equals("1");

			// Without remarks the query returns a count; with remarks it returns the remark text
			// of a matching row.
			sSQL = "select " + (strRemark.equals("") ? "count(1)" : strRemark) + " as record_remark from " + sTableName + " where " + indexFields[i] + "=";
			// When the flag is "1" the posted value is quoted as text; otherwise it goes through
			// toNumericLiteral, with a missing parameter turned into NULL first.
			sSQL += bNumber ? "'" + StringUtil.replace(request.getParameter(indexFields[i + 2]), "'", "''")  + "'" : toNumericLiteral(StringUtil.nullValue(request.getParameter(indexFields[i + 2]), "NULL"));

			if (forUpdate) {
				sSQL += " and not (" + getUpdateFilter() + ")";
			}

			//字段查重过滤条件
			KeyValuesParse kv = new KeyValuesParse();
			kv.setSettingString(sIndexFilters);
			key = kv.getKeyValue(indexFields[i] + "_index_filter");

			if (key != null && key.length() > 0) {
				sSQL += " and (" + key + ")";
			}

			recordRemark = sql.queryScalar(sSQL);
			//					如果找到结果		单字段查重					  或者   多个字段查重且找到结果
			if ((!recordRemark.equals("0") && strRemark.length() == 0) || ((recordRemark.length() > 0) && (strRemark.length() > 0))) {
				String fieldPrompt = indexFields[i + 3];
				// A trailing ASCII or full-width colon is stripped from the prompt.
				if(fieldPrompt.endsWith(":") || fieldPrompt.endsWith("：")){
					fieldPrompt = fieldPrompt.substring(0, fieldPrompt.length() - 1);
				}
				
				// With remarks the message names the matching remark text and the posted value.
				sDataError = (forUpdate ? "更新" : "添加") + "失败，因为 " + fieldPrompt
						+ ((strRemark.length() == 0 || recordRemark.length() == 0) ? " 不能重复" : " 与 " + recordRemark + "(" + request.getParameter(indexFields[i + 2]) + ") 重复");

				return false;
			}
		}

		return true;
	}

	//单选字段:将其他记录置0
	private boolean updateRadioField(boolean forUpdate, LoginInfo loginInfo) throws SQLException, IOException {
		SQLCommand sql = new SQLCommand(connConfig, loginInfo);
		SQLString sstr = SQLString.getInstance(connConfig);
		SQLBlock block = SQLBlock.getInstance(connConfig);

		if (sRadioFields.length() == 0) {
			return true;
		}

		String sSQL = "";
		String value = "";
		boolean bNumber;
		String[] radioFields = StringUtil.split(sRadioFields, ",");

		bNumber = Convertor.toBool(sIdNumeric);

		for (int i = 0; i < radioFields.length && radioFields.length % 3 == 0; i += 3) {
			value = request.getParameter(radioFields[i + 2]);
			if (Convertor.toBool(value)) {
				sSQL = "update " + sTableName + " set " + radioFields[i] + "=0 ";
				// On insert with a numeric key, other rows are those whose id differs from the new
				// identity; otherwise the id filter is negated.
				if (!forUpdate && bNumber) { //int
					sSQL += "where " + sIdFields + "<>" + getIdentityValue();
				} else {
					sSQL += " where not (" + getUpdateFilter() + ")";
				}

				//单选框过滤条件
				KeyValuesParse kv = new KeyValuesParse();
				kv.setSettingString(sRadioFilters);
				value = kv.getKeyValue(radioFields[i] + "_radio_filter");
				if (value != null && value.length() > 0) {
					sSQL += " and (" + value + ")";
				}

				block.append(sSQL);
			}
		}

		if (!sql.execute(block.getOutput())) {
			throw new SQLException(sql.getError());
		} else {
			return true;
		}
	}

	/**
	 * Set by every insert, but by an update only when it succeeded.
	 */
	public String getExecutedSQL() {
		return sExecutedSQL;
	}
}
