/*
 * Servlet endpoint for CacheClient, which treats GET the same as POST. It reads one CacheData from
 * the request body and checks the X-Cache-User and X-Cache-Password headers against
 * comma-separated lists from WebConfig. It then sends the "op" parameter to CacheService get or
 * set, and writes a single CacheData reply.
 */
package com.lemon.sql.cache;

import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.toolkit.PathUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyCacheAction extends HttpServlet
{

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Creating the ObjectOutputStream writes the serialization header to the response before
        // the request is read.
        ObjectOutputStream os = new ObjectOutputStream(response.getOutputStream());
        ObjectInputStream is = new ObjectInputStream(request.getInputStream())
        {
            // The same rule as in CacheClient: only CacheData and classes sitting directly in
            // java.lang may be deserialized.
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                if (!name.equals(CacheData.class.getName())
                    && !(name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) == -1))
                {
                    throw new InvalidClassException(name, "Unexpected class in cache request");
                }
                return super.resolveClass(desc);
            }
        };
        WebConfig config = WebConfig.getInstance();
        String sUserConf = StringUtil.nullValue(config.getCacheSecurityUser());
        String sPasswordConf = StringUtil.nullValue(config.getCacheSecurityPassword());
        // The i-th user pairs with the i-th password, so users "a,b" with passwords "x,y" accept
        // (a,x) or (b,y) but not (a,y).
        String[] aUser = StringUtil.split(sUserConf, ",");
        String[] aPassword = StringUtil.split(sPasswordConf, ",");
        CacheData clientDate =null;
        CacheData retData = new CacheData();

        String sOp = "";
        try {
            clientDate = (CacheData) is.readObject();
        } catch (Exception e) {
            // A failed read is only printed, and clientDate stays null.
            e.printStackTrace();
        }

        boolean bUser = false;
        // Entries beyond the shorter of the two lists are ignored.
        for (int i = 0; i < aUser.length && i < aPassword.length; i++)
        {
            if (aUser[i].equals(SimpleStringCoder.jsEDFunc(PathUtil.decodeURL(request.getHeader("X-Cache-User")))) && 
                aPassword[i].equals(SimpleStringCoder.jsEDFunc(PathUtil.decodeURL(request.getHeader("X-Cache-Password")))))
            {
                bUser = true;
                break;
            }
        }
        if (!bUser)
        {
            //发送错误
            retData.setKey(clientDate.getKey());
            retData.setStatus(CacheData.CACHE_ERROR);
            retData.setValue("Login Error");
            retData.setCreateTime(new Date().getTime());
        }
        else
        {
            // A missing op defaults to get, and the match ignores case; any other op leaves
            // retData as the blank CacheData made above.
            sOp = StringUtil.nullValue(request.getParameter("op"), CacheData.CACHE_GET);
            if (sOp.equalsIgnoreCase(CacheData.CACHE_GET))
            {
                retData = CacheService.getInstance().getCacheData(clientDate.getKey());
            }
            else
            if (sOp.equalsIgnoreCase(CacheData.CACHE_SET))
            {
                retData = CacheService.getInstance().setCacheData(clientDate.getKey(), clientDate.getValue());
            }
        }
        os.writeObject(retData);
    }
}
