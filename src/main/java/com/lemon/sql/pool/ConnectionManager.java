package com.lemon.sql.pool;

import com.lemon.sql.ConnectionConfig;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides static access to a single shared {@link ConnectionProvider}.
 * The provider is created lazily on the first call to
 * {@link com.lemon.sql.pool.ConnectionManager#getConnection(ConnectionConfig)}
 * and destroyed when the VM shuts down.
 */
public class ConnectionManager {

    private static volatile ConnectionProvider connectionProvider;
    private static Object providerLock = new Object();

    //===========--Getting Connections and ConnectionProvider--==============//
    public static Connection getConnection(ConnectionConfig config) throws SQLException {
        if (connectionProvider == null) {
            synchronized (providerLock) {
                if (connectionProvider == null) {
                    try {
                        setConnectionProvider(new ConnectionProvider(config));
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new SQLException("连接池创建失败：" + e, e);
                    }
                }
            }
        }
        Connection connection = connectionProvider.getConnection();
        if (connection == null)  {
            System.err.println("获取连接失败！");
        }
        return connection;
    }

    public static ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public static void setConnectionProvider(ConnectionProvider connectionProvider) {
        synchronized (providerLock) {
            if (ConnectionManager.connectionProvider != null) {
                ConnectionManager.connectionProvider.destroy();
                ConnectionManager.connectionProvider = null;
            }
            // Started before it is shared, so a provider that fails to start is never used.
            connectionProvider.start();

            ConnectionManager.connectionProvider = connectionProvider;

            // Borrow and return one connection to check that the provider works
            Connection connection = null;
            try {
                connection = ConnectionManager.connectionProvider.getConnection();
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    connection.close();
                }catch (Exception e) {
                    e = null;
                }
            }

        }
    }
    //=========--Shutdown Hook - cleans up Connection Provider--==============//
    static Class threadClass;

    static {
        //Registers a shutdown hook that destroys the connection provider
        //when the vm shuts down.
        //It uses reflection but it is only called once.  If there is no
        //Runtime.addShutdownHook method it fails silently.

        Runtime rt = Runtime.getRuntime();
        Class runtimeClass = rt.getClass();

        try {
            Method shutdownHook = runtimeClass.getMethod("addShutdownHook",
                    threadClass == null ? (threadClass = loadClass("java.lang.Thread")) : threadClass);
            shutdownHook.invoke(rt, new Object[]{new ShutdownThread()});
        } catch (NoSuchMethodException nsme) {
            //Fail silently
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }

    private static class ShutdownThread extends Thread {
        public void run() {
            ConnectionProvider provider =
                    ConnectionManager.getConnectionProvider();
            if (provider != null) {
                provider.destroy();
            }
        }
    }
}
