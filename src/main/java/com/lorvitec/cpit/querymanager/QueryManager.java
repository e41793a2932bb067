package com.lorvitec.cpit.querymanager;

import com.lorvitec.cpit.database.AbstractDatabaseHelper;
import com.lorvitec.cpit.database.DatabaseConnectionManagerFactory;
import com.lorvitec.cpit.database.DatabaseConnectionManagerInterface;
import com.lorvitec.cpit.logger.Logger;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Properties;

/**
 * Runs named queries of the catalogue {@code queries.properties} (name = SQL with positional "?")
 * and raw SQL against the central database. Outside a transaction each statement borrows a
 * connection and gives it back at once; startTransaction pins one connection until commit or
 * rollback. The result of the last query is available through getExtractedData.
 */
public class QueryManager {

    /** Class path resource of the query catalogue. */
    public static final String QUERY_CATALOGUE = "queries.properties";

    private static Logger logger = Logger.getLogger(QueryManager.class);
    private static Properties queries;

    private final DatabaseConnectionManagerInterface connectionManager;
    private final AbstractDatabaseHelper databaseHelper;
    private Connection transaction;
    private boolean exceptionSafeMode;
    private boolean logExceptions = true;
    private ExtractedData extractedData;

    /**
     * Creates a query manager on the datasource of the settings (db.url, db.user, db.password).
     */
    public QueryManager() throws QueryException {
        try {
            databaseHelper = AbstractDatabaseHelper.forUrl(DatabaseConnectionManagerFactory.getDatabaseUrl());
            connectionManager = DatabaseConnectionManagerFactory.getInstance();
        } catch (RuntimeException e) {
            throw new QueryException("Invalid datasource configuration", e);
        }
        loadQueries();
    }

    private static synchronized void loadQueries() throws QueryException {
        if (queries != null)
            return;
        try (InputStream in = QueryManager.class.getClassLoader().getResourceAsStream(QUERY_CATALOGUE)) {
            if (in == null)
                throw new QueryException(QUERY_CATALOGUE + " not found on the class path");
            Properties p = new Properties();
            p.load(in);
            queries = p;
        } catch (java.io.IOException e) {
            throw new QueryException("Error reading " + QUERY_CATALOGUE, e);
        }
    }

    private static String getQuery(String queryName) throws QueryException {
        String sql = queries.getProperty(queryName);
        if (sql == null)
            throw new QueryException("Unknown query " + queryName);
        return sql;
    }

    /**
     * Runs a named query with its positional parameters.
     */
    public void execute(String queryName, QueryParameters params) throws QueryException {
        run(queryName, getQuery(queryName), params);
    }

    /**
     * Runs a named query without parameters.
     */
    public void execute(String queryName) throws QueryException {
        run(queryName, getQuery(queryName), null);
    }

    /**
     * Runs raw SQL (a SELECT, DML or DDL statement) without parameters.
     */
    public void executeDynamicQuery(String sql) throws QueryException {
        run(sql, sql, null);
    }

    /**
     * Runs a named query once per parameter row as one JDBC batch.
     */
    public void executeBatch(String queryName, List<QueryParameters> rows) throws QueryException {
        String sql = getQuery(queryName);
        extractedData = null;
        Connection c = borrow();
        Savepoint sp = null;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            sp = savepoint(c);
            for (QueryParameters row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
            release(c, sp);
        } catch (SQLException e) {
            throw failure(c, sp, queryName, e);
        } finally {
            giveBack(c);
        }
    }

    /**
     * Returns the next value of the sequence of a table (e.g. "TASK_RUN" reads task_run_seq).
     */
    public long readSequence(String tableName) throws QueryException {
        QueryParameters params = new QueryParameters();
        params.add(tableName.toLowerCase() + "_seq");
        run(tableName + " sequence", databaseHelper.getSequenceQuery(), params);
        return ((Number) extractedData.getCell(0, 0)).longValue();
    }

    /**
     * Returns the rows of the last query, or null when it returned no result set.
     */
    public ExtractedData getExtractedData() {
        return extractedData;
    }

    /**
     * Starts a transaction: the following statements share one connection until commit or rollback.
     */
    public void startTransaction() throws QueryException {
        if (transaction != null)
            return;
        try {
            transaction = connectionManager.getConnection();
            transaction.setAutoCommit(false);
        } catch (SQLException e) {
            if (transaction != null)
                connectionManager.releaseConnection(transaction);
            transaction = null;
            throw new QueryException("Cannot start a transaction", e);
        }
    }

    /**
     * Commits the transaction and gives its connection back.
     */
    public void commit() throws QueryException {
        if (transaction == null)
            return;
        try {
            transaction.commit();
        } catch (SQLException e) {
            throw new QueryException("Commit failed", e);
        } finally {
            connectionManager.releaseConnection(transaction);
            transaction = null;
        }
    }

    /**
     * Rolls the transaction back and gives its connection back; failures are only logged.
     */
    public void rollback() {
        if (transaction == null)
            return;
        try {
            transaction.rollback();
        } catch (SQLException e) {
            logger.error(e, "Rollback failed");
        } finally {
            connectionManager.releaseConnection(transaction);
            transaction = null;
        }
    }

    /**
     * In exception-safe mode, a failed statement inside a transaction is undone alone (through a
     * savepoint) and the transaction stays usable.
     */
    public void setExceptionSafeMode(boolean exceptionSafeMode) {
        this.exceptionSafeMode = exceptionSafeMode;
    }

    /**
     * Turns the logging of failed queries on or off (the QueryException is thrown either way).
     */
    public void logExceptions(boolean logExceptions) {
        this.logExceptions = logExceptions;
    }

    public AbstractDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    private void run(String name, String sql, QueryParameters params) throws QueryException {
        extractedData = null;
        Connection c = borrow();
        Savepoint sp = null;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            sp = savepoint(c);
            if (params != null)
                bind(ps, params);
            if (ps.execute())
                extractedData = new ExtractedData(ps.getResultSet());
            release(c, sp);
        } catch (SQLException e) {
            throw failure(c, sp, name, e);
        } finally {
            giveBack(c);
        }
    }

    private void bind(PreparedStatement ps, QueryParameters params) throws SQLException {
        for (int i = 0; i < params.size(); i++)
            databaseHelper.setParameter(ps, i + 1, params.get(i));
    }

    private Connection borrow() throws QueryException {
        if (transaction != null)
            return transaction;
        try {
            return connectionManager.getConnection();
        } catch (SQLException e) {
            if (logExceptions)
                logger.error(e, "Cannot connect to the database");
            throw new QueryException("Cannot connect to the database", e);
        }
    }

    private void giveBack(Connection c) {
        if (c != transaction)
            connectionManager.releaseConnection(c);
    }

    private Savepoint savepoint(Connection c) throws SQLException {
        return exceptionSafeMode && c == transaction ? c.setSavepoint() : null;
    }

    private static void release(Connection c, Savepoint sp) throws SQLException {
        if (sp != null)
            c.releaseSavepoint(sp);
    }

    private QueryException failure(Connection c, Savepoint sp, String name, SQLException e) {
        if (sp != null) {
            try {
                c.rollback(sp);
            } catch (SQLException ee) {
                logger.error(ee, "Rollback to savepoint failed");
            }
        }
        if (logExceptions)
            logger.error(e, "Error executing query " + name);
        return new QueryException("Error executing query " + name + ": " + e.getMessage(), e);
    }
}
