/*
 * Serves a language query for a bundle named by the base_name parameter. GET and POST run the same
 * processRequest. It builds a LanguageBundle on every call, but only the QL op (any case) writes
 * output, as two JavaScript variable declarations.
 */
package com.lemon.web;

import com.lemon.toolkit.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 功能：读取并转换语言文件
 */

public class LanguageServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        processRequest(request, response);
    }

    /**
     * 处理操作
     * <p>
     * @param request
     * @param response
     * @exception IOException
     * @exception ServletException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        String sOp;
        LanguageBundle bundle = null;
        PrintWriter out;

        response.setContentType("text/html;charset=UTF-8");
        // The encoding is set before any getParameter call, so that op and base_name are decoded
        // as UTF-8.
        request.setCharacterEncoding("UTF-8");
        out = response.getWriter();

        sOp = StringUtil.nullValue(request.getParameter("op"));
        // The last argument is true only for op QL, ignoring case, so "ql" counts too.
        bundle = new LanguageBundle(
                request,
                response,
                request.getParameter("base_name"),
                sOp.equalsIgnoreCase("QL"));

        if (sOp.equalsIgnoreCase("QL"))                        // query language
        {
            // For example, language zh and country CN yield var sLanguage="zh"; and then var
            // sCountry="CN"; on the next line.
            out.println(new StringBuffer("var sLanguage=\"").append(bundle.getLanguage()).append("\";\n")
                    .append("var sCountry=\"").append(bundle.getCountry()).append("\";").toString());
        }

        // Any other op writes nothing, so the response body is empty.
        out.close();
    }
}
