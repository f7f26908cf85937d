/*
 * Fetches the next sequence value, either over a raw socket to a sequence service or over HTTP
 * from a proxy. getNext builds a database descriptor from the vendor, host, port and service,
 * sends it with the sequence name, pool size and initial value as a length-prefixed key-value
 * string, and reads back one int. A vendor of proxydb or 99 goes to getProxyNext instead, which
 * calls an HTTP endpoint and parses the decimal digits in the reply. The three-argument overloads
 * pass an initial value of 0.
 */
package com.lemon.sql.sequences;

import com.lemon.sql.ConnectionConfig;
import com.lemon.toolkit.KeyValuesParse;
import com.lemon.toolkit.PathUtil;
import com.lemon.web.WebConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * SeqClient 使用Socket连接服务的方式获取序列值
 *     DBHost = hostname[:portNo]
 *     DBVendor = VendorID (
 *                Mysql = 3
 *                Oracle = 2
 *                MSSQL = 1
 *                DB2 = 5
 *                proxydb = 99
 *             )
 *
 */
public class SeqClient
{
    public SeqClient()
    {
    }

    // by Socket
    public int getNext(ConnectionConfig connectConfig, String sSequenceName, int poolSize) throws IOException
    {
        return getNext(connectConfig, sSequenceName, poolSize, 0);
    }

    public int getNext(ConnectionConfig connectConfig, String sSequenceName, int poolSize, int initData) throws IOException
    {
        int seq = 0;

        // The proxy check runs on the raw vendor string, before any parenthesised suffix is
        // removed.
        if (connectConfig.getDBVendor().equalsIgnoreCase("proxydb")
            || connectConfig.getDBVendor().equalsIgnoreCase("99"))
        {
            // use proxy method
            return getProxyNext(connectConfig, sSequenceName, poolSize, initData);
        }

        String dbVendor = connectConfig.getDBVendor();

        // Everything from the first parenthesis on is dropped, so a vendor of "mysql(utf8)" is
        // matched as "mysql".
        if (dbVendor.indexOf("(") != -1)
        {
            dbVendor = dbVendor.substring(0, dbVendor.indexOf("("));
        }

        String dbinfo = "";
        String dbhost = connectConfig.getDBHost();
        String dbport = "";

        // A host of "db1:1522" gives host db1 and port 1522; with no colon the port stays empty
        // and the vendor default below applies.
        if (dbhost.indexOf(':') != -1)
        {
            dbport = dbhost.substring(dbhost.indexOf(':') + 1);
            dbhost = dbhost.substring(0, dbhost.indexOf(':'));
        }

        // Only the host is replaced by the sequence service host. The port in the descriptor is
        // still the database port, and the socket port comes from WebConfig.
        if(connectConfig.getSeqServiceHost() != null && connectConfig.getSeqServiceHost().length() > 0)
        {
            dbhost = connectConfig.getSeqServiceHost();
        }

        // Each vendor yields a descriptor like "oracle_1521(svc,user)". MySQL gets no default
        // port, so an empty port gives "mysql_(svc)", and an unrecognised vendor leaves the
        // descriptor empty.
        if (dbVendor.equalsIgnoreCase("mssql") || dbVendor.equalsIgnoreCase("1"))
        {
            if (dbport.length() == 0)
            {
                dbport = "1433";
            }

            dbinfo = "mssql_" + dbport + "(" + connectConfig.getDBService() + ")";
        }
        else if (dbVendor.equalsIgnoreCase("oracle") || dbVendor.equalsIgnoreCase("2"))
        {
            if (dbport.length() == 0)
            {
                dbport = "1521";
            }

            dbinfo = "oracle_" + dbport + "(" + connectConfig.getDBService() + "," + connectConfig.getDBUser() + ")";
        }
        else if (dbVendor.equalsIgnoreCase("db2") || dbVendor.equalsIgnoreCase("5"))
        {
            if (dbport.length() == 0)
            {
                dbport = "50000";
            }

            dbinfo = "db2_" + dbport + "(" + connectConfig.getDBService() + ")";
        }
        else if (dbVendor.equalsIgnoreCase("mysql") || dbVendor.equalsIgnoreCase("3"))
        {
            dbinfo = "mysql_" + dbport + "(" + connectConfig.getDBService() + ")";
        }

        // request the next value from the sequence service
        Socket socket = new Socket();
        int seqServicePort = WebConfig.getInstance().getSeqServicePort();

        socket.connect(new InetSocketAddress(dbhost, seqServicePort));

        KeyValuesParse kv = new KeyValuesParse();
        kv.addKey("database", dbinfo);
        kv.addKey("sequences_name", sSequenceName);
        kv.addKey("pool_size", poolSize);
        kv.addKey("init_data", initData);

        DataOutputStream ds = new DataOutputStream(socket.getOutputStream());
        DataInputStream dis = new DataInputStream(socket.getInputStream());

        // The request is a 4-byte big-endian length followed by the setting string's bytes, and
        // the reply is read as one 4-byte big-endian int.
        ds.writeInt(kv.getSettingString().length());
        ds.write(kv.getSettingString().getBytes());

        seq = dis.readInt();

        socket.close();

        return seq;
    }

    // by Proxy
    public int getProxyNext(ConnectionConfig connectConfig, String sSequenceName, int poolSize) throws IOException
    {
        return getProxyNext(connectConfig, sSequenceName, poolSize, 0);
    }

    public int getProxyNext(ConnectionConfig connectConfig, String sSequenceName, int poolSize, int initData) throws IOException
    {
        String dbinfo = connectConfig.getDBHost();
        String dbpath = connectConfig.getDBService();

        // The host is cut to the part after '@' and before '?', then the service is appended as a
        // path: "u@h:8080?x=1" with service app becomes "h:8080/app".
        if (dbinfo.indexOf('@') != -1)
        {
            dbinfo = dbinfo.substring(dbinfo.indexOf('@') + 1);
        }

        if (dbinfo.indexOf('?') != -1)
        {
            dbinfo = dbinfo.substring(0, dbinfo.indexOf('?'));
        }

        if (dbpath.length() > 0)
        {
            dbinfo += "/" + dbpath;
        }

        String sURL = "";

        String servletSupported = connectConfig.getServletSupported();

        // 根据是否支持servlet选择请求路径
        if("1".equals(servletSupported))
        {
            sURL = "/servlet/com.lemon.sql.sequences.SeqProxy";
        }
        else
        {
            sURL = "/SeqProxyAction";
        }

        // The trailing random number makes each request URL different; the pool size sent is the
        // config's sequence pool size.
        URL url = new URL("http://" + dbinfo + sURL + "?seq_name=" + PathUtil.encodeURL(sSequenceName) + "&pool_size=" + connectConfig.getSeqPoolSize() + "&init_data=" + initData + "&" + Math.random());

        URLConnection connection = url.openConnection();
        InputStream in = connection.getInputStream();
        int data = in.read();
        int seq = 0;

        // Digits accumulate until CR, LF, a zero byte or end of stream (read returns -1), so a
        // reply of "123\n" steps through 1, 12, 123.
        while (data > 0)
        {
            if (data == '\r' || data == '\n')
            {
                break;
            }

            seq = (10 * seq) + data - '0';
            data = in.read();
        }

        return seq;
    }
}
