/*
 * Resolves a language and country from per-application cookies, falling back to configured
 * defaults and then to "zh"/"CN", and loads translated strings for a base name taken from the
 * request URI or passed in. Outside develop mode the strings come from a ResourceBundle for that
 * locale; in develop mode the matching .properties file under "language/" is reread from the
 * classpath on every lookup. onConstructor does all of this setup, and the lookups, key lists and
 * JavaScript output read its results. When the request targets the language servlet or action,
 * construction also writes the strings to the response as script.
 */
package com.lemon.web;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LanguageBundle
{
    /**
     * Holds the bundle base name, or in develop mode the full classpath path built by
     * onConstructor, such as "language/admin_user_zh_CN.properties"; isInDevelopMode reads its
     * first character.
     */
    private String sResBaseName = "";
    /**
     * Stays null in develop mode, when the base name is empty, or when loading fails.
     */
    private java.util.ResourceBundle res = null;
    private Locale locale = null;
    private AuthorizationClient client = null;
    /**
     * When true, construction never writes script to the response, and the no-argument
     * getJSResource uses the prefixed "name = value" form instead of "var" declarations.
     */
    private boolean bInAPI = false;

    /**
     * Shared by every instance; onConstructor fills both from configuration the first time it
     * finds the country empty.
     */
    private static String sDefaultLanguage = "";
    private static String sDefaultCountry = "";


    /**
     * Derives the base name from the request URI through getBaseName, so a page at
     * "/app/admin/User.jsp" under context "/app" reads the "admin_user" bundle.
     */
    public LanguageBundle(HttpServletRequest request, HttpServletResponse response)
    {
        String sResBaseName = getBaseName(request, response);
        client = new AuthorizationClient();
        client.setRequest(request);
        client.setResponse(response);

        onConstructor(sResBaseName);
    }

    /**
     * A null or empty base name falls back to the name derived from the request URI.
     */
    public LanguageBundle(HttpServletRequest request, HttpServletResponse response, String sResBaseName)
    {
        if (sResBaseName == null || sResBaseName.length() == 0)
            sResBaseName = getBaseName(request, response);
        client = new AuthorizationClient();
        client.setRequest(request);
        client.setResponse(response);

        onConstructor(sResBaseName);
    }

    public LanguageBundle(HttpServletRequest request, HttpServletResponse response, String sResBaseName,
                          boolean bInAPI)
    {
        if (sResBaseName == null || sResBaseName.length() == 0)
            sResBaseName = getBaseName(request, response);
        client = new AuthorizationClient();
        client.setRequest(request);
        client.setResponse(response);
        this.bInAPI = bInAPI;

        onConstructor(sResBaseName);
    }


    /**
     * Because onConstructor reloads the defaults only while the country is empty, a non-empty
     * country set here stops the configured values from replacing both defaults.
     */
    public static void setDefaultLocale(String sDefaultLanguage, String sDefaultCountry)
    {
        LanguageBundle.sDefaultLanguage = sDefaultLanguage;
        LanguageBundle.sDefaultCountry = sDefaultCountry;
    }


    public LanguageBundle(AuthorizationClient client)
    {
        String sResBaseName = getBaseName(client.getRequest(), client.getResponse());
        this.client = client;

        onConstructor(sResBaseName);
    }

    /**
     * Unlike the other constructors, an empty base name is kept here, so onConstructor returns
     * early and lookups yield empty strings.
     */
    public LanguageBundle(AuthorizationClient client, String sResBaseName)
    {
        this.client = client;

        onConstructor(sResBaseName);
    }


    /**
     * Returns "" rather than throwing when the key is missing, the file or bundle is absent, or
     * decoding fails, because every exception is swallowed.
     */
    public String getString(String sKey)
    {
        String sRet = "";

        try
        {
            // In develop mode the properties file is opened and parsed again on each call, so
            // edits show up without a restart.
            if (isInDevelopMode() == true)
            {
                InputStream in = getClass().getClassLoader().getResourceAsStream(sResBaseName);
                if (in == null)
                    return "";

                Properties p = new Properties();
                p.load(in);
                // Properties.load reads bytes as ISO-8859-1; turning the text back into those
                // bytes and decoding them as UTF-8 recovers values that were saved as UTF-8.
                sRet = new String(StringUtil.nullValue(p.getProperty(sKey)).getBytes("ISO-8859-1"), "UTF-8");

                in.close();
            }
            else
                sRet = new String(res.getString(sKey).getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (Exception ex)
        {
        }
        
        return sRet;
    }

    /**
     * Fills numbered placeholders after lookup, so a value "Hi {0}" with arguments {"Tom"} becomes
     * "Hi Tom".
     */
    public String getString(String sKey, Object aArgs[])
    {
        String sRet = getString(sKey);
        sRet = formatResString(sRet, aArgs);

        return sRet;
    }

    /**
     * Splits the arguments on commas, so "Tom,3" fills {0} with "Tom" and {1} with "3"; an
     * argument cannot itself contain a comma.
     */
    public String getString(String sKey, String sArgs)
    {
        return getString(sKey, StringUtil.split(sArgs, ","));
    }


    /**
     * Stores the choice in cookies keyed by the application id, which getLanguage and getCountry
     * read; the locale of this instance was fixed at construction, so only bundles built later see
     * the change.
     */
    public void init(String sLanguage, String sCountry)
    {
        WebConfig config = WebConfig.getInstance();
        client.setCookieData(config.getAppId() + "_language", sLanguage);
        client.setCookieData(config.getAppId() + "_country", sCountry);
    }

    /**
     * Resets the cookies to the configured "webapp.language" and "webapp.country" values.
     */
    public void init()
    {
        WebConfig.getInstance();
        init(WebConfig.getEnvString("webapp.language"), WebConfig.getEnvString("webapp.country"));
    }


    /**
     * Order of preference is the cookie, then the given default, then "zh", chained through
     * StringUtil.nullValue.
     */
    public String getLanguage(String sDefaultValue)
    {
        WebConfig config = WebConfig.getInstance();
        return StringUtil.nullValue(StringUtil.nullValue(
            client.getCookieData(config.getAppId() + "_language"), sDefaultValue), "zh");
    }

    public String getLanguage()
    {
        return getLanguage(sDefaultLanguage);
    }


    public String getCountry(String sDefaultValue)
    {
        WebConfig config = WebConfig.getInstance();

        return StringUtil.nullValue(StringUtil.nullValue(
            client.getCookieData(config.getAppId() + "_country"), sDefaultValue), "CN");
    }

    public String getCountry()
    {
        return getCountry(sDefaultCountry);
    }


    /**
     * Joins the keys with commas in enumeration order; in compiled mode ResourceBundle.getKeys
     * also includes keys inherited from parent bundles.
     */
    public String getKeyList()
    {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = null;

        if (isInDevelopMode() == true)
        {
            InputStream in = getClass().getClassLoader().getResourceAsStream(sResBaseName);
            if (in == null)
                return "";

            String sValue = "";
            try
            {
                Properties p = new Properties();
                p.load(in);

                Enumeration enumeration = p.keys();
                while (enumeration.hasMoreElements())
                {
                    String sKey = (String) enumeration.nextElement();
                    sb.append(sb.length() == 0 ? "" : ",").append(sKey);
                }

                in.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            keys = res.getKeys();
            while (keys.hasMoreElements())
            {
                String sKey = (String) keys.nextElement();
                sb.append(sb.length() == 0 ? "" : ",").append(sKey);
            }
        }

        return sb.toString();
    }

    public String getJSResource()
    {
        return getJSResource(bInAPI);
    }

    public String getJSResource(String sPrefix)
    {
        return getJSResource(bInAPI, sPrefix);
    }

    public String getJSResource(boolean bWithPrefix)
    {
        return getJSResource(bWithPrefix, "");
    }

    /**
     * Emits one JavaScript assignment per key; with the prefix form, key "title" and prefix "lang"
     * give lang.title = "...";, and without it the key is turned into a variable name by
     * HTMLCoder.toHTMLObjName and declared with "var".
     */
    public String getJSResource(boolean bWithPrefix, String sPrefix)
    {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = null;

        if (isInDevelopMode() == true)
        {
            InputStream in = getClass().getClassLoader().getResourceAsStream(sResBaseName);
            if (in == null)
                return "";

            String sValue = "";
            try
            {
                Properties p = new Properties();
                p.load(in);

                Enumeration enumeration = p.keys();
                while (enumeration.hasMoreElements())
                {
                    String sKey = (String) enumeration.nextElement();
                    String sKeyName = sKey;
                    if (bWithPrefix == false)
                        sKeyName = HTMLCoder.toHTMLObjName(sKey, "s");

                    sValue = p.getProperty(sKey);
                    sValue = new String(sValue.getBytes("ISO-8859-1"), "UTF-8");

                    sb.append(bWithPrefix ? 
                        (sPrefix.length() > 0 ? sPrefix + "." : "") : "var ")
                            .append(sKeyName)
                            .append(" = \"").append(HTMLCoder.jsStringEncode(sValue)).append("\";\n");
                }

                in.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            if (res == null)
                return "";

            keys = res.getKeys();
            while (keys.hasMoreElements())
            {
                String sKey = (String) keys.nextElement();
                String sKeyName = sKey;
                if (bWithPrefix == false)
                    sKeyName = HTMLCoder.toHTMLObjName(sKey, "s");

                // Values go through getString, so they get the same UTF-8 decoding as the
                // develop-mode branch.
                sb.append(bWithPrefix ? 
                    (sPrefix.length() > 0 ? sPrefix + "." : "") : "var ")
                        .append(sKeyName)
                        .append(" = \"").append(HTMLCoder.jsStringEncode(getString(sKey))).append("\";\n");
            }
        }

        return sb.toString();
    }


    /**
     * Must run after the client is set, because getLanguage, getCountry and the response check all
     * read it.
     */
    private void onConstructor(String sResBaseName)
    {
        if (sResBaseName.length() == 0)
            return;
        // The field has to be assigned before isInDevelopMode below, which checks its first
        // character.
        this.sResBaseName = sResBaseName;

        if (sDefaultCountry.length() == 0)
        {
            WebConfig.getInstance();
            sDefaultLanguage = StringUtil.nullValue(WebConfig.getEnvString("webapp.language"), "zh");

            sDefaultCountry = StringUtil.nullValue(WebConfig.getEnvString("webapp.country"), "CN");
        }

        String sLanguage = getLanguage();
        String sCountry = getCountry();

        // A locale-specific bundle or file is used only when both parts are non-empty; otherwise
        // the base file or bundle without a suffix is loaded.
        if (sLanguage.length() > 0 && sCountry.length() > 0)
        {
            locale = new Locale(sLanguage, sCountry);

            if (isInDevelopMode() == false)
            {
                try
                {
                    res = ResourceBundle.getBundle(sResBaseName, locale);
                }
                catch (Exception ex)
                {
                System.out.println("=============1=======sBaseName=" + sResBaseName);
                    ex.printStackTrace();
                }
            }
            else
                this.sResBaseName = "language/" + sResBaseName + "_" +
                    sLanguage + "_" + sCountry + ".properties";
        }
        else
        {
            if (isInDevelopMode() == false)
            {
                try
                {
                    res = ResourceBundle.getBundle(sResBaseName);
                }
                catch (Exception ex)
                {
                System.out.println("=============2=======sBaseName=" + sResBaseName);
                    ex.printStackTrace();
                }
            }
            else
                this.sResBaseName = "language/" + sResBaseName + ".properties";
        }

        // Requests to the language servlet or action are answered here: the optional version
        // marker line, then the strings as "var" declarations, written straight to the response.
        if (bInAPI == false &&
            (client.getRequest().getRequestURI().endsWith("servlet/com.lemon.web.LanguageServlet") ||
            client.getRequest().getRequestURI().endsWith("/LanguageAction")))
        {
            try
            {
                PrintWriter out = client.getResponse().getWriter();
                if (isNewVersion() == true)
                    out.println("//$api.lang._language_new_version=2;");
                out.println(getJSResource());
            }
            catch (Exception ex)
            {
System.out.println("=sResBaseName=======3===============" + this.sResBaseName);
                ex.printStackTrace();
            }
            
            return;
        }
    }

    /**
     * Strips the context path and its following slash, lowercases the rest and drops ".jsp";
     * before language version 2, slashes become underscores, so "admin/user" turns into
     * "admin_user".
     */
    private String getBaseName(HttpServletRequest request, HttpServletResponse response)
    {
        String sRet = request.getRequestURI().substring(
            request.getContextPath().length() + 1).toLowerCase();

        if (sRet.endsWith(".jsp"))
            sRet = sRet.substring(0, sRet.length()-4);
        if (isNewVersion() == false)
            sRet = sRet.replace('/', '_');

        return sRet;
    }

    /**
     * Develop mode follows "webapp.develop_mode".
     */
    private boolean isInDevelopMode()
    {
        WebConfig config = WebConfig.getInstance();

        Convertor.toBool(config.getValue("webapp.language.develop_mode"));
        boolean bRet = Convertor.toBool(config.getValue("webapp.develop_mode"));

        // resource names starting with '_' always use the compiled bundle
        if (bRet == true && sResBaseName.charAt(0) != '_')
            return true;

        return false;
    }

    /**
     * Version 2 or above keeps slashes in derived base names and adds the version marker to
     * servlet output.
     */
    private boolean isNewVersion()
    {
        WebConfig config = WebConfig.getInstance();

        boolean bRet = Convertor.toInt(config.getValue("webapp.language.version")) >= 2;

        return bRet;
    }


    /**
     * Each index j replaces every "{j}" with the j-th argument; quoteReplacement keeps "$" and "\"
     * in arguments literal, and a null argument throws NullPointerException.
     */
    public static String formatResString(String sString, Object aArgs[])
    {
        for (int j = 0; j < aArgs.length; j++)
        {
            sString = sString.replaceAll("[{]" + j + "[}]", Matcher.quoteReplacement(aArgs[j].toString()));
        }

        return sString;
    }
}
