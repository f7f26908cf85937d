/*
 * Servlet that forwards a request to the address in the "url" parameter and streams the reply
 * back. getProxyURL either sends the call on to another instance of this proxy, named by the
 * "host" parameter, or fetches the address directly after mapping configured local aliases. GET
 * copies only the upstream Content-Type, while POST first buffers the request body, sends it on,
 * and copies every upstream header. Any failure before the response is committed becomes a 502
 * reply.
 */
package com.lemon.web;

import com.lemon.toolkit.PathUtil;
import com.lemon.toolkit.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLProxy extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
	{
        try
        {
            request.setCharacterEncoding("UTF-8");

            // The charset is added to the returned Content-Type only when the upstream header
            // lacks one, so a "text/html" reply becomes "text/html;charset=UTF-8" by default.
            String sCharset = StringUtil.nullValue(request.getParameter("charset"), "UTF-8");

            String sUrl = getProxyURL(request, response);
            URL url = new URL(sUrl);

            URLConnection con = url.openConnection();
            InputStream in = con.getInputStream();

            String s = con.getHeaderField("Content-Type");
            if (s != null && s.length() > 0)
            {
                response.setHeader("Content-Type", s +
                    (s.indexOf("charset") == -1 ? ";charset=" + sCharset : ""));
            }

            // Bytes are copied one at a time from the upstream stream to the client until end of
            // stream.
            int x;
            while ((x = in.read()) != -1)
                response.getOutputStream().write(x);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Once output has started an error status can no longer be sent, so the failure is
            // only printed.
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY, e.toString());
        }
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
	{
        try
        {
            request.setCharacterEncoding("UTF-8");

            Vector vec = new Vector();

            // The body is read before any parameter, which would consume a form body.
            InputStream in = request.getInputStream();

            byte[] buf;
            while (true)
            {
                // A fresh buffer is needed on each pass because full buffers are stored in the
                // list as they are.
                buf = new byte[1024];
                int x = in.read(buf);

                // A full read is kept whole; a shorter positive read is copied to an exact-length
                // array, and a read of zero or -1 ends the loop, so a short read in mid-stream
                // does not stop reading.
                if (x == 1024)
                    vec.add(buf);
                else
                {
                    if (x <= 0)
                        break;

                    byte[] part = new byte[x];
                    for (int i = 0; i < x; i++)
                        part[i] = buf[i];
                    vec.add(part);
                }
            }

            String sCharset = StringUtil.nullValue(request.getParameter("charset"), "UTF-8");
            String sUrl = getProxyURL(request, response);
            URL url = new URL(sUrl);

            URLConnection con = url.openConnection();
            // Enabling output makes the connection send the buffered body as the upstream request
            // body.
            con.setDoOutput(true);

            OutputStream out = con.getOutputStream();

            for (int i = 0; i < vec.size(); i++)
                out.write((byte[])vec.get(i));

            out.flush();

            int i;
            // Entries with a null key are skipped; every other upstream header is copied, with the
            // charset rule from doGet applied to Content-Type.
            for (i = 0; i < con.getHeaderFields().size(); i++)
            {
                if (con.getHeaderFieldKey(i) == null)
                    continue;

                if (con.getHeaderFieldKey(i).equalsIgnoreCase("Content-Type"))
                {
                    String s = con.getHeaderField(i);

                    response.setHeader(con.getHeaderFieldKey(i), s +
                        (s.indexOf("charset") == -1 ? ";charset=" + sCharset : ""));
                }

                else
                    response.setHeader(con.getHeaderFieldKey(i), con.getHeaderField(i));
            }

            int x;
            in = con.getInputStream();
            while ((x = in.read()) != -1)
                response.getOutputStream().write(x);
            out.close();
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY, e.toString());
        }
	}

    private String getProxyURL(HttpServletRequest request, HttpServletResponse response)
    {
        // A missing "url" parameter throws here, which the callers turn into a 502; single quotes
        // in the address become slashes.
        String sUrl = request.getParameter("url").replace('\'','/');
        String sHost = StringUtil.nullValue(request.getParameter("host"));
        String sHostParam = "";
        String sCharset = StringUtil.nullValue(request.getParameter("charset"), "UTF-8");
        String sFlag = StringUtil.nullValue(request.getParameter("servlet_supported"), "1");

        if (sHost.length() > 0)
        {
            // "host" may hold the next hop on its first line and the remaining hops after it
            int iPos = sHost.indexOf("\n");

            if (iPos != -1)
            {
                sHostParam = sHost.substring(iPos + 1);
                sHost = sHost.substring(0, iPos);
            }

            if (sHost.toLowerCase().startsWith("http://") == false)
                sHost = "http://" + sHost;
            // A "servlet_supported" value of "1", the default, picks the servlet path; any other
            // value picks "/URLProxyAction".
            sUrl = sHost +
                ("1".equals(sFlag) ? "/servlet/com.lemon.web.URLProxy" : "/URLProxyAction") +
                "?host=" + PathUtil.encodeURL(sHostParam) +
                "&url=" + PathUtil.encodeURL(sUrl) +
                "&charset=" + sCharset;
        }
        else
        {
            // Without a host the address is fetched directly, after PathUtil.encodeURLPath encodes
            // it with the requested charset.
            sUrl = PathUtil.encodeURLPath(sUrl, sCharset);

            String[] aAlias = StringUtil.split(
                StringUtil.replace(WebConfig.getInstance().getValue("webapp.local_ip_alias"), ";", ","), ",");
            for (int i = 0; i < aAlias.length; i++)
            {
                // Empty alias entries are skipped by the length check.
                if (sUrl.toLowerCase().indexOf("http://" + aAlias[i]) == 0 && aAlias[i].length() > 0)
                    sUrl = "http://127.0.0.1/" + sUrl.substring(sUrl.indexOf("/", 7));
            }
        }

        // only web addresses are fetched, no local files
        if (!sUrl.toLowerCase().startsWith("http://") && !sUrl.toLowerCase().startsWith("https://"))
            throw new IllegalArgumentException("not a web address: " + sUrl);
        return sUrl;
    }
}
