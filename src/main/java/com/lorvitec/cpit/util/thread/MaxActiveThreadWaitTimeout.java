package com.lorvitec.cpit.util.thread;

/**
 * Thrown when the wait for active threads to go below a threshold exceeds its maximum time.
 * @see ActiveThreadsManager#waitActiveThreads(int, long)
 */
public class MaxActiveThreadWaitTimeout extends Exception {

    private static final long serialVersionUID = 1L;

    public MaxActiveThreadWaitTimeout(String message) {
        super(message);
    }
}
