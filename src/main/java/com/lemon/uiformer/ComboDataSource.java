/*
 * Serves signed SQL queries as CSV over HTTP: the sql parameter is decoded with
 * SimpleStringCoder.jsEDFunc, checked against the sign parameter, run through SQLCommand.queryCSV,
 * and the text is written to the response. POST requests take the same path as GET.
 */
package com.lemon.uiformer;

import com.lemon.encrypt.HmacSigner;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComboDataSource extends HttpServlet {
  private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String sql;

    response.setContentType(CONTENT_TYPE);
    // Must precede the first getParameter call so parameters are decoded as UTF-8.
    request.setCharacterEncoding("UTF-8");

    SQLCommand sqlCmd = new SQLCommand();
    sql = SimpleStringCoder.jsEDFunc(request.getParameter("sql"));
    // Only a query that the server signed with HmacSigner.sign runs.
    if (!HmacSigner.verify(sql, request.getParameter("sign")))
      throw new ServletException("sql is not signed");

    // Fields are quoted with double quotes, separated by commas, one row per line.
    String sCSV = sqlCmd.queryCSV(sql, "\"", ",", "\n", StringUtil.nullValue(request.getParameter("format")), true);
    // A query error aborts the request instead of printing CSV.
    if (sqlCmd.getError().length() > 0)
      throw new ServletException(sqlCmd.getError());

    response.getWriter().println(sCSV);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }
}
