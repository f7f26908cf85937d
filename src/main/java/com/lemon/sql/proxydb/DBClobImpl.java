/*
 * Reads and writes large text fields through a proxy connection built from the inherited
 * connConfig, and records failures in the inherited sError. Each call opens a new ProxyClob on a
 * proxydb URL made of host, service, user and password. On any exception it returns false or an
 * empty string instead of throwing.
 */
package com.lemon.sql.proxydb;

import com.lemon.proxydb.ProxyClob;
import com.lemon.sql.DBClob;

import javax.sql.RowSet;

/**
 * DBClobImpl 通过代理连接读取CLOB或BLOB字段的实现类
 *
 */
public class DBClobImpl extends DBClob
{
    public DBClobImpl()
    {
    }

    //-- for rowset read and write
    public String read(String sPrimaryKeys, RowSet rs)
    {
        // The row set is not consulted; the value comes from the proxy read, keyed only by the
        // primary keys.
        return read(sPrimaryKeys);
    }

    public boolean write(String sTable, String sFilters, String sField, String sValue)
    {
        ProxyClob clob = null;

        try
        {
            // The driver class is loaded before the ProxyClob is created, so a missing class
            // surfaces here as an exception.
            Class.forName("com.lemon.proxydb.ProxyDriver");
            clob = new ProxyClob("proxydb://"
                                 + connConfig.getDBHost()
                                 + "/" + connConfig.getDBService()
                                 + "?user=" + connConfig.getDBUser()
                                 + "&password=" + connConfig.getDBPassword());
            return clob.write(sTable, sFilters, sField, sValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If the ProxyClob was never constructed there is no proxy error to report, so the
            // exception text is kept instead.
            sError = clob == null ? e.toString() : clob.getError();
            return false;
        }
    }

    /**
     * proxyClob读取大对象
     * @param sPrimaryKeys String
     * @return String - error returns empty String
     */
    public String read(String sPrimaryKeys)
    {
        ProxyClob clob = null;

        try
        {
            Class.forName("com.lemon.proxydb.ProxyDriver");
            clob = new ProxyClob("proxydb://"
                                 + connConfig.getDBHost()
                                 + "/" + connConfig.getDBService()
                                 + "?user=" + connConfig.getDBUser()
                                 + "&password=" + connConfig.getDBPassword());
            String sClob = clob.readClob(sPrimaryKeys);
            return sClob;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sError = clob == null ? e.toString() : clob.getError();
            return "";
        }
    }
}
