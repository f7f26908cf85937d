package com.lemon.sql.cache;

import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.toolkit.KeyValuesParse;
import com.lemon.toolkit.PathUtil;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CacheClient
{
    /**
     * The first getInstance call, of either overload, fixes host and credentials; later calls
     * return the same object and ignore their arguments.
     */
    private static CacheClient cacheClient = null;
    private static Object clientLock = new Object();
    private String cacheHost = "";
    private String cacheUser = "";
    private String cachePassword = "";
    private String cacheURL = "";
    private String sError = "";

    protected CacheClient(String sHost, String sUser, String sPassword)
    {
        cacheHost = sHost;
        cacheUser = sUser;
        cachePassword = sPassword;
        cacheURL = (cacheHost.indexOf("://") == -1 ? "http://" : "") + cacheHost;
    }

    public static CacheClient getInstance()
    {
        if (cacheClient == null)
        {
            WebConfig config = WebConfig.getInstance();
            cacheClient = new CacheClient(config.getCacheHost(), config.getCacheUser(), config.getCachePassword());
        }
        // Because the instance is shared, every getInstance call wipes whatever error the previous
        // operation left.
        cacheClient.sError = "";
        return cacheClient;
    }

    public static CacheClient getInstance(String sCacheUrl)
    {
        if (cacheClient == null)
        {
            String sCacheHost = "";
            String sCacheUser = "";
            String sCachePassword = "";
            String sTemp = sCacheUrl.replace('\\', '/');
            int nPos1 = 0;
            if (!sTemp.toLowerCase().startsWith("proxycache://"))
            {
                // Null is returned only while no instance exists; once one is built, any argument
                // returns it.
                return null;
            }
            String sOld = sTemp;
            sTemp = sTemp.substring("proxycache://".length());
            nPos1 = sTemp.indexOf('?');
            if (nPos1 == -1)
            {
                sCacheHost = sTemp;
            }
            else
            {
                sCacheHost = sTemp.substring(0, nPos1);
                // Example: "h:8080?user=a&password=b" gives host "h:8080", and the text after "?",
                // prefixed with "&", goes to KeyValuesParse for the user and password keys.
                sTemp = "&" + sTemp.substring(nPos1 + 1);
                KeyValuesParse keyParse = new KeyValuesParse();
                keyParse.setSettingString(sTemp);
                sCacheUser = keyParse.getKeyValue("user");
                sCachePassword = keyParse.getKeyValue("password");
            }
            cacheClient = new CacheClient(sCacheHost, sCacheUser, sCachePassword);
        }
        cacheClient.sError = "";
        return cacheClient;
    }

    public String getCacheData(String key) throws CacheException
    {
        // An empty string is returned on a miss, on expiry, on a server error, or when the reply
        // carries another key.
        String sRet = "";
        synchronized (clientLock)
        {
            //1.向服务器发送数据
            CacheData sendData = new CacheData();
            sendData.setKey(key);
            //2.得到服务器端获取的数据
            CacheData receiveData =  receiveCacheData(getURL(CacheData.CACHE_GET), sendData);
            
            //3.得到数据
            if (receiveData.getKey().equals(key))
            {
                if (receiveData.getStatus() == CacheData.CACHE_OK)
                {
                    sRet = receiveData.getValue();
                }
                else
                if (receiveData.getStatus() == CacheData.CACHE_ERROR)
                {
                    sError = receiveData.getValue();
                }
            }
        }
        return sRet;
    }

    public boolean setCacheData(String key, String value) throws CacheException
    {
        CacheData receiveData = null;
        synchronized (clientLock)
        {
            //1.向服务器发送数据
            CacheData sendData = new CacheData();
            sendData.setKey(key);
            sendData.setValue(value);
            //2.set服务器端数据
            receiveData = receiveCacheData(getURL(CacheData.CACHE_SET), sendData);
            if (receiveData.getStatus() == CacheData.CACHE_ERROR)
            {
                sError = receiveData.getValue();
                System.out.println("CacheClient setCacheData sError(" + sError +")");
            }
            System.out.println("CacheClient setCacheData(" + receiveData.getStatus() +")");
        }
        // receiveCacheData either returns a reply or throws, so this is true only when the server
        // answered CACHE_OK.
        if (receiveData != null && receiveData.getStatus() == CacheData.CACHE_OK)
            return true;
        return false;
    }

    public String getError()
    {
        return sError;
    }

    /*-------------------------private method-----------------------------*/
    // The user and password go in headers, out of the address that logs keep; a cache host
    // given as https://... is reached over TLS.
    private String getURL(String sOp)
    {
        // The random number appended to each request makes every URL different, so no intermediate
        // cache can answer with an older response.
        return cacheURL + "/servlet/com.lemon.sql.cache.ProxyCacheAction?op=" + sOp
                        + "&" + Math.random();
    }

    private CacheData receiveCacheData(String sUrl, CacheData sendData) throws CacheException
    {
        CacheData receiveData = null;
        String sError = "";
        try
        {
            URL url = new URL(sUrl);
            URLConnection con = url.openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            // The servlet reads these headers back with decodeURL and applies jsEDFunc again
            // before comparing them with its configured lists.
            con.setRequestProperty("X-Cache-User", PathUtil.encodeURL(SimpleStringCoder.jsEDFunc(cacheUser)));
            con.setRequestProperty("X-Cache-Password", PathUtil.encodeURL(SimpleStringCoder.jsEDFunc(cachePassword)));
            OutputStream outs = con.getOutputStream();
            ObjectOutputStream objout = new ObjectOutputStream(outs);
            // The request object must be fully written before getInputStream, which sends the
            // request and waits for the reply.
            objout.writeObject(sendData);

            InputStream in = con.getInputStream();
            ObjectInputStream objStream = new ObjectInputStream(in)
            {
                // Only CacheData and classes sitting directly in java.lang are resolved:
                // "java.lang.String" passes, but "java.lang.reflect.Proxy" fails because another
                // dot follows the prefix.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    if (!name.equals(CacheData.class.getName())
                        && !(name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) == -1))
                    {
                        throw new InvalidClassException(name, "Unexpected class in cache response");
                    }
                    return super.resolveClass(desc);
                }
            };
            receiveData = (CacheData) objStream.readObject();
        }
        catch (Exception e)
        {
            // Any failure, including a refused class, ends as a CacheException naming the URL; the
            // local sError hides the field, so getError is not changed.
            e.printStackTrace();
            sError = ">>>>>>>>>>>>>>>>>>>>>Main Connection Error from " + sUrl;
        }
        if (sError.length() == 0)
            return receiveData;
        throw new CacheException(sError);
    }
}
