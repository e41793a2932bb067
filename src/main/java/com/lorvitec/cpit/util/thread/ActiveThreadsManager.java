package com.lorvitec.cpit.util.thread;

/**
 * Counts the threads started on behalf of a task and lets the task wait until the count goes
 * below a threshold. Thread-safe: the count is raised by the launching thread and lowered by the
 * launched threads when they end.
 */
public class ActiveThreadsManager {

    private int activeThreads = 0;

    /**
     * Registers one more active thread. Call it before the thread starts.
     */
    public synchronized void incActiveThreads() {
        activeThreads++;
    }

    /**
     * Registers the end of an active thread and wakes up the waiting threads.
     */
    public synchronized void notifyThreadExecutionEnd() {
        activeThreads--;
        notifyAll();
    }

    /**
     * Blocks until no thread is active.
     */
    public void waitActiveThreads() throws InterruptedException {
        waitActiveThreads(1);
    }

    /**
     * Blocks while the number of active threads is at or above threshold.
     * @param threshold the count below which the wait ends
     */
    public synchronized void waitActiveThreads(int threshold) throws InterruptedException {
        while (activeThreads >= threshold) {
            wait();
        }
    }

    /**
     * Blocks while the number of active threads is at or above threshold, for at most maxWaitMs
     * milliseconds. A maxWaitMs of 0 or less means the time is already used up.
     * @param threshold the count below which the wait ends
     * @param maxWaitMs the maximum wait in milliseconds
     * @throws MaxActiveThreadWaitTimeout if the count is still at or above threshold when the time is up
     */
    public synchronized void waitActiveThreads(int threshold, long maxWaitMs) throws InterruptedException, MaxActiveThreadWaitTimeout {
        long deadline = System.currentTimeMillis() + maxWaitMs;
        while (activeThreads >= threshold) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new MaxActiveThreadWaitTimeout("Still " + activeThreads + " active threads after " + maxWaitMs + " ms");
            }
            wait(left);
        }
    }
}
