package com.dornemex.bos.qing.common.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One scheduler of daemon threads for the JVM's timed housekeeping.
 */
public class GlobalScheduledExecutor {

    /**
     * Two threads serve every task, so two long-running tasks hold back the others until one ends.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "qing-scheduled-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive at exit, so pending tasks may never run.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs the task once at its delay time, or at once when that time has passed.
     */
    public static void schedule(DelayedRunnable task) {
        // Clamped at 0 so a past time runs at once: a time 5000 ms ago gives -5000, run with delay
        // 0.
        long delay = Math.max(0L, task.getDelayTime() - System.currentTimeMillis());
        EXECUTOR.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public static void scheduleAtFixRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        EXECUTOR.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
