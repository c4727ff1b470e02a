/*
 * Builds thread factories whose threads carry the pool's name.
 */
package co.prisalor.utils.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryMaker {

    /**
     * Threads are named after the pool: "name-1", "name-2", ...
     */
    public static ThreadFactory create(final String name) {
        // Each factory has its own counter, so each pool's threads are numbered from 1.
        final AtomicInteger count = new AtomicInteger();
        return runnable -> new Thread(runnable, name + "-" + count.incrementAndGet());
    }
}
