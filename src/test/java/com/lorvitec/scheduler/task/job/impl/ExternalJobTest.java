/*
 * Runs ExternalJob tasks end to end through a scheduler started once for the class. Each test
 * writes a shell script into a temporary folder and registers a task whose job.command runs that
 * script with an input file and an output file. It then requests RUN and polls the task status.
 * Results are read back from the taskstatus table, from the script's output file and from
 * task_log.
 */
package com.lorvitec.scheduler.task.job.impl;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RUN and KILL of ExternalJob tasks through the running scheduler. The job runs in a helper JVM
 * whose class path is the *eal-scheduler* jars of ${BASE_DIR}/scheduler/lib: before `package`
 * there is none, so a jar of target/classes is put there for these tests and removed afterwards.
 */
public class ExternalJobTest {

    /**
     * Shared by all tests: dir holds the scripts, in.txt and each script's .out file. jar is
     * non-null only when start built the jar, which tells end whether to remove it.
     */
    private static File dir, jar;

    @BeforeAll
    static void start() throws Exception {
        File lib = new File(System.getProperty("BASE_DIR"), "scheduler/lib");
        // list returns null when lib does not exist, so both null and an empty array mean no
        // matching jar and lead to building one.
        String[] jars = lib.list((d, n) -> n.contains("eal-scheduler"));
        if (jars == null || jars.length == 0) {
            lib.mkdirs();
            jar = new File(lib, "eal-scheduler-test.jar");
            // Runs the JDK jar tool in the same JVM, like `jar cf <jar> -C
            // <BASE_DIR>/target/classes .`. get() throws if the running JDK offers no jar tool.
            ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(),
                    "-C", new File(System.getProperty("BASE_DIR"), "target/classes").getPath(), ".");
        }
        // A fresh folder for each class run, so .out files of earlier runs cannot satisfy the
        // waits below.
        dir = Files.createTempDirectory("externaljob").toFile();
        Files.writeString(new File(dir, "in.txt").toPath(), "payload\n");
        startScheduler();
    }

    @AfterAll
    static void end() {
        // Removes only what start made. Deleting the parent succeeds only if lib is then empty, so
        // a lib holding other files stays.
        if (jar != null) {
            jar.delete();
            jar.getParentFile().delete();
        }
    }

    /** Writes an executable script; returns the job.command running it with two file arguments. */
    private static String job(String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        f.setExecutable(true);
        // For copy.sh this gives `<dir>/copy.sh <dir>/in.txt <dir>/copy.sh.out`, so $1 is the
        // input and $2 is the script's own output file.
        return f + " " + new File(dir, "in.txt") + " " + new File(dir, name + ".out");
    }

    /**
     * Creates the task, requests a run and waits up to 30 s for ENDED, then returns the exitcode
     * column, which the tests expect to be OK or ERROR.
     */
    private static String run(int taskid, String command) throws Exception {
        createTask(taskid, ExternalJob.class.getName(), "job.command", command);
        request(taskid, "RUN");
        waitFor("the job to end", 30000, () -> "ENDED".equals(taskStatus(taskid)));
        return (String) value("SELECT exitcode FROM taskstatus WHERE taskid=?", taskid);
    }

    @Test
    void scriptOutputGoesToTheTaskLog() throws Exception {
        // The echo goes to stdout and must reach task_log. cp writes $2, so the file content
        // proves the arguments arrived in order.
        assertEquals("OK", run(6001, job("copy.sh", "echo \"copying $1\"\ncp \"$1\" \"$2\"")));
        assertEquals("payload\n", Files.readString(new File(dir, "copy.sh.out").toPath()));
        assertNotNull(value("SELECT 1 FROM task_log WHERE taskid=6001 AND message LIKE ?",
                "%copying " + new File(dir, "in.txt") + "%"));
    }

    @Test
    void nonZeroExitGivesError() throws Exception {
        assertEquals("ERROR", run(6002, job("fail.sh", "exit 3")));
    }

    @Test
    void muchErrorOutputDoesNotBlockTheJob() throws Exception {
        // About 200000 bytes go to stderr before the final echo, and the script must still end OK
        // within the 30 s wait.
        assertEquals("OK", run(6004, job("noisy.sh", "yes error | head -c 200000 >&2\necho done")));
    }

    @Test
    void killEndsTheProcess() throws Exception {
        // The script writes its own shell pid to $2 and then sleeps 60 s, so only the KILL can end
        // it within the waits.
        createTask(6003, ExternalJob.class.getName(), "job.command", job("sleep.sh", "echo $$ > \"$2\"\nsleep 60"));
        request(6003, "RUN");
        File pidFile = new File(dir, "sleep.sh.out");
        // length() is 0 for a file that does not exist yet, so this waits until the pid has been
        // written.
        waitFor("the script to start", 30000, () -> pidFile.length() > 0);
        long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
        long kill = request(6003, "KILL");
        waitFor("the kill", 30000, () -> "DONE".equals(requestStatus(kill)));
        // ProcessHandle.of is empty once the pid is gone, which counts as ended.
        waitFor("the script to end", 10000, () -> ProcessHandle.of(pid).map(p -> !p.isAlive()).orElse(true));
        assertEquals("KILLED", taskStatus(6003));
    }
}
