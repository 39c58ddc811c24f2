/*
 * Creates threads named by a prefix and a counter, each taking the daemon flag given at
 * construction.
 */
package com.wellato.mobilefabric.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread with the prefix and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes numbering start at 1 and never repeat across threads, so the
        // prefix "worker-" gives "worker-1", then "worker-2".
        Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
