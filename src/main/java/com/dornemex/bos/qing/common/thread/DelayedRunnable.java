package com.dornemex.bos.qing.common.thread;

/**
 * A task run once at a given time.
 */
public interface DelayedRunnable extends Runnable {

    /**
     * @return the epoch-ms time at which to run
     */
    long getDelayTime();

    /**
     * A delay time already past makes the scheduler run the task at once.
     */
    @Override
    void run();
}
