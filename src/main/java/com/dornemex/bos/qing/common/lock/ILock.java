package com.dornemex.bos.qing.common.lock;

/**
 * A named lock; locks made for the same key exclude each other.
 */
public interface ILock {

    /**
     * Waits for the lock. Each successful call must be paired with unlock, usually in a finally
     * block.
     */
    void lock() throws InterruptedException, QingLockRequireException;

    /**
     * Releases the lock if this object holds it; otherwise does nothing.
     */
    void unlock();
}
