/*
 * Runs validatePostgresAdditionalCast twice on one QueryManager against a database that must
 * report POSTGRES. It then checks that the same manager still runs a query and that the scheduler
 * table holds at least one row. An exception from either validation call fails the test.
 */
package com.lorvitec.scheduler.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.database.AbstractDatabaseHelper.DatabaseType;
import com.lorvitec.cpit.querymanager.QueryManager;

import org.junit.jupiter.api.Test;

/** The primary scheduler's cast check may run at every start: again and again, as any user. */
public class PostgresDatabaseValidatorTest {

    @Test
    void castCheckRunsTwiceAndLeavesTheQueryManagerUsable() throws Exception {
        QueryManager qm = new QueryManager();
        assertEquals(DatabaseType.POSTGRES, qm.getDatabaseHelper().getDatabaseType());
        PostgresDatabaseValidator.validatePostgresAdditionalCast(qm);
        PostgresDatabaseValidator.validatePostgresAdditionalCast(qm);
        qm.executeDynamicQuery("SELECT count(*) FROM scheduler");
        assertTrue(((Number) qm.getExtractedData().getCell(0, 0)).intValue() > 0);
    }
}
