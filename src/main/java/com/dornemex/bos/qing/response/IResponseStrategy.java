package com.dornemex.bos.qing.response;

import com.dornemex.bos.qing.common.strategy.ICustomStrategy;

/**
 * Decides how much of an error the response shows.
 */
public interface IResponseStrategy extends ICustomStrategy {

    /**
     * When true, error responses may carry the stack trace.
     */
    boolean isShowStackTrace();
}
