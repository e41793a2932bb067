package com.lorvitec.cpit.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * SQL dialect of the database behind a QueryManager: sequences and parameter binding.
 */
public abstract class AbstractDatabaseHelper {

    /**
     * Supported database products.
     */
    public enum DatabaseType {
        POSTGRES
    }

    /**
     * Returns the helper for a JDBC URL (jdbc:postgresql:).
     */
    public static AbstractDatabaseHelper forUrl(String jdbcUrl) {
        if (jdbcUrl.startsWith("jdbc:postgresql:"))
            return new PostgresHelper();
        throw new IllegalArgumentException("Unsupported database URL " + jdbcUrl);
    }

    public abstract DatabaseType getDatabaseType();

    /**
     * Returns a query whose single cell is the next value of the sequence named by its one parameter.
     */
    public abstract String getSequenceQuery();

    /**
     * Binds one positional parameter (1-based); a java.util.Date becomes a Timestamp.
     */
    public void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null)
            ps.setNull(index, Types.NULL);
        else if (value instanceof Timestamp)
            ps.setTimestamp(index, (Timestamp) value);
        else if (value instanceof java.util.Date)
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        else
            ps.setObject(index, value);
    }

    private static class PostgresHelper extends AbstractDatabaseHelper {

        public DatabaseType getDatabaseType() {
            return DatabaseType.POSTGRES;
        }

        public String getSequenceQuery() {
            return "SELECT nextval(?)";
        }

        /**
         * Strings are sent untyped, so the server converts them to the column type (e.g. a taskid
         * given as text for a NUMERIC column).
         */
        public void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
            if (value instanceof String)
                ps.setObject(index, value, Types.OTHER);
            else
                super.setParameter(ps, index, value);
        }
    }
}
