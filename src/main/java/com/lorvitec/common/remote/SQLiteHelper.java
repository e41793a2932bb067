package com.lorvitec.common.remote;

import com.lorvitec.cpit.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds an auto-commit connection to an SQLite database file.
 */
public class SQLiteHelper {

    private static Logger logger = Logger.getLogger(SQLiteHelper.class);

    private Connection conn;

    /**
     * Opens the database file.
     * @param create true to create the file when it does not exist; false to fail then
     */
    public SQLiteHelper(String dbFilePath, boolean create) throws SQLException, FileNotFoundException {
        if (!create && !new File(dbFilePath).exists()) {
            throw new FileNotFoundException(dbFilePath);
        }
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
    }

    /**
     * Runs the statements of a script, separated by lines whose trimmed text is "/". Stops at the
     * first failing statement; the statements before it stay applied.
     */
    public void executeScript(Reader script) throws IOException, SQLException {
        BufferedReader in = new BufferedReader(script);
        StringBuilder sql = new StringBuilder();
        try (Statement st = conn.createStatement()) {
            String line;
            while ((line = in.readLine()) != null) {
                if ("/".equals(line.trim())) {
                    execute(st, sql);
                } else {
                    sql.append(line).append('\n');
                }
            }
            execute(st, sql);
        }
    }

    private static void execute(Statement st, StringBuilder sql) throws SQLException {
        if (sql.toString().trim().length() != 0) {
            st.execute(sql.toString());
        }
        sql.setLength(0);
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Closes the connection.
     */
    public void closeConnection() {
        try {
            conn.close();
        } catch (SQLException e) {
            logger.error(e, "[SQLiteHelper] Error closing the database connection");
        }
    }
}
