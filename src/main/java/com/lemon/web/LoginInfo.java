/*
 * Keeps a logged-in user's data through an AuthorizationClient wrapped around the current request
 * and response, stored under sLocalAuthKey. getValue, setValue and setField first check the
 * configured licence expiry and do nothing, or return "", once it has passed. Subclasses decide
 * permissions through hasPerm, and the class also offers request parameter helpers and client IP
 * lookup.
 */
package com.lemon.web;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LoginInfo
{
    private AuthorizationClient client;
    private String sLocalAuthKey = "";

    public LoginInfo(HttpServletRequest request, HttpServletResponse response)
    {
        client = new AuthorizationClient();
        client.setRequest(request);
        client.setResponse(response);
    }


    public HttpServletRequest getRequest()
    {
        return client.getRequest();
    }

    public HttpServletResponse getResponse()
    {
        return client.getResponse();
    }


    /**
     * Starting a login clears whatever was stored before.
     */
    public void init()
    {
        clear();
    }

    public void clear()
    {
        client.emptyValue(sLocalAuthKey);
    }

    public AuthorizationClient getAuthClient()
    {
        return client;
    }


    /**
     * Builds today's date as year-month-day with the month made 1-based and no zero padding, and
     * counts the licence valid unless DateUtil.compareDate ranks today after the configured expiry
     * date, so the expiry day itself still passes.
     */
    public boolean checkLicence()
    {
        String sExpired = WebConfig.getInstance().getExpiredDate();

        Calendar c = Calendar.getInstance();
        String sNow = c.get(Calendar.YEAR) + "-" +
                        (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DATE);

        int x = DateUtil.compareDate(sNow, sExpired);

        boolean bExpired = (x > 0);

        return !bExpired;
    }


    /**
     * Reads go through the licence check on every call, so an expired licence makes every user
     * field read as empty.
     */
    public String getValue(String sKey)
    {
        if (checkLicence() == false)
            return "";

        return client.getKeyValue(sLocalAuthKey, sKey);
    }

    public void setValue(String sKey, String sValue)
    {
        if (checkLicence() == false)
            return;

        client.setKeyValue(sLocalAuthKey, sKey, sValue);
    }


    /**
     * Stores an object as a request attribute, so it lasts only for the current request, unlike
     * the values kept through the client.
     */
    public void setField(String sKey, Object object)
    {
        if (checkLicence() == false)
            return;

        getRequest().setAttribute(sKey, object);
    }

    public String getParameter(String sKey, String sDefaultValue)
    {
        return StringUtil.nullValue(client.getRequest().getParameter(sKey), sDefaultValue);
    }

    public String getParameter(String sKey)
    {
        return getParameter(sKey, "");
    }

    /**
     * Conversion goes through Convertor.toInt with the given default.
     */
    public int getIntParameter(String sKey, int iDefaultValue)
    {
        return Convertor.toInt(client.getRequest().getParameter(sKey), iDefaultValue);
    }

    public int getIntParameter(String sKey)
    {
        return getIntParameter(sKey, 0);
    }


    /**
     * Each of these user fields is a fixed key in the same licence-checked store, so setting one
     * after expiry has no effect.
     */
    public void setUserId(String sUserId)
    {
        setValue("user_id", sUserId);
    }

    public String getUserId()
    {
        return getValue("user_id");
    }

    public void setLoginName(String sLoginName)
    {
        setValue("login_name", sLoginName);
    }

    public String getLoginName()
    {
        return getValue("login_name");
    }

    public void setUserName(String sUserName)
    {
        setValue("user_name", sUserName);
    }

    public String getUserName()
    {
        return getValue("user_name");
    }

    public void setUserType(String sUserType)
    {
        setValue("user_type", sUserType);
    }

    public String getUserType()
    {
        return getValue("user_type");
    }


    public abstract boolean hasPerm(String sKey);


    /**
     * Tries, in order, the X-Real-IP header, x-forwarded-for, the socket's remote address,
     * Proxy-Client-IP and WL-Proxy-Client-IP, moving on whenever the value is null, empty or
     * "unknown".
     */
    public String getIpAddr()
    {
        HttpServletRequest request = getRequest();
        String sRet = request.getHeader("X-Real-IP");

        if (sRet == null || sRet.length() == 0 || "unknown".equalsIgnoreCase(sRet))
        {
            // The whole header is returned, so when several proxies appended addresses the result
            // can be a comma-separated list.
            sRet = request.getHeader("x-forwarded-for");
        }

        if (sRet == null || sRet.length() == 0 || "unknown".equalsIgnoreCase(sRet))
        {
            sRet = request.getRemoteAddr();
        }

		if (sRet == null || sRet.length() == 0 || "unknown".equalsIgnoreCase(sRet)) 
        {
            sRet = request.getHeader("Proxy-Client-IP");
        }        	
	    
        if (sRet == null || sRet.length() == 0 || "unknown".equalsIgnoreCase(sRet)) 
        {
            sRet = request.getHeader("WL-Proxy-Client-IP");
        }        	
	
        return sRet;
    }
}
