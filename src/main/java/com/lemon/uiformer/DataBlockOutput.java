package com.lemon.uiformer;

import com.lemon.toolkit.Convertor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 属于WebGrid数据块格式及循环输出控制类。
 * 用于控制DataCellBlock绑定的输出内容，或在输出时动态获取字段值。
 */

public abstract class DataBlockOutput extends com.lemon.lang.BaseObject {
    /**
     * This object is abstract. Subclasses build the cell text in onRowChange, and setRowSet must
     * come before any get* call.
     */
    private Object              oRowSet = null;
    /**
     * Both defaults are a single space.
     */
    private String              sNullOutput = " ";
    private HttpServletRequest  request = null;
    private HttpServletResponse response = null;
    private String              sSplitStr = " ";

    /**
     * 设置HttpServletRequest对象，表达式运算时使用。
     *
     * @param request HttpServletRequest对象。
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
    /**
     * 设置HttpServletResponse对象，表达式运算时使用。
     *
     * @param response HttpServletResponse对象。
     */
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
    /**
     * 获取HttpServletRequest对象，用于http输入获取。
     *
     * @return HttpServletRequest对象。
     */
    public HttpServletRequest getRequest() {
        return request;
    }
    /**
     * 获取HttpServletResponse对象，用于http输出设置。
     *
     * @return HttpServletResponse对象。
     */
    public HttpServletResponse getResponse() {
        return response;
    }
    /**
     * 获取指定的字段值，字段名支持运算表达式。
     *
     * @param sFieldName 字段名或运算表达式。
     * @return 值。
     */
    public String getString(String sFieldName) {
        // Until a row set is given, every getter sees "", so the numeric getters return 0.
        if(oRowSet==null) return "";
        boolean bNeedParse = false;
        // Any of these characters marks the name as an expression, so a plain field name
        // containing, for example, '-' is also parsed as one.
        for(int i=0; i<("+-*/%()&|?:,").length(); i++) {
            if(sFieldName.indexOf(("+-*/%()&|?:,").charAt(i)) != -1) { bNeedParse = true; break; }
        }
        if(bNeedParse) {
            com.lemon.uiformer.util.ResultSetExp expression = new com.lemon.uiformer.util.ResultSetExp();
            expression.setRequest(request);
            expression.setResponse(response);
            // The expression reads its field values back through this object's getString.
            expression.setResultSetObject(this);
            String sValue = expression.parse(sFieldName);
            // Expression errors are collected in sError and not thrown.
            sError += expression.getError();
            return sValue;
        }
        String sValue = null;
        try {
            // The method is found by reflection, so any object with getString(String) can serve as
            // the row set; a JDBC row set is called through its interface, since its class may be
            // closed to reflection.
            sValue = com.lemon.toolkit.StringUtil.nullValue(oRowSet instanceof java.sql.ResultSet
                ? ((java.sql.ResultSet) oRowSet).getString(sFieldName) : (String) oRowSet.getClass().getMethod("getString",
                new Class[] { classStringType==null ? (classStringType = loadClass("java.lang.String")) : classStringType }).
                    invoke(oRowSet, new String[] { sFieldName }));
        } catch(Exception e) { e.printStackTrace(); sError += e.toString(); sValue = ""; }
        return sValue;
    }
    /**
     * 获取指定的字段值(日期格式)，即datetime格式的字段内容进行格式化输出。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。默认按照"YY年MM月DD日"予以格式化。
     */
    public String getDate(String sFieldName) {
        return getDate(sFieldName, "YY年MM月DD日");
    }
    /**
     * 获取指定的字段值(日期格式)，即datetime格式的字段内容进行格式化输出。
     *
     * @param sFieldName 字段名或变量名。
     * @param sDateFormat 日期格式。
     * @return 值。
     */
    public String getDate(String sFieldName, String sDateFormat) {
        return com.lemon.toolkit.DateUtil.getDateString(getString(sFieldName), sDateFormat);
    }
    /**
     * 获取指定的字段值(日期时间格式)，即datetime格式的字段内容进行格式化输出。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。默认按照"YY年MM月DD日HH24点MI分SS秒"予以格式化。
     */
    public String getDateTime(String sFieldName) {
        return getDateTime(sFieldName, "YY年MM月DD日HH24点MI分SS秒");
    }
    /**
     * 获取指定的字段值(日期时间格式)，即datetime格式的字段内容进行格式化输出。
     *
     * @param sFieldName 字段名或变量名。
     * @param sDateTimeFormat 日期时间格式。
     * @return 值。
     */
    public String getDateTime(String sFieldName, String sDateTimeFormat) {
        return com.lemon.toolkit.DateUtil.getDateString(getString(sFieldName), sDateTimeFormat);
    }
    /**
     * 获取指定的字段值(整型)。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。
     */
    public int getInt(String sFieldName) {
        // A value that is not an integer gives 0.
        return Convertor.toInt(getString(sFieldName), 0);
    }
    /**
     * 获取指定的字段值(长整型)。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。
     */
    public long getLong(String sFieldName) {
        String sValue = getString(sFieldName);
        // A value that is not a long gives 0, so 0 and bad data look the same.
        if(Convertor.isLong(sValue))
            return Long.parseLong(sValue);
        return 0;
    }
    /**
     * 获取指定的字段值(双精度)。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。
     */
    public double getDouble(String sFieldName) {
        String sValue = getString(sFieldName);
        if(Convertor.isNumeric(sValue))
            return Double.parseDouble(sValue);
        return 0;
    }
    /**
     * 获取指定的字段值(boolean类型)。
     *
     * @param sFieldName 字段名或变量名。
     * @return 值。
     */
    public boolean getBoolean(String sFieldName) {
        return Convertor.toBool(getString(sFieldName));
    }
    /**
     * 设置一个结果集对象，用于后续get*调用取值。
     *
     * @param oRowSet 具有getString(String)方法的结果集对象。
     */
    public void setRowSet(Object oRowSet) {
        this.oRowSet = oRowSet;
    }
    /**
     * 每读取一行数据时调用，返回累积后的输出内容。
     *
     * @param sRow 此前累积的输出内容。
     * @return 新的输出内容。
     */
    public abstract String onRowChange(String sRow);
    /**
     * 输出前处理函数。
     *
     * @param sKey 绑定字段的值，多个值以逗号分隔。
     * @param sValue 累积的输出内容。
     * @return onOutput后处理后的字符串。
     */
    public String onOutput(String sKey, String sValue) {
        // By default the text passes through unchanged. sKey holds the binding values joined by
        // commas, e.g. "3,7".
        return sValue;
    }
    /**
     * 获取没有值时的输出内容。
     *
     * @return 字符串。
     */
    public String getNullOutput() {
        return sNullOutput;
    }
    /**
     * 设置没有值时的输出内容。
     *
     * @param s 输出的字串。
     */
    public void setNullOutput(String s) {
        sNullOutput = s;
    }
    /**
     * 设置多个输出内容之间的分隔字符串。
     *
     * @param s 分隔字符串。
     */
    public void setSplitStr(String s) {
        sSplitStr = s;
    }
    /**
     * 获取多个输出内容之间的分隔字符串。
     *
     * @return 分隔字符串。
     */
    public String getSplitStr() {
        return sSplitStr;
    }

    /**
     * The Class for String is loaded once, on first use, and cached.
     */
    static Class classStringType;

    static Class loadClass(String sClassName) {
        try {
            return Class.forName(sClassName);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an Error, so callers need no catch.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
