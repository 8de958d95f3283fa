/*
 * Concrete MDD exception for business errors, forwarding message and cause unchanged to
 * AbstractMDDException.
 */
package com.dornemex.bos.qing.data.exception.mdd;

/**
 * 微型数据库异常，目标是对外透明<br>
 */
public class MDDBizException extends AbstractMDDException {
    
    private static final long serialVersionUID = 8566133178247857248L;

    public MDDBizException(String message) {
        super(message);
    }

    public MDDBizException(Throwable cause) {
        super(cause);
    }
    
    public MDDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
