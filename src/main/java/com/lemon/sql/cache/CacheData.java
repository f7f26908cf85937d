/*
 * A serializable holder for one cached string value and its key, with an int status and a creation
 * time in milliseconds. The two string constants name the get and set operations and the three int
 * constants are the status values; a new object starts with the empty status and is stamped with
 * its construction time.
 */
package com.lemon.sql.cache;

import com.lemon.toolkit.StringUtil;

import java.io.Serializable;

/**
 * One cache entry as it travels between CacheClient and ProxyCacheAction. Only java.lang field
 * types, so the streams' class filters let it through.
 */
public class CacheData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String CACHE_GET = "get";
    public static final String CACHE_SET = "set";

    public static final int CACHE_OK = 0;
    public static final int CACHE_ERROR = 1;
    public static final int CACHE_EMPTY = 2;

    /**
     * Both setters pass text through StringUtil.nullValue, so a null argument is not stored as
     * null.
     */
    private String sKey = "";
    private String sValue = "";
    private int nStatus = CACHE_EMPTY;
    private long nCreateTime = System.currentTimeMillis();

    public String getKey()
    {
        return sKey;
    }

    public void setKey(String sKey)
    {
        this.sKey = StringUtil.nullValue(sKey);
    }

    public String getValue()
    {
        return sValue;
    }

    public void setValue(String sValue)
    {
        this.sValue = StringUtil.nullValue(sValue);
    }

    public int getStatus()
    {
        return nStatus;
    }

    public void setStatus(int nStatus)
    {
        this.nStatus = nStatus;
    }

    public long getCreateTime()
    {
        return nCreateTime;
    }

    public void setCreateTime(long nCreateTime)
    {
        this.nCreateTime = nCreateTime;
    }
}
