/*
 * Creates threads named from a base name plus a running count, each with the daemon flag given at
 * construction (false by default, so such threads keep the JVM alive).
 */
package fr.sollafen.blackmagic;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} implementation that lets you set the name pattern.
 */
public class NameableThreadFactory implements ThreadFactory {
    private final AtomicInteger threadsNum = new AtomicInteger();
    private final String namePattern;
    private final boolean daemon;


    public NameableThreadFactory(String baseName) {
        this(baseName, false);
    }

    public NameableThreadFactory(String baseName, boolean daemon) {
        // The name goes through String.format, so a % in baseName is read as a format specifier.
        this.namePattern = baseName + "-%d";
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 0 and is incremented first, so base name worker yields worker-1,
        // worker-2 and so on; AtomicInteger keeps the numbers distinct when threads are created
        // concurrently.
        Thread thread = new Thread(runnable, String.format(namePattern, threadsNum.incrementAndGet()));
        thread.setDaemon(daemon);
        return thread;
    }
}
