package com.dornemex.bos.qing.common.lock;

/**
 * The lock could not be had in time.
 */
public class QingLockRequireException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message names the key and the wait time.
     */
    public QingLockRequireException(String message) {
        super(message);
    }
}
