package com.lemon.uiformer;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.SQLDebugger;
import com.lemon.sql.SQLReader;
import com.lemon.sql.SQLString;
import com.lemon.sql.WebConnectionConfigProvider;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.uiformer.util.LanguageExp;
import com.lemon.uiformer.util.ResultSetExp;
import com.lemon.web.LanguageBundle;
import com.lemon.web.WebConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.RowSet;

/**
 * Adds database reading to the HTML canvas. The query is composed through an SQLReader with bind,
 * join, filters, ordering and subqueries, then hasMoreRow opens the RowSet on its first call and
 * advances it, and getString and the typed getters read the current row. Failures are not thrown:
 * they are appended to sError and the getters fall back to "" or 0. getHTML closes the row set
 * before returning the page, and expressions are evaluated against this canvas through
 * ResultSetExp.
 */
public class WebDataCanvas extends WebCanvas {
	// 数据输出相关的变量
	protected SQLReader sqlRd = null; // SQL语句读取器
	protected RowSet rs = null; // 当前数据集

	// 当前数据源提供者的类名
	protected String sDataSourceProvider = "";
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	
	protected boolean bUseLanguage = false;
	protected LanguageBundle languageBundle = null;

	protected String sDefaultDateFormat = "YY年MM月DD日";
	protected String sDefaultDateTimeFormat = "YY年MM月DD日HH24点MI分SS秒";
	
	/**
	 * Set from the config key webapp.canvas.encrypt in the request constructor, which treats a
	 * missing value as "1".
	 */
	public boolean bEncrypt = true;
	
	public WebDataCanvas() {
		sqlRd = SQLReader.getInstance();
	}

	public WebDataCanvas(HttpServletRequest req,HttpServletResponse response) {
		this();
		this.request = req;
		this.response = response;
		bEncrypt = Convertor.toBool(StringUtil.nullValue(WebConfig.getInstance().getValue(
									"webapp.canvas.encrypt"),"1"));
	}

	/**
	 * A new reader is obtained for the connection, so the old page size and current page are
	 * copied onto it to keep paging.
	 */
	public void setDataSource(ConnectionConfig conf) {
		int nPageSize = sqlRd.getPageSize();
		int nCurrentPage = sqlRd.getCurrentPage();
		sqlRd = SQLReader.getInstance(conf);
		sqlRd.setPageSize(nPageSize);
		sqlRd.setCurrentPage(nCurrentPage);
	}

	public void setDataSource(WebConnectionConfigProvider prov) {
		// Without both request and response the provider cannot be asked for a config, so the call
		// is silently ignored.
		if (request == null || response == null)
			return;
		sDataSourceProvider = prov.getClass().getName();
		setDataSource(prov.getConfigObject(request, response));
	}

	public void bind(String sTable) {
		bind(sTable, "*");
	}

	public void bind(String sTable, String sFields) {
		bind(sTable, sFields, false);
	}

	/**
	 * Closing the row set first means the next hasMoreRow runs the new query; bind only acts at
	 * nesting 0, the top-level query.
	 */
	public void bind(String sTable, String sFields, boolean bDistinct) {
		closeRowSet();
		if (sqlRd.getCurrentNesting() != 0)
			return;

		sqlRd.selectFrom(sTable, sFields, bDistinct);
	}

	public void selectFrom(String sTable) {
		selectFrom(sTable, "*");
	}

	public void selectFrom(String sTable, String sFields) {
		selectFrom(sTable, sFields, false);
	}

	/**
	 * The counterpart of bind for use inside beginSubQuery/endSubQuery: it does nothing at nesting
	 * 0.
	 */
	public void selectFrom(String sTable, String sFields, boolean bDistinct) {
		if (sqlRd.getCurrentNesting() == 0)
			return;

		sqlRd.selectFrom(sTable, sFields, bDistinct);
	}

	public void join(String sTable, String sLeftField, String sRightField) {
		join(sTable, sLeftField, sRightField, SQLString.INNER_JOIN);
	}

	public void join(String sTable, String sLeftField, String sRightField,
			String sJoinType) {
		sqlRd.join(sTable, sLeftField, sRightField, sJoinType);
	}

	public void addFilter(String sFilter) {
		sqlRd.addFilter(sFilter);
	}

	public void setFilter(String sFilter) {
		sqlRd.setFilter(sFilter);
	}

	public void setOrder(String sOrder) {
		setOrder(sOrder, false);
	}

	public void setOrder(String sOrder, boolean bDESC) {
		sqlRd.setOrder(sOrder, bDESC);
	}

	public void setGroupBy(String sGroupBy) {
		sqlRd.setGroupBy(sGroupBy);
	}

	public void setPageSize(int nPageSize) {
		sqlRd.setPageSize(nPageSize);
	}

	public void setMaxRow(int max) {
		sqlRd.setMaxRow(max);
	}

	public void beginSubQuery() {
		sqlRd.beginSubQuery();
	}

	public void endSubQuery(String sTable, String sLeftField, String sRightField) {
		endSubQuery(sTable, sLeftField, sRightField, SQLString.INNER_JOIN);
	}

	public void endSubQuery(String sTable, String sLeftField,
			String sRightField, String sJoinType) {
		sqlRd.endSubQuery(sTable, sLeftField, sRightField, sJoinType);
	}

	/**
	 * Does nothing while a row set is already open, so hasMoreRow can call it on every row; a null
	 * result appends the reader's error.
	 */
	public void openRowSet() {
		if (rs != null)
			return;

		SQLDebugger.print("try to open rowset");
		rs = sqlRd.read();
		SQLDebugger.print("after open rowset");
		if (rs == null) {
			sError += sqlRd.getError();
		}
	}

	public void closeRowSet() {
		if (rs != null) {
			try {
				// Select fields are reset only when the object is exactly WebDataCanvas;
				// subclasses keep their selected fields after closing.
				rs.close();
				if (getClass().getName().equals(
						"com.lemon.uiformer.WebDataCanvas")) {
					sqlRd.resetSelectFields();
				}
			} catch (Exception ext) {
				sError += ext.getMessage();
				ext.printStackTrace();
			}
		}
		// Cleared even if close threw, so the next openRowSet always reads again.
		rs = null;
	}

	/**
	 * Meant for loops such as while (hasMoreRow()) getString("name"); it returns false when the
	 * set cannot be opened or next fails.
	 */
	public boolean hasMoreRow() {
		this.openRowSet();

		if (rs == null)
			return false;

		boolean bHasMore = false;
		try {
			bHasMore = rs.next();
		} catch (Exception ext) {
			sError += ext.getMessage();
			ext.printStackTrace();
		}
		return bHasMore;
	}

	/**
	 * An empty field name or no open row set gives ""; a SQL NULL is also turned into "".
	 */
	public String getString(String sField) {
		if (sField.length() == 0)
			return "";

		if (rs != null) {
			try {
				return StringUtil.nullValue(rs.getString(sField), "");
			} catch (Exception ext) {
				sError += "\n" + this.getClass().getName() + ":获取字段" + sField
						+ "的值时发生错误\n" + ext.getMessage();
				ext.printStackTrace();
			}
		}
		return "";
	}

	public String getDate(String sField) {
		return getDate(sField, this.sDefaultDateFormat);
	}

	public String getDate(String sField, String sDateFormat) {
		return DateUtil.getDateString(this.getString(sField), sDateFormat);
	}

	public String getDateTime(String sField) {
		return getDateTime(sField, this.sDefaultDateTimeFormat);
	}

	/**
	 * Same as getDate apart from the default format; both parse the field's text through DateUtil.
	 */
	public String getDateTime(String sField, String sDateFormat) {
		return DateUtil.getDateString(this.getString(sField), sDateFormat);
	}

	public int getInt(String sField) {
		// Text that Convertor cannot read as an int yields the default 0.
		return Convertor.toInt(this.getString(sField), 0);
	}

	public long getLong(String sField) {
		// Values that Convertor.isLong rejects give 0 instead of throwing from parseLong.
		String sValue = this.getString(sField);

		if (Convertor.isLong(sValue))
			return Long.parseLong(sValue);
		else
			return 0;
	}

	public double getDouble(String sField) {
		String sValue = this.getString(sField);

		if (Convertor.isNumeric(sValue))
			return Double.parseDouble(sValue);
		else
			return 0;
	}

	public boolean getBoolean(String sField) {
		return Convertor.toBool(this.getString(sField));
	}

	/**
	 * The parser reads variables through this canvas's getString and the request; its error text
	 * is appended after a newline on every call.
	 */
	public String getExpression(String sExp) {
		ResultSetExp ru = new ResultSetExp();
		ru.setResultSetObject(this);
		ru.setRequest(request);
		ru.setResponse(response);
		String sResult = ru.parse(sExp);
		sError += "\n" + ru.getError();

		return sResult;
	}
	
	public SQLReader getSQLReader() {
		return sqlRd;	
	}
	
	public HttpServletRequest getRequest() {
		return request;	
	}
	
	public HttpServletResponse getResponse() {
		return response;	
	}

	public String getHTML() {
		closeRowSet();
		return super.getHTML();
	}
	
	public void setLanguageBundle(boolean bUseLanguage) {
		this.setLanguageBundle(bUseLanguage,"");
	}
	
	/**
	 * Passing false only clears the flag and leaves any earlier bundle in place.
	 */
	public void setLanguageBundle(boolean bUseLanguage,String sBundleName) {
		this.bUseLanguage = bUseLanguage;
		if (this.bUseLanguage) {
			languageBundle = new LanguageBundle(request,response,sBundleName,true);
		}
	}
	
	public boolean isUseLanguage() {
		return bUseLanguage;	
	}
	
	public LanguageBundle getDefaultLanguageBundle() {
		return languageBundle;	
	}
	
	/**
	 * Requires setLanguageBundle(true, ...) beforehand. Text with none of the operator characters
	 * is a plain key, so "title" is looked up directly; "menu.save" contains '.', so it goes
	 * through LanguageExp.
	 */
	public String getLanguageExp(String sExp) {
		int nFlag = 0;
		String sOperators = "'+-*/()?:<>.";
		for (int i = 0;i < sOperators.length();i++) {
			if (sExp.indexOf(sOperators.charAt(i)) != -1)
				nFlag = 1;	
		}
		if (nFlag == 0) {
			return languageBundle.getString(sExp);		
		}else{
			LanguageExp ue = new LanguageExp();
			ue.setLanguageBundle(languageBundle);
			ue.setRequest(request);
			ue.setResponse(response);
			return ue.parse(sExp);
		}
	}
}
