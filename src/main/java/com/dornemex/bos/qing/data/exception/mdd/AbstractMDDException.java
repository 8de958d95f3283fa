/*
 * Checked base class for MDD exceptions; it only forwards message and cause to Exception, so
 * subclasses differ by type alone.
 */
package com.dornemex.bos.qing.data.exception.mdd;

/**
 * MDD 异常抽象类<br>
 */
public abstract class AbstractMDDException extends Exception {
    
    private static final long serialVersionUID = -2844045512586281584L;

    public AbstractMDDException(String message) {
        super(message);
    }

    public AbstractMDDException(Throwable cause) {
        super(cause);
    }
    
    public AbstractMDDException(String message, Throwable cause) {
        super(message, cause);
    }
}
