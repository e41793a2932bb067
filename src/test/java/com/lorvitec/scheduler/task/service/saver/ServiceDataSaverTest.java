/*
 * Exercises ServiceDataSaver against the running scheduler's database. saver builds a
 * TesterService and a saver from the same property pairs, initDBConf prepares the loader
 * configuration, importData pushes a DataSetList through the configured loader modules, and
 * flushResources ends the run. Tests then check the loader's target (a Postgres table, a local
 * database file or the recording list) and the rows in task_run, task_run_props, audit_msg and
 * taskstatus. Tasks 8010 to 8014 and the table t8010_load are shared state that clean removes.
 */
package com.lorvitec.scheduler.task.service.saver;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.loader.Loader;
import com.lorvitec.scheduler.Scheduler;
import com.lorvitec.scheduler.task.TesterService;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A service's collected data stored by ServiceDataSaver through the ETL loaders, as a service's saver step does. */
public class ServiceDataSaverTest {

    /**
     * Kept so the service, the saver and the DBConf calls all get the same scheduler and its
     * component id.
     */
    private static Scheduler scheduler;

    @BeforeAll
    static void start() throws Exception {
        scheduler = startScheduler();
        sql("DROP TABLE IF EXISTS t8010_load");
        // id SERIAL records insertion order, which the name-order check in the first test reads.
        sql("CREATE TABLE t8010_load (id SERIAL, ts TIMESTAMP, name VARCHAR(40), value NUMERIC)");
    }

    @AfterAll
    static void clean() throws Exception {
        sql("DROP TABLE IF EXISTS t8010_load");
        // The LIKE pattern covers #etlid:8010# to #etlid:8019#, since _ matches any one character.
        sql("DELETE FROM audit_msg WHERE subcomponent LIKE '#etlid:801_#%'");
        deleteTasks(8010, 8014);
    }

    /** A service of the running scheduler, initialised as the scheduler does, with a saver on its logger. */
    private static ServiceDataSaver saver(int id, String... props) throws Exception {
        // props alternate names and values. The same pairs define the task row and, copied into p,
        // the service and saver.
        createTask(id, "com.lorvitec.scheduler.task.TesterService", props);
        Properties p = new Properties();
        // i + 1 < length skips a trailing name that has no value.
        for (int i = 0; i + 1 < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        TesterService svc = new TesterService();
        svc.setServiceid(id);
        svc.setSchedulerid(schedulerId());
        svc.setScheduler(scheduler);
        svc.init(p);
        ServiceDataSaver s = new ServiceDataSaver(svc.getServiceLogger(), p, scheduler, svc);
        s.setSchedulerid(schedulerId());
        return s;
    }

    /** An OBJREL set first, then a data set: two rows and one. */
    private static DataSetList collected(String dataName, String objrelName) {
        // The OBJREL set is put first in the list, although the checks below expect its row to be
        // loaded after the data rows.
        DataSet rel = new DataSet(objrelName, "TS", "NAME", "VALUE");
        rel.addRow(new Date(), "rel1", 3);
        DataSet data = new DataSet(dataName, "TS", "NAME", "VALUE");
        data.addRow(new Date(), "cpu", 1.5);
        data.addRow(new Date(), "mem", 2);
        DataSetList l = new DataSetList();
        l.add(rel);
        l.add(data);
        return l;
    }

    @Test
    void importLoadsIntoPostgresAndRecordsTheRun() throws Exception {
        ServiceDataSaver s = saver(8010, "load.module.number", "1",
                "load.1.module", "com.lorvitec.cpit.etl.loader.JDBCLoader", "load.1.table", "t8010_load");
        DBConf cf = s.initDBConf("8010", "null", null, "" + schedulerId(), "" + scheduler.getComponentId());

        assertTrue(s.importData(collected("DATA8010", "OBJREL8010"), cf));
        // The task_run counts below (2 loaded rows, 1 OBJREL row) are checked after
        // flushResources.
        s.flushResources(false);

        List<Object> names = new ArrayList<>();
        rows("SELECT name FROM t8010_load ORDER BY id").forEach(r -> names.add(r.get("name")));
        // Data rows cpu and mem come before rel1, so the data set is loaded before the OBJREL set.
        assertEquals(List.of("cpu", "mem", "rel1"), names);
        assertEquals(2, num(value("SELECT loadedts FROM task_run WHERE taskid=8010")));
        assertEquals(1, num(value("SELECT loadedobjrel FROM task_run WHERE taskid=8010")));
        assertEquals("" + schedulerId(), value("SELECT p.value FROM task_run_props p JOIN task_run r ON p.taskrunid=r.taskrunid "
                + "WHERE r.taskid=8010 AND p.name='run.on.scheduler'"));
        assertTrue(((String) value("SELECT p.value FROM task_run_props p JOIN task_run r ON p.taskrunid=r.taskrunid "
                + "WHERE r.taskid=8010 AND p.name='log.file.list'")).contains("service8010.log"));
        // The audit message counts only the DATA set's two rows.
        assertEquals("2 DATA rows loaded", value("SELECT message FROM audit_msg WHERE subcomponent='#etlid:8010#'"));
        // The service task stays RUNNING after a saved run, with exitcode OK.
        assertEquals("RUNNING", taskStatus(8010));
        assertEquals("OK", value("SELECT exitcode FROM taskstatus WHERE taskid=8010"));

        // Same loader entry but load.module.number -1. importData still returns true, yet the
        // table keeps only the 3 rows of task 8010 and no task_run row appears for 8012.
        ServiceDataSaver off = saver(8012, "load.module.number", "-1",
                "load.1.module", "com.lorvitec.cpit.etl.loader.JDBCLoader", "load.1.table", "t8010_load");
        assertTrue(off.importData(collected("DATA8012", "OBJREL8012"), off.initDBConf("8012", "null", null, "" + schedulerId(), null)));
        assertEquals(3L, value("SELECT count(*) FROM t8010_load"));
        assertNull(value("SELECT 1 FROM task_run WHERE taskid=8012"));
    }

    @Test
    void seriesMessageLoaderLoadsIntoTheLocalDb() throws Exception {
        ServiceDataSaver s = saver(8011, "load.module.number", "1",
                "load.1.module", "com.lorvitec.cpit.etl.loader.SeriesMessageLoader");
        // Source id 5 this time, which the DATASOURCE row read below must hold.
        DBConf cf = s.initDBConf("8011", "5", null, "" + schedulerId(), null);
        Connection c = cf.getConnection();
        assertNotNull(c);
        // The local database file is named after the task id, under ../localdb relative to the
        // working directory.
        assertTrue(new File("../localdb/local_8011.db").exists());
        try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT srcid FROM DATASOURCE")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
            }
            // the dummy schema holds only definitions: the test makes the data tables
            st.execute("CREATE TABLE DATA8011 (TS, NAME, VALUE)");
            st.execute("CREATE TABLE OBJREL8011 (TS, NAME, VALUE)");
        }

        // The expected counts are 2 rows in DATA8011 and 1 row in OBJREL8011, read back through
        // the same connection.
        assertTrue(s.importData(collected("DATA8011", "OBJREL8011"), cf));
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM DATA8011), (SELECT count(*) FROM OBJREL8011)")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
        s.flushResources(false);
        // flushResources closes the connection taken from cf, so c cannot be used after it.
        assertTrue(c.isClosed());
        assertEquals(2, num(value("SELECT loadedts FROM task_run WHERE taskid=8011")));
    }

    /** Records the sets it loads and its disconnects; the load of a set named FAIL* fails. */
    public static class RecordingLoader extends Loader {
        /**
         * Static and shared across instances, so the test clears it before use.
         */
        static List<String> calls = new ArrayList<>();

        @Override
        public void load(DataSet ds) throws Exception {
            calls.add(ds.getName());
            if (ds.getName().startsWith("FAIL")) {
                throw new Exception("load failed");
            }
        }

        @Override
        public void disconnect() {
            calls.add("disconnect");
        }
    }

    @Test
    void everyObjrelSetIsLoadedAndEveryLoaderDisconnected() throws Exception {
        ServiceDataSaver s = saver(8013, "load.module.number", "1", "load.1.module", RecordingLoader.class.getName());
        DataSetList l = collected("FAIL8013", "OBJREL8013A");
        l.add(new DataSet("OBJREL8013B", "TS"));
        RecordingLoader.calls.clear();
        // Loaded order is FAIL8013, then OBJREL8013A and OBJREL8013B, with a disconnect after
        // each. importData returns false because the FAIL load throws, yet both OBJREL sets still
        // load.
        assertFalse(s.importData(l, s.initDBConf("8013", "null", null, "" + schedulerId(), null)));
        s.flushResources(false);
        assertEquals(List.of("FAIL8013", "disconnect", "OBJREL8013A", "disconnect", "OBJREL8013B", "disconnect"),
                RecordingLoader.calls);
    }

    @Test
    void aLocalDbThatCannotBeBuiltFailsTheInit() throws Exception {
        // SeriesMessageLoader again, so initDBConf tries to build a local database, this time with
        // an empty source id.
        ServiceDataSaver s = saver(8014, "load.module.number", "1",
                "load.1.module", "com.lorvitec.cpit.etl.loader.SeriesMessageLoader");
        // an empty source id: the DATASOURCE row cannot be written
        assertThrows(IllegalStateException.class, () -> s.initDBConf("8014", "", null, "" + schedulerId(), null));
    }
}
