/*
 * Tests the in-process scheduler's commander through rows in task_exec_req for task ids 5101 to
 * 5199, which are cleared first. The commander stores statuses for requests it cannot carry out:
 * NOT_IMPLEMENTED, an unknown-type message, or RETRY repeated until TOO_MANY_RETRIES. exects is
 * filled only once a status is final. RELOAD runs only the CachesManager functions named in its
 * parameter. The last test binds a DatabaseSchedulerCommander to a proxy SchedulerInterface to
 * check which arguments handleSchedulerLog passes.
 */
package com.lorvitec.scheduler.commander;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.scheduler.SchedulerInterface;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.SchedulerLogMessage;
import com.lorvitec.util.CachesManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request statuses the commander stores for requests the scheduler cannot carry out, and RELOAD. */
public class SchedulerCommanderTest {

    @BeforeAll
    static void start() throws Exception {
        deleteTasks(5101, 5199);
        startScheduler();
    }

    /**
     * exects is null while a request will still be retried, and set once its status is final.
     */
    private static Object exects(long req) throws Exception {
        return value("SELECT exects FROM task_exec_req WHERE taskexecreqid=?", req);
    }

    @Test
    void suspendUnknownAndResumeWithoutInstance() throws Exception {
        createTask(5101, "com.lorvitec.scheduler.task.TesterTask");
        long suspend = request(5101, "SUSPEND");
        long unknown = request(5101, "FOO");
        long resume = request(5101, "RESUME", "resume.key", "1");

        // The first RETRY has to appear within 3 s; the other two requests are final by then.
        waitFor("a first RETRY", 3000, () -> "RETRY".equals(requestStatus(resume)));
        assertNull(exects(resume));
        assertEquals("NOT_IMPLEMENTED", requestStatus(suspend));
        assertEquals("Unknown request type: ", requestStatus(unknown));
        assertNotNull(exects(unknown));

        // Polled again each second: the fifth consecutive RETRY is stored as TOO_MANY_RETRIES.
        waitFor("TOO_MANY_RETRIES", 8000, () -> "TOO_MANY_RETRIES".equals(requestStatus(resume)));
        assertNotNull(exects(resume));
    }

    @Test
    void reloadRunsTheSelectedCacheFunctions() throws Exception {
        AtomicInteger selected = new AtomicInteger();
        AtomicInteger other = new AtomicInteger();
        CachesManager.registerFunction("test.selected", selected::incrementAndGet);
        CachesManager.registerFunction("test.other", other::incrementAndGet);
        createTask(5102, "com.lorvitec.scheduler.task.TesterTask");
        long reload = request(5102, "RELOAD", "scheduler.command.reload.par",
                "SKIP_NOT_FUNCTION|FUNCTIONS=test.selected");

        waitFor("the reload", 3000, () -> "DONE".equals(requestStatus(reload)));
        assertEquals(1, selected.get());
        assertEquals(0, other.get());
    }

    @Test
    void schedulerLogTakesLinesAndRestartLogsFromTheirOwnKeys() {
        Object[][] asked = new Object[1][];
        SchedulerCommander commander = new DatabaseSchedulerCommander();
        // The proxy records the arguments of whatever interface method the commander calls and
        // returns an empty message, so no scheduler runs.
        commander.init((SchedulerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SchedulerInterface.class}, (p, m, args) -> {
                    asked[0] = args;
                    return new SchedulerLogMessage();
                }));
        SchedulerCommand cmd = new SchedulerCommand();
        // Both values are given as strings. The assertion below expects Integer 5 and Boolean
        // true, so the commander has to parse them.
        cmd.setAdditionalCommandProperties(new HashMap<>(Map.of(SchedulerCommand.ADDPROP_LOG_LINES, "5",
                SchedulerCommand.ADDPROP_ADD_RESTART_LOGS, "true")));

        commander.handleSchedulerLog(cmd);
        assertArrayEquals(new Object[] {5, true}, asked[0]);
    }
}
