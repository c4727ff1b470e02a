package co.prisalor.utils.threading;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * One named thread that runs the scheduled tasks one after another.
 */
public class LoopingScheduler extends ScheduledThreadPoolExecutor {

    public LoopingScheduler(String name) {
        super(1, ThreadFactoryMaker.create(name));
    }
}
