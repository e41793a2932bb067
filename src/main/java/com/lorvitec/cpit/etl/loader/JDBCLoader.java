/*
 * Builds one parameterized INSERT for the dataset's columns and binds every row into a single JDBC
 * batch. It commits that batch in one transaction with auto-commit off, so an SQLException rolls
 * back every row. After a written or skipped load it adds the row count to the run's shared
 * AuditStats, as object relationship rows or data rows. A failed load returns before that step,
 * leaving the counts untouched and the error status set.
 */
package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.util.AuditStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Inserts the rows of a dataset into a table through the connection of the run configuration, one
 * column per dataset column. The table is the module setting "load.N.table", by default the
 * dataset's name. A dataset is loaded as a whole or not at all. Under "general.simulation=true"
 * nothing is written, but the rows are still counted.
 */
public class JDBCLoader extends Loader {

    private static final String TABLE_KEY = "load.MODINDEX.table";

    @Override
    public void load(DataSet ds) throws Exception {
        Connection conn = getConf().getConnection();
        if (conn == null) {
            throw new SQLException("No database connection for load module " + getModuleIndex());
        }
        String table = getConf().getPropertyForMod(getModuleIndex(), TABLE_KEY);
        if (table == null || table.length() == 0) {
            table = ds.getName();
        }
        // Simulation or an empty dataset skips the database entirely, yet control still reaches
        // the counting below, which adds zero for an empty dataset.
        if (ds.getRowCount() > 0 && !"true".equalsIgnoreCase(getConf().getProperty("general.simulation"))) {
            List<String> cols = ds.getColumnNames();
            // Columns A and B into table T give "INSERT INTO T (A,B) VALUES (?,?)"; each row
            // supplies its values in the order of getColumnNames.
            String sql = "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES ("
                    + String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
            // The previous auto-commit mode is put back in the finally block, also after the
            // rollback and early return.
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int r = 0; r < ds.getRowCount(); r++) {
                    Object[] row = ds.getRow(r);
                    for (int c = 0; c < row.length; c++) {
                        Object v = row[c];
                        // JDBC parameters count from 1. A java.util.Date is bound as a Timestamp
                        // so its time of day is kept; a java.sql.Date passes unchanged.
                        ps.setObject(c + 1, v instanceof Date && !(v instanceof java.sql.Date) ? new Timestamp(((Date) v).getTime()) : v);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                // For a batch failure the driver may chain the underlying cause as the next
                // exception, which is then logged in place of the outer one.
                SQLException cause = e.getNextException() != null ? e.getNextException() : e;
                getLoggingHelper().error(cause, "[JDBCLoader] Dataset " + ds.getName() + " not loaded into " + table);
                setErrorStatus(true);
                return;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        }
        AuditStats stats = getConf().getAuditUtil().getEtlLoadedStats();
        if (ds.getName() != null && ds.getName().startsWith("OBJREL")) {
            stats.addLoadedObjrel(ds.getRowCount());
        } else {
            stats.addLoadedTs(ds.getRowCount());
        }
        getLoggingHelper().info("[JDBCLoader] " + ds.getRowCount() + " rows of dataset " + ds.getName() + " loaded into " + table);
    }
}
