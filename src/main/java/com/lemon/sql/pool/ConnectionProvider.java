/*
 * Keeps a bounded set of JDBC connections and lends them out behind a proxy. start must run before
 * getConnection, and it fills the idle list up to the minimum. getConnection takes an idle
 * connection, opens a new one while the count is under the maximum, or waits on the pool's
 * monitor. It is woken by giveBack, which the proxy's close calls to put the connection back and
 * notify. nOpenCount counts connections opened and not yet discarded, lent or idle, and each
 * method that touches it or the idle list is synchronized on the pool.
 */
package com.lemon.sql.pool;

import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.ConnectionFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A pool of physical connections between the config's minimum and maximum. A connection handed
 * out goes back to the pool when it is closed, with autocommit restored.
 */
public class ConnectionProvider {
    private ConnectionConfig config;
    private LinkedList idleConnections = new LinkedList();
    private int nOpenCount = 0;
    private boolean bStarted = false;

    public ConnectionProvider(ConnectionConfig config) {
        this.config = config;
    }

    /**
     * Opens the minimum number of connections.
     */
    public synchronized void start() {
        bStarted = true;
        try {
            // If an open fails part way, the error is printed and the pool starts below the
            // minimum; nOpenCount only counts the connections that did open.
            while (nOpenCount < config.getDBMinConnections()) {
                idleConnections.add(openPhysical());
                nOpenCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to the config's connection timeout (seconds) for a free connection when all are
     * in use.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (!bStarted)
            throw new SQLException("Connection pool is not started");
        // The timeout is in seconds: a setting of 5 gives a deadline 5000 ms from now, fixed once
        // so repeated wake-ups do not extend it.
        long nDeadline = System.currentTimeMillis() + (long) (config.getDBConnectionTimeout() * 1000);
        while (true) {
            if (!idleConnections.isEmpty())
                return wrap((Connection) idleConnections.removeFirst());
            if (nOpenCount < config.getDBMaxConnections()) {
                Connection conn = openPhysical();
                nOpenCount++;
                return wrap(conn);
            }
            long nWait = nDeadline - System.currentTimeMillis();
            // Stopping at zero or less matters because wait(0) would block with no limit.
            if (nWait <= 0)
                throw new SQLException("No free connection in the pool (" + nOpenCount + " open)");
            try {
                // wait releases the monitor, so giveBack and destroy can run; their notifyAll
                // wakes this loop to check again.
                wait(nWait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for a connection");
            }
        }
    }

    public synchronized void destroy() {
        bStarted = false;
        while (!idleConnections.isEmpty())
            closeQuietly((Connection) idleConnections.removeFirst());
        nOpenCount = 0;
        // Connections still lent are not closed here; giveBack closes them when they come back
        // because bStarted is now false, and its Math.max keeps the count from going below zero.
        notifyAll();
    }

    private Connection openPhysical() throws SQLException {
        try {
            return ConnectionFactory.getConnection(config.getDBVendor(), config.getDBHost(), config.getDBUser(),
                    config.getDBPassword(), config.getDBService(), config.getDBVersion(), config.getDBEncoding(),
                    config.getServletSupported());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private synchronized void giveBack(Connection conn) {
        try {
            if (bStarted && !conn.isClosed()) {
                // Rollback comes first because under JDBC, switching autocommit back on during a
                // transaction commits it, which would keep a borrower's unfinished work.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
                idleConnections.add(conn);
            } else {
                nOpenCount = Math.max(0, nOpenCount - 1);
                closeQuietly(conn);
            }
        } catch (SQLException e) {
            // A connection that fails these checks is dropped and its slot freed, so a later
            // request may open a replacement.
            nOpenCount = Math.max(0, nOpenCount - 1);
            closeQuietly(conn);
        }
        notifyAll();
    }

    private static void closeQuietly(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            e = null;
        }
    }

    /**
     * The handed-out connection: close() returns it to the pool once; every other call goes to
     * the physical connection.
     */
    private Connection wrap(final Connection conn) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
                new InvocationHandler() {
                    // Each handed-out proxy has its own flag, so a second close on the same proxy
                    // does nothing and the connection is not returned twice.
                    private boolean bClosed = false;

                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String sName = method.getName();
                        if (sName.equals("close")) {
                            if (!bClosed) {
                                bClosed = true;
                                giveBack(conn);
                            }
                            return null;
                        }
                        if (sName.equals("isClosed") && bClosed)
                            return Boolean.TRUE;
                        if (bClosed)
                            throw new SQLException("Connection is closed");
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping lets callers catch the driver's own SQLException rather
                            // than a reflection wrapper.
                            throw e.getTargetException();
                        }
                    }
                });
    }
}
