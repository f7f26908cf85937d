/*
 * Looks up a string by key in a properties resource named db by default. The
 * database.mapping.cached setting chooses between a ResourceBundle, which the JDK caches, and a
 * fresh class-path read of the .properties file on each call. A missing file, a missing key or a
 * read error yields an empty string.
 */
package com.lemon.web.action_handler;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.WebConfig;

import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class DBMapping {
    public static String getValue(String sKeyName) {
        return getValue(sKeyName, "db");
    }
    public static String getValue(String sKeyName, String sConfig) {
        boolean bCached = Convertor.toBool(WebConfig.getInstance().getValue("database.mapping.cached"));
        String sValue = "";
        if (bCached) {
            try {
                ResourceBundle oBundle = ResourceBundle.getBundle(sConfig);
                sValue = StringUtil.nullValue(oBundle.getString(sKeyName));
            } catch (Exception e) {
            }
        } else {
            try {
                String sConfigFile = sConfig + ".properties";
                InputStream oStream = DBMapping.class.getClassLoader().getResourceAsStream(sConfigFile);
                if (oStream != null) {
                    Properties oConfig = new Properties();
                    oConfig.load(oStream);
                    sValue = StringUtil.nullValue(oConfig.getProperty(sKeyName));
                    oStream.close();
                }
            } catch (Exception e) {}
        }
        return sValue;
    }
}
