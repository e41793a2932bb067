/*
 * Tests the SchedulerCommandCache singleton with scheduler id 2901. Commands are queued per
 * scheduler under ids whose prefix comes from their kind, and a repeated request is refused.
 * Status and response updates are stored by command id, and a command leaves the queue once
 * acknowledged. Unknown schedulers and unknown commands raise exceptions whose responses carry 404
 * and 410. The scheduler is removed after each test, so every test starts with it unregistered.
 */
package com.lorvitec.scheduler.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.scheduler.data.CommandExecutionStatus;
import com.lorvitec.scheduler.data.ExecutionStatus;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.exception.UnknownCommandException;
import com.lorvitec.scheduler.exception.UnknownSchedulerException;
import com.lorvitec.scheduler.message.SchedulerCommand;
import com.lorvitec.scheduler.message.ServiceLogMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Commands for a remote scheduler wait in the cache until the scheduler acknowledges them. */
public class SchedulerCommandCacheTest {

    /**
     * Used only by this class. It is removed after each test because the cache instance is shared
     * by the whole JVM.
     */
    private static final int SCHEDULER = 2901;
    private final SchedulerCommandCache cache = SchedulerCommandCache.getInstance();

    @AfterEach
    void removeScheduler() {
        // unknownSchedulerOrCommandIsRefused depends on the scheduler being absent at its start.
        cache.removeScheduler(SCHEDULER);
    }

    /**
     * A RUN_TASK command carrying only its request id. That id becomes the command id, so 2004
     * gives TER_2004.
     */
    private static SchedulerCommand run(int taskexecreqid) {
        TaskExecReq ter = new TaskExecReq();
        ter.setTaskexecreqid(taskexecreqid);
        return new SchedulerCommand.Builder(SchedulerCommand.RUN_TASK).taskExecReq(ter).build();
    }

    private List<String> queued() {
        return cache.getCommandsForScheduler(SCHEDULER).getSchedulerCommandList().stream()
                .map(SchedulerCommand::getCommandId).collect(Collectors.toList());
    }

    @Test
    void commandsAreQueuedAnsweredAndAcknowledged() {
        cache.addScheduler(SCHEDULER);
        String ter = cache.addCommand(SCHEDULER, run(2004));
        SchedulerCommand log = new SchedulerCommand.Builder(SchedulerCommand.SERVICE_LOG).build();
        // The service log flag gives an SVC_ id; the plain status command gets a GC_ id.
        log.setServiceLogRequest(true);
        String svc = cache.addCommand(SCHEDULER, log);
        String generic = cache.addCommand(SCHEDULER, new SchedulerCommand.Builder(SchedulerCommand.SCHEDULER_STATUS).build());

        assertEquals("TER_2004", ter);
        assertTrue(svc.startsWith("SVC_") && generic.startsWith("GC_"), svc + " " + generic);
        // Adding a command for request 2004 a second time returns null and adds no queue entry.
        assertNull(cache.addCommand(SCHEDULER, run(2004)), "the same request is queued once");
        // Registering a known scheduler again keeps its queue: all three commands are still
        // listed, in the order they were added.
        cache.addScheduler(SCHEDULER);
        assertEquals(List.of(ter, svc, generic), queued());

        CommandExecutionStatus progress = new CommandExecutionStatus();
        progress.setStatus(ExecutionStatus.IN_PROGRESS);
        cache.updateCommandStatus(SCHEDULER, svc, progress);
        assertEquals(ExecutionStatus.IN_PROGRESS, cache.getCommandExecutionStatus(SCHEDULER, svc).getStatus());
        ServiceLogMessage answer = new ServiceLogMessage();
        // Storing a response alone moves the status to COMPLETED, and the same instance is handed
        // back.
        cache.updateResponseForCommand(SCHEDULER, svc, answer);
        assertEquals(ExecutionStatus.COMPLETED, cache.getCommandExecutionStatus(SCHEDULER, svc).getStatus());
        assertSame(answer, cache.getMessageResponseForCommand(SCHEDULER, svc));

        // The first acknowledge removes the command; the second finds nothing and returns false.
        assertTrue(cache.acknowledgeAndRemoveCommand(SCHEDULER, svc));
        assertFalse(cache.acknowledgeAndRemoveCommand(SCHEDULER, svc));
        assertEquals(List.of(ter, generic), queued());
    }

    @Test
    void unknownSchedulerOrCommandIsRefused() {
        // Before addScheduler every call is refused, both reads and adds.
        UnknownSchedulerException s = assertThrows(UnknownSchedulerException.class, () -> cache.getCommandsForScheduler(SCHEDULER));
        assertEquals(404, s.getResponse().getStatus());
        assertThrows(UnknownSchedulerException.class, () -> cache.addCommand(SCHEDULER, run(2005)));

        cache.addScheduler(SCHEDULER);
        // With the scheduler registered, an unknown command id gives 410 for status and response,
        // reads and updates alike.
        UnknownCommandException c = assertThrows(UnknownCommandException.class, () -> cache.getCommandExecutionStatus(SCHEDULER, "GC_none"));
        assertEquals(410, c.getResponse().getStatus());
        assertThrows(UnknownCommandException.class, () -> cache.updateCommandStatus(SCHEDULER, "GC_none", new CommandExecutionStatus()));
        assertThrows(UnknownCommandException.class, () -> cache.updateResponseForCommand(SCHEDULER, "GC_none", new ServiceLogMessage()));
        assertThrows(UnknownCommandException.class, () -> cache.getMessageResponseForCommand(SCHEDULER, "GC_none"));
    }
}
