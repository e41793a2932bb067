package com.lorvitec.cpit.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of JDBC connections to the central database.
 */
public interface DatabaseConnectionManagerInterface {

    /**
     * Returns an open connection in autocommit mode; give it back with releaseConnection.
     */
    Connection getConnection() throws SQLException;

    /**
     * Returns the class name of the JDBC driver of the database.
     */
    String getDriverClassName();

    /**
     * Gives back a connection obtained from getConnection; an open transaction is rolled back.
     */
    void releaseConnection(Connection connection);
}
