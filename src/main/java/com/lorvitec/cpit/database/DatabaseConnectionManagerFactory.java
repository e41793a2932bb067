/*
 * Lazily builds one shared pooled connection manager from the trimmed db.url, db.user and
 * db.password settings. Callers take connections with getConnection, which reuses an idle
 * connection that still validates within five seconds or else opens a new one through
 * DriverManager. They hand connections back with releaseConnection, which rolls back any open
 * transaction, restores autocommit and keeps up to ten idle connections, closing the rest. The
 * idle deque is the only shared mutable state, and it is touched only under the manager's lock.
 */
package com.lorvitec.cpit.database;

import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.logger.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Gives the connection manager of the central database, configured by the settings
 * {@code db.url}, {@code db.user} and {@code db.password}.
 */
public class DatabaseConnectionManagerFactory {

    private static DatabaseConnectionManagerInterface instance;

    /**
     * Returns the shared connection manager.
     */
    public static synchronized DatabaseConnectionManagerInterface getInstance() {
        if (instance == null)
            instance = new PooledConnectionManager(getDatabaseUrl(), setting("db.user"), setting("db.password"));
        return instance;
    }

    /**
     * Returns the JDBC URL of the central database.
     */
    public static String getDatabaseUrl() {
        return setting("db.url");
    }

    private static String setting(String key) {
        String value = Settings.getInstance().getProperty(key);
        // A value of only whitespace comes back as an empty string, not null.
        return value == null ? null : value.trim();
    }

    /**
     * Keeps released connections for reuse and opens new ones through DriverManager.
     */
    private static class PooledConnectionManager implements DatabaseConnectionManagerInterface {

        private static final int MAX_IDLE = 10;
        private static Logger logger = Logger.getLogger(PooledConnectionManager.class);

        private final String url;
        private final String user;
        private final String password;
        private final Deque<Connection> idle = new ArrayDeque<Connection>();

        PooledConnectionManager(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        public Connection getConnection() throws SQLException {
            Connection c;
            // Stale connections are drained one by one: with three dead idle connections, all
            // three are closed before a new one is opened.
            while ((c = poll()) != null) {
                if (c.isValid(5))
                    return c;
                close(c);
            }
            return DriverManager.getConnection(url, user, password);
        }

        private synchronized Connection poll() {
            return idle.poll();
        }

        public String getDriverClassName() {
            try {
                return DriverManager.getDriver(url).getClass().getName();
            } catch (SQLException e) {
                logger.error(e, "No JDBC driver for " + url);
                return null;
            }
        }

        public void releaseConnection(Connection connection) {
            try {
                // An already closed connection is neither pooled nor closed again.
                if (connection.isClosed())
                    return;
                // Rolling back and restoring autocommit keeps the interface promise that
                // getConnection hands out an autocommit connection with no leftover transaction.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                    connection.setAutoCommit(true);
                }
                synchronized (this) {
                    // push and poll both work at the head, so the most recently released
                    // connection is reused first. With ten already idle, control falls through to
                    // close.
                    if (idle.size() < MAX_IDLE) {
                        idle.push(connection);
                        return;
                    }
                }
            } catch (SQLException e) {
                // Any failure while checking or rolling back drops the connection, which is then
                // closed below.
                logger.warn(e, "Dropping a broken connection");
            }
            close(connection);
        }

        private static void close(Connection c) {
            try {
                c.close();
            } catch (SQLException e) {
                // already unusable
            }
        }
    }
}
