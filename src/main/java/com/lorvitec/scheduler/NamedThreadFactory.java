package com.lorvitec.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads {@code <baseName>-<n>}, n counting from 1.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String baseName;
    private final AtomicInteger counter = new AtomicInteger(1);

    /**
     * @param baseName the prefix of the thread names
     */
    public NamedThreadFactory(String baseName) {
        this.baseName = baseName;
    }

    /**
     * Creates a thread named after the base name and the next number.
     */
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, baseName + "-" + counter.getAndIncrement());
    }
}
