package com.lemon.sql.sequences;

import com.lemon.toolkit.Convertor;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SeqProxy 获取序列的proxyDB Servlet<br>
 * 支持的请求参数
 * <li>seq_name 序列名</li>
 * <li>pool_size 序列池大小</li>
 * <li>init_data 初始值</li>
 *
 *
 */
public class SeqProxy extends HttpServlet
{
    public SeqProxy()
    {
    }

    /**
     * doGet
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        SeqClient client = new SeqClient();
        PrintWriter out = res.getWriter();

        out.print(client.getNext(WebConfig.getInstance(), req.getParameter("seq_name"), Convertor.toInt(req.getParameter("pool_size"), WebConfig.getInstance().getSeqPoolSize()), Convertor.toInt(req.getParameter("init_data"))));
    }

    /**
     * doPost
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doGet(req, res);
    }
}
