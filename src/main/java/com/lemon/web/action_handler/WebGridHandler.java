/*
 * Deletes grid rows chosen in the request. The constructor chooses a connection config from a
 * named provider class or WebConfig. handleDelete decodes the object name, takes key fields from
 * the DeleteRule or the request, builds a WHERE filter from comma-separated key values and hands
 * it to DeleteHandler. A delete stopped with a prompt returns false and keeps the prompt for
 * getPrompt; a database error is thrown as SQLException.
 */
package com.lemon.web.action_handler;

import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.WebConnectionConfigProvider;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.DeleteRule;
import com.lemon.web.LoginInfo;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebGridHandler {

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	private ConnectionConfig connConfig = null;

	private boolean encrypt = true;

	protected String sPrompt = "";
	DeleteRule deleteRule = null;

	public WebGridHandler(HttpServletRequest request, HttpServletResponse response, DeleteRule deleteRule) {
		this.request = request;
		this.response = response;
		this.deleteRule = deleteRule;

		encrypt = Convertor.toBool(StringUtil.nullValue(request.getParameter("_encrypt")));

		String providerName = StringUtil.nullValue(request.getParameter("_data_source_provider"));
		if (providerName.length() == 0) {
			connConfig = WebConfig.getInstance();
		} else {
			try {
				// On any failure the stack trace is printed and connConfig stays null.
				connConfig = Class.forName(providerName, false, getClass().getClassLoader()).asSubclass(WebConnectionConfigProvider.class).newInstance().getConfigObject(request, response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each key field's parameter holds comma-separated values; position i across all fields forms
	 * one row.
	 */
	public boolean handleDelete(LoginInfo loginInfo) throws SQLException, IOException {
		String objectName = StringUtil.nullValue(encrypt ? SimpleStringCoder.jsEDFunc(request.getParameter("_object")) : request.getParameter("_object"));
		String idFields = deleteRule.getIdFields();
		// Fields from the rule win; _id_fields is read only when the rule gives none.
		if (idFields == null || idFields.length() == 0) {
			idFields = request.getParameter("_id_fields");
		}

		String[] fields = StringUtil.split(idFields, ",");
		String[][] values = new String[fields.length][];
		// Table and field names from the request go into the SQL, so only plain names pass.
		if (!objectName.matches("(?U)[\\w.]+")) {
			return false;
		}
		for (int i = 0; i < fields.length; i++) {
			if (!fields[i].matches("(?U)[\\w.]+")) {
				return false;
			}
			values[i] = StringUtil.split(request.getParameter(fields[i]), ",");
		}

		// All key fields must post the same number of values, or nothing is deleted.
		for (int i = 1; i < fields.length; i++) {
			if (values[i].length != values[i - 1].length) {
				return false;
			}
		}

		String filter = "";

		// A single key gets an IN list, left unquoted only if every value is numeric and none
		// starts with '0': "12,34" gives "id in (12,34)", while "007,x" gives "id in ('007','x')".
		if (fields.length == 1) {
			boolean bNumeric = true;
			String _allValues = request.getParameter(fields[0]);
			for (int i = 0; i < values[0].length; i++) {
				if (!Convertor.isNumeric(values[0][i]))
					bNumeric = false;
				else if (values[0][i].charAt(0) == '0')
					bNumeric = false;
				if (bNumeric == false)
					break;
			}

			if (!bNumeric) {
				_allValues = StringUtil.replace(_allValues, "'", "''");
				_allValues = StringUtil.replace(_allValues, ",", "','");
				filter = fields[0] + " in " + "('" + _allValues + "')";
			} else {
				filter = fields[0] + " in " + "(" + _allValues + ")";
			}

		} else {
			// Composite keys give one bracketed and-group per row, joined by " or ": fields a,b
			// with "1,2" and "x,y" give "(a=1 and b='x') or (a=2 and b='y')".
			for (int i = 0; i < values[0].length; i++) {
				filter += (i == 0 ? "" : " or ") + "(";

				for (int j = 0; j < fields.length; j++) {
					if (Convertor.isNumeric(values[j][i])) {
						filter += (j == 0 ? "" : " and ") + fields[j] + "=" + values[j][i];
					} else {
						filter += (j == 0 ? "" : " and ") + fields[j] + "='" + StringUtil.replace(values[j][i], "'", "''") + "'";
					}
				}

				filter += ")";
			}
		}

		DeleteHandler dh = new DeleteHandler(deleteRule, encrypt);
		dh.setConnectionConfig(connConfig);

		boolean result = dh.execute(objectName, filter, loginInfo);

		// A failure with neither an error nor a prompt still returns true.
		if (!result) {
			String error = dh.getError();
			String prompt = dh.getPrompt();
			if (error.length() > 0) {
				throw new SQLException(error);
			} else if (prompt.length() > 0) {
				sPrompt = prompt;
				return false;
			}
		}

		return true;
	}
	
	public String getPrompt() {
		return sPrompt;
	}

	//判断是否需要处理删除请求
	public static boolean isWebGridAction(HttpServletRequest request) {
		// True when _webgrid_delete_action is true.
		return Convertor.toBool(request.getParameter("_webgrid_delete_action"));
	}
}
