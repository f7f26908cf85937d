/*
 * Holds one process-wide set of application settings and answers each lookup by key, first from
 * container environment entries and then from the parsed XML configuration. getValue asks
 * getWebConfig, which lowercases the key and caches each answer in a map. When the environment
 * entry webapp.config.all is present, it is decoded once and parsed as a key-value block for every
 * key; otherwise each key is looked up as its own environment entry. An empty answer sends the
 * lookup on to XMLParse. reload clears the cache and adds the files of an extra folder to the XML
 * settings, and the typed getters wrap getValue with defaults.
 */
package com.lemon.web;

import com.lemon.encrypt.SQLDecoder;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.sequences.SeqConst;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.KeyValuesParse;
import com.lemon.toolkit.StringUtil;
import com.lemon.toolkit.XMLParse;

import java.io.File;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;

public class WebConfig implements ConnectionConfig {
    /**
     * Cache from lowercased key to environment answer, including the decoded webapp.config.all
     * block; an empty per-key answer is cached too, so that key is not looked up in JNDI again
     * until reload.
     */
    private HashMap map = null;
    private XMLParse xml = null;
    /**
     * Private, so the instance built by the static field at the end of the class is the only one;
     * its cache state is filled through reload.
     */
    private WebConfig() {
        reload();
    }
    public static WebConfig getInstance()
    {
        return config;
    }
    /**
     * Reads a string from the java:comp/env JNDI context; any failure gives null, such as no
     * naming context outside a container, a missing name or a non-string value.
     */
    public static String getEnvString(String aName) {
        try {
            Context ctx = new InitialContext();
            String value = (String) ((Context)ctx.lookup("java:comp/env")).lookup(aName);
            return value;
        } catch (Exception e) {
            return null;
        }
    }
    public String getExpiredDate() {
        String encoding = getValue("webapp.config.encoding");
        // The expiry date is read only when webapp.config.encoding has a value; otherwise
        // configAll stays empty and StringUtil.nullValue is left to supply 3000-1-1.
        String configAll = encoding.length() > 0 ? getValue("expired_date") : "";
        return StringUtil.nullValue(configAll, "3000-1-1");
    }

    public void reload()
    {
        // A fresh map drops every cached answer, so changed environment entries are seen after
        // reload.
        this.map = new HashMap();
        this.xml = XMLParse.getInstance();
        // Must run after map and xml are set, because it caches through getWebConfig and feeds
        // files into xml.
        loadOtherConfig();
    }
    public String getValue(String aItem)
    {
        // Environment settings win over XML ones. For example, if JNDI gives database.host as
        // empty, the XML value is returned, and if both are empty the result is an empty string.
        String value = StringUtil.nullValue(getWebConfig(aItem));
        if(value.length()==0)
            value = StringUtil.nullValue(xml.getValue(aItem));
        return value;
    }
    /**
     * Synchronized because it reads and writes the shared map; lookups are case-insensitive
     * because the key is lowercased before caching, parsing and JNDI lookup.
     */
    private synchronized String getWebConfig(String aItem)
    {
        aItem = aItem.toLowerCase();
        String value = (String)map.get(aItem);
        if(value != null) return value;
        value = (String)map.get("webapp.config.all");
        value = value==null?"":value;
        // The whole-config block is fetched and decoded only while none is cached; once found, it
        // is kept under its own key, so later items skip JNDI and the decoder.
        if(value.length()==0)
        {
            value = StringUtil.nullValue(getEnvString("webapp.config.all"));
            value = value.length()>0 ? new SimpleStringCoder().decode(value) : value;
            if(value.length()>0) map.put("webapp.config.all",value);
        }
        // With a block present, every item is answered from it, and per-item environment entries
        // are never consulted.
        if(value.length()>0)
        {
            KeyValuesParse config = new KeyValuesParse();
            config.setSettingString(value);
            value = config.getKeyValue(aItem);
            map.put(aItem, value);
        }else
        {
            value = StringUtil.nullValue(getEnvString(aItem));
            map.put(aItem, value);
        }
        return value;
    }

    public String getAppId() {
        return getValue("webapp.id");
    }

    public String getAppName() {
        return getValue("webapp.name");
    }
    public String getAppVersion()
    {
        return getValue("webapp.version");
    }
    public String getDomain()
    {
        return getValue("webapp.domain");
    }
    /**
     * get app domains, separated by semicolon
     */
    public String[] getDomains()
    {
        return StringUtil.split(getValue("webapp.domain"), ";") ;
    }
    public String getAuthHost()
    {
        return getValue("webapp.authorizationhost");
    }
    public String getAuthKeyName()
    {
        // The key name is the app id followed by webapp.authorizationkey; for example, id shop and
        // key _tk give shop_tk.
        String name = getAppId() + getValue("webapp.authorizationkey");
        return StringUtil.nullValue(name, "_authorization_token");
    }
    public String getDBVendor()
    {
        return getValue("database.vendor");
    }
    public String getDBHost()
    {
        return getValue("database.host");
    }
    public String getDBUser()
    {
        return getValue("database.user");
    }
    public String getDBPassword()
    {
        return getValue("database.password");
    }
    public String getDBService()
    {
        return getValue("database.service");
    }
    public String getDBEncoding()
    {
        return StringUtil.nullValue(getValue("database.encoding"), "UTF-8");
    }
    public int getDBMinConnections()
    {
        String minConnections = getValue("database.minconnections");
        // Convertor.toInt is given 10 as this setting's default; the other numeric getters below
        // pass their own defaults the same way.
        return Convertor.toInt(minConnections, 10);
    }
    public int getDBMaxConnections()
    {
        String maxConnections = getValue("database.maxconnections");
        return Convertor.toInt(maxConnections, 60);    
    }
    public double getDBConnectionTimeout()
    {
        String timeout = getValue("database.connectiontimeout");
        return Convertor.toDouble(timeout, 0.5);
    }
    private void loadOtherConfig()
    {
        // Uses getWebConfig rather than getValue, so the folder must be named by an environment
        // setting, not in XML.
        String path = getWebConfig("webapp.other_config");
        if(path==null || path.length()==0) return;
        File folder = new File(path + "/");
        if(!folder.isDirectory() || !folder.exists()) return;
        File[] files = folder.listFiles();
        for(int i=0;i<files.length;i++)
        {
            if(files[i].getName()=="." || files[i].getName()=="..") continue;
            // Each listed file is read into the shared XMLParse, so its settings join the fallback
            // used by getValue.
            xml.read(files[i].getAbsolutePath(), true);
        }        
    }
    public boolean getPooled()
    {
        String vendor = getDBVendor();
        // Pooling is off only for the vendor values proxydb and 99; any other value, including
        // empty, counts as pooled.
        return !vendor.equals("proxydb") && !vendor.equals("99");
    }
    public String getDBVersion()
    {
        return getValue("database.version");
    }
    public int getSeqPoolSize()
    {
        String size = getValue("database.sequences.pool_size");
        return Convertor.toInt(size, 20);
    }
    public boolean getSeqMultiApp()
    {
        return Convertor.toBool(config.getValue("database.sequences.multi_app"));
    }
    public String decodeSQL(String aSQL)
    {
        String decoder = getValue("webapp.database.sql.decoder");
        if(decoder.length()==0 ) return aSQL;
        try{
            // The decoder class is loaded and instantiated on every call; it must implement
            // SQLDecoder and have a public no-argument constructor.
            SQLDecoder dcd = (SQLDecoder) Class.forName(decoder).newInstance();
            return dcd.decode(aSQL);
        }catch(Exception e)
        {
           e.printStackTrace();
        }
        // Any failure to load, create or run the decoder leaves the SQL unchanged.
        return aSQL;
    }
    public int getSeqServicePort()
    {
        String port = getValue("database.sequences.service_port");
        return Convertor.toInt(port, SeqConst.PORT);
    }
    public String getSeqServiceHost()
    {
        String host = getValue("database.sequences.service_ip");
        return host;
    }
    public String getServletSupported()
    {
        return StringUtil.nullValue(getValue("database.connection.servlet_supported"), "1");
    }
    public String getCacheHost()
    {
        return StringUtil.nullValue(getValue("cache.host"));
    }
    public String getCacheUser()
    {
        return StringUtil.nullValue(getValue("cache.user"));
    }
    public String getCachePassword()
    {
        return StringUtil.nullValue(getValue("cache.password"));
    }
    public String getCacheSecurityUser()
    {
        return StringUtil.nullValue(getValue("cache.service.security.user"));
    }
    public String getCacheSecurityPassword()
    {
        return StringUtil.nullValue(getValue("cache.service.security.password"));
    }
    public int getCacheSize()
    {
        String size = getValue("cache.service.size");
        return Convertor.toInt(size, 100);
    }    
    public long getCacheTimeout()
    {
        String timeout = getValue("cache.service.timeout");
        return Convertor.toLong(timeout, 500L);
    }
    public String getWebRoot() {
        // Starts from the class path root, which in a deployed web app sits under WEB-INF, for
        // example /srv/app/WEB-INF/classes/.
        String webRoot = getClass().getResource("/").getPath();
        if(webRoot.indexOf("WEB-INF")==-1)
        {
            webRoot = getClass().getResource("./").getPath();
            if(webRoot==null || webRoot.indexOf("WEB-INF")==-1) return "";
        }
        // Cutting before WEB-INF gives the web app folder, so the example becomes /srv/app/.
        webRoot = webRoot.indexOf("WEB-INF")!=-1
                ? webRoot.substring(0, webRoot.indexOf("WEB-INF"))
                : webRoot;
        // On Windows the URL path has a slash before the drive letter, so /C:/app/ becomes
        // C:/app/.
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1)
        {
            webRoot = webRoot.substring(1);
        }
        return webRoot;
    }
    /**
     * Built when the class is initialized; every caller shares this instance and its cache.
     */
    private static WebConfig config = new WebConfig();
}
