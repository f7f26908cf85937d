/*
 * Server-side in-memory store used by ProxyCacheAction. One instance keeps CacheData entries in a
 * static HashMap keyed by string, and every access is guarded by serviceLock. Entries expire only
 * when read: a get finds an entry older than the timeout, removes it and reports CACHE_EMPTY. A
 * set always stores or refreshes the entry and returns a separate acknowledgment object.
 */
package com.lemon.sql.cache;

import com.lemon.toolkit.Convertor;
import com.lemon.web.WebConfig;

import java.util.Date;
import java.util.HashMap;

public class CacheService
{
    private static Object serviceLock = new Object();
    private static CacheService cacheService = null;
    private static HashMap cacheMap = null;

    private int nCacheSize = 100;
    /**
     * Maximum entry age in milliseconds, compared with the current time minus the creation time.
     */
    private long nCacheTimeout = 500L;

    protected CacheService()
    {
        cacheMap = new HashMap();
        //初始化环境变量
        WebConfig config = WebConfig.getInstance();
        nCacheSize = Convertor.toInt("" + config.getCacheSize(), 100);
        nCacheTimeout = Convertor.toLong("" + config.getCacheTimeout(), 500L);
    }

    public static CacheService getInstance()
    {
        if (cacheService == null)
        {
            cacheService = new CacheService();
        }
        return cacheService;
    }

    public CacheData getCacheData(String key)
    {
        CacheData cacheData = null;
        synchronized (serviceLock)
        {
            if (!cacheMap.isEmpty())
            {
                cacheData = (CacheData) (cacheMap.get(key));
                // An entry whose stored key differs from the lookup key is treated as a miss and
                // removed.
                if (cacheData != null && !cacheData.getKey().equals(key))
                {
                    cacheData = null;
                    cacheMap.remove(key);
                }
            }
            if (cacheData != null)
            {
                System.out.println("===========Service to get date--key(" + key +
                                   "--out="+ nCacheTimeout +")=time(" +
                                   (System.currentTimeMillis() - cacheData.getCreateTime()) + ")");
                // Example: with a timeout of 500 and an entry created at 1000, a read at 1600 (age
                // 600) expires it, while a read at 1500 (age 500) still returns it, since the test
                // is strictly greater.
                if (System.currentTimeMillis() - cacheData.getCreateTime() > nCacheTimeout)
                {
                    System.out.println("overtime");
                    cacheMap.remove(key);
                    // The removed object is changed in place and returned, so the caller gets an
                    // empty value with status CACHE_EMPTY.
                    cacheData.setStatus(CacheData.CACHE_EMPTY); //过时
                    cacheData.setValue("");
                }
            }
            else
            { //获取数据失败
                // A miss is reported as CACHE_ERROR with a message, so CacheClient.getCacheData
                // stores that message as its error rather than treating it as empty.
                cacheData = new CacheData();
                cacheData.setKey(key);
                cacheData.setValue("获取缓存失败！");
                cacheData.setStatus(CacheData.CACHE_ERROR);
                cacheData.setCreateTime((new Date()).getTime());
            }
            System.out.println("Service to get date--key(" + key +
                               ")=" +
                               cacheData.getValue().length());
        }
        return cacheData;
    }

    public CacheData setCacheData(String key, String value)
    {
        CacheData cacheData = null;
        CacheData retData = new CacheData();
        synchronized (serviceLock)
        {
            if (!cacheMap.isEmpty())
            {
                cacheData = (CacheData) (cacheMap.get(key));
                if (cacheData != null && !cacheData.getKey().equals(key))
                {
                    cacheData = null;
                }
            }
            if (cacheData != null)
            { //更新
                // Updating in place resets the creation time, so the timeout starts again with
                // each set.
                cacheData.setValue(value);
                cacheData.setCreateTime((new Date()).getTime());
                cacheData.setStatus(CacheData.CACHE_OK);
            }
            else
            {
                cacheData = new CacheData();
                cacheData.setKey(key);
                cacheData.setValue(value);
                cacheData.setCreateTime((new Date()).getTime());
                cacheData.setStatus(CacheData.CACHE_OK);
            }
            // The put runs for both branches, and it also replaces an entry whose stored key did
            // not match.
            cacheMap.put(key, cacheData);
            //返回结果使用单独对象,不覆盖缓存中的值
            retData.setKey(key);
            retData.setCreateTime(cacheData.getCreateTime());
            retData.setStatus(CacheData.CACHE_OK);
            retData.setValue("设置成功！");
        }
        return retData;
    }
}
