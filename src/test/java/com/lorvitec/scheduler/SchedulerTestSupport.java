package com.lorvitec.scheduler;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorvitec.cpit.Settings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support: the PostgreSQL database of the default settings, and one scheduler per test JVM,
 * started in-process by Scheduler.main as the start script starts it.
 * Tasks are created on the scheduler of the setting scheduler.id (0 unless -Dscheduler.id=N).
 */
public class SchedulerTestSupport {

    private static Thread mainThread;

    /** The scheduler id of the settings. */
    public static int schedulerId() {
        return Integer.parseInt(Settings.getInstance().getProperty("scheduler.id"));
    }

    public static Connection db() throws Exception {
        Settings s = Settings.getInstance();
        return DriverManager.getConnection(s.getProperty("db.url"), s.getProperty("db.user"), s.getProperty("db.password"));
    }

    /** Runs one statement with positional parameters. */
    public static int sql(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** Rows of a query, column names in lower case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        List<Map<String, Object>> r = rows(sql, params);
        return r.isEmpty() ? null : r.get(0).values().iterator().next();
    }

    /** Removes the tasks of ids from..to with their requests, logs and runs. */
    public static void deleteTasks(int from, int to) throws Exception {
        sql("DELETE FROM task_run WHERE taskid BETWEEN ? AND ?", from, to);
        sql("DELETE FROM task_log WHERE taskid BETWEEN ? AND ?", from, to);
        sql("DELETE FROM task_exec_req WHERE taskid BETWEEN ? AND ?", from, to);
        sql("DELETE FROM task WHERE taskid BETWEEN ? AND ?", from, to);
    }

    /**
     * Creates a task of the test scheduler (disabled, not a service) with its properties, given as
     * name, value pairs. Earlier rows of the same id are removed first.
     */
    public static void createTask(int taskid, String classname, String... props) throws Exception {
        deleteTasks(taskid, taskid);
        sql("INSERT INTO task(taskid,name,classname,tasktypeid,schedulerid,enabled,isservice) VALUES (?,?,?,5,?,0,0)",
                taskid, "test task " + taskid, classname, schedulerId());
        for (int i = 0; i + 1 < props.length; i += 2) {
            sql("INSERT INTO task_props(taskid,name,value) VALUES (?,?,?)", taskid, props[i], props[i + 1]);
        }
    }

    /**
     * Inserts a TODO request of the given type with its properties (name, value pairs) in one
     * transaction, so the scheduler never polls the request without its properties; returns its id.
     */
    public static long request(int taskid, String reqtype, String... props) throws Exception {
        long id = ((Number) value("SELECT nextval('task_exec_req_seq')")).longValue();
        try (Connection c = db()) {
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO task_exec_req(taskexecreqid,taskid,ts,reqtype,status) VALUES (?,?,now(),?,'TODO')")) {
                ps.setLong(1, id);
                ps.setInt(2, taskid);
                ps.setString(3, reqtype);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO task_exec_req_props(taskexecreqid,name,value) VALUES (?,?,?)")) {
                for (int i = 0; i + 1 < props.length; i += 2) {
                    ps.setLong(1, id);
                    ps.setString(2, props[i]);
                    ps.setString(3, props[i + 1]);
                    ps.executeUpdate();
                }
            }
            c.commit();
        }
        return id;
    }

    /** Status of a request. */
    public static String requestStatus(long taskexecreqid) throws Exception {
        return (String) value("SELECT status FROM task_exec_req WHERE taskexecreqid=?", taskexecreqid);
    }

    /** Status of a task in TASKSTATUS. */
    public static String taskStatus(int taskid) throws Exception {
        return (String) value("SELECT status FROM taskstatus WHERE taskid=?", taskid);
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /**
     * Starts the scheduler once per JVM through Scheduler.main, in a thread of its own (the
     * commander's polling loop runs there), and waits until it polls.
     */
    public static synchronized Scheduler startScheduler() throws Exception {
        if (mainThread == null) {
            new File("../log").mkdirs();
            if (value("SELECT 1 FROM scheduler WHERE schedulerid=?", schedulerId()) == null) {
                sql("INSERT INTO scheduler(schedulerid,componentid) VALUES (?,2)", schedulerId());
            }
            mainThread = new Thread(() -> Scheduler.main(new String[0]), "scheduler-main");
            mainThread.setDaemon(true);
            mainThread.start();
            waitFor("the scheduler to start", 60000, () -> Scheduler.getInstance() != null
                    && Scheduler.getInstance().getCommander() != null
                    && value("SELECT 1 FROM audit_msg WHERE auditactionid=402 AND ts>=?",
                            new java.sql.Timestamp(Scheduler.getInstance().getStartDate().getTime())) != null);
        }
        return Scheduler.getInstance();
    }

    private static final String[] MAIL_SETTINGS = {"mail.smtp.host", "mail.smtp.port", "email.sender", "email.administrator.address"};

    /**
     * Starts a GreenMail SMTP server on loopback and points the mail settings (as system
     * properties) at it, with the administrator address admin; undo with {@link #stopMail}.
     */
    public static GreenMail startMail(String admin) {
        GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        gm.start();
        String[] values = {"127.0.0.1", String.valueOf(gm.getSmtp().getPort()), "scheduler@test.local", admin};
        for (int i = 0; i < MAIL_SETTINGS.length; i++) {
            System.setProperty(MAIL_SETTINGS[i], values[i]);
        }
        return gm;
    }

    /** Stops the server and clears the mail settings. */
    public static void stopMail(GreenMail gm) {
        for (String key : MAIL_SETTINGS) {
            System.clearProperty(key);
        }
        gm.stop();
    }

    /** Collects the messages of the named log4j loggers (and their children) until closed. */
    public static class LogCapture extends org.apache.log4j.AppenderSkeleton implements AutoCloseable {
        public final List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());
        private final String[] names;

        public LogCapture(String... names) {
            this.names = names;
            for (String n : names) {
                org.apache.log4j.Logger.getLogger(n).addAppender(this);
            }
        }

        @Override
        protected void append(org.apache.log4j.spi.LoggingEvent e) {
            messages.add(e.getLevel() + " " + e.getRenderedMessage());
        }

        public boolean contains(String text) {
            synchronized (messages) {
                return messages.stream().anyMatch(m -> m.contains(text));
            }
        }

        @Override
        public void close() {
            for (String n : names) {
                org.apache.log4j.Logger.getLogger(n).removeAppender(this);
            }
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }

    /** BigDecimal or other number as int. */
    public static int num(Object o) {
        return o == null ? -1 : ((Number) o).intValue();
    }
}
