package com.lorvitec.scheduler.util;

import static com.lorvitec.scheduler.SchedulerTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

public class SuspendManagerTest {

    /** A thread suspended under the key, as a future of suspend's result. */
    private static CompletableFuture<Long> suspendAsync(SuspendManager sm, String key) throws Exception {
        Thread[] t = new Thread[1];
        CompletableFuture<Long> f = CompletableFuture.supplyAsync(() -> {
            t[0] = Thread.currentThread();
            return sm.suspend(null, key, 600000);
        }, r -> new Thread(r).start());
        waitFor("the thread to wait", 20000, () -> f.isDone() || (t[0] != null && t[0].getState() == Thread.State.WAITING));
        return f;
    }

    /** A resume while nobody waits under the key is refused, so it cannot be lost before a suspend. */
    @Test
    void resumeWithoutSuspendedThreadIsRefused() throws Exception {
        SuspendManager sm = new SuspendManager();
        sm.setTimer(new Timer(true));
        CompletableFuture<Long> first = suspendAsync(sm, "k");
        assertTrue(sm.resume("k"));
        first.get();
        assertFalse(sm.resume("k"));
    }

    /** A second timed suspend under a key whose timeout is pending waits too, and both resume. */
    @Test
    void secondTimedSuspendOnTheSameKey() throws Exception {
        SuspendManager sm = new SuspendManager();
        sm.setTimer(new Timer(true));
        CompletableFuture<Long> first = suspendAsync(sm, "k");
        CompletableFuture<Long> second = suspendAsync(sm, "k");
        assertFalse(second.isDone());
        assertTrue(sm.resume("k"));
        first.get();
        second.get();
    }
}
