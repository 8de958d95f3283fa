/*
 * Hands out ILock objects for string keys. Each key is backed by one ReentrantLock kept in a
 * static map, so all ILocks made for the same key in this JVM share it. lock waits up to
 * WAIT_MINUTES and then throws QingLockRequireException.
 */
package com.dornemex.bos.qing.common.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In-process version of the host's locks: one ReentrantLock per key in this JVM.
 */
public class LockFactory {

    private static final long WAIT_MINUTES = 30;

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    public static ILock createLock(String key) {
        // A plain get comes first to skip creating a lock. When two threads race, putIfAbsent
        // returns the lock stored by the winner, so both use the same one.
        ReentrantLock lock = LOCKS.get(key);
        if (lock == null) {
            ReentrantLock created = new ReentrantLock();
            lock = LOCKS.putIfAbsent(key, created);
            if (lock == null) {
                lock = created;
            }
        }
        return new KeyLock(key, lock);
    }

    private static class KeyLock implements ILock {
        private final String key;
        private final ReentrantLock lock;
        /**
         * Counts acquisitions made through this ILock object, so unlock releases only what this
         * object took, and extra unlock calls do nothing.
         */
        private int holdCount;

        KeyLock(String key, ReentrantLock lock) {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void lock() throws InterruptedException, QingLockRequireException {
            if (!lock.tryLock(WAIT_MINUTES, TimeUnit.MINUTES)) {
                throw new QingLockRequireException("lock not acquired in " + WAIT_MINUTES + " minutes: " + key);
            }
            holdCount++;
        }

        @Override
        public void unlock() {
            // The holder check avoids the IllegalMonitorStateException that ReentrantLock.unlock
            // throws on a thread that does not hold the lock.
            if (holdCount > 0 && lock.isHeldByCurrentThread()) {
                holdCount--;
                lock.unlock();
            }
        }
    }
}
