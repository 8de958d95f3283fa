package com.dornemex.bos.qing.behavior.impl;

import com.dornemex.bos.qing.behavior.IBehaviorService;
import com.dornemex.bos.qing.response.ResponseSuccessWrap;
import com.dornemex.bos.qing.util.LogUtil;

/**
 * In-process stand-in for the host's behaviour records: each event is logged.
 */
public class BehaviorService implements IBehaviorService {

    /**
     * Records one behaviour event: the calling service method, its cost and a tag such as the
     * source type.
     */
    protected void interestInBehavior(ResponseSuccessWrap wrap, long cost, String tag) {
        // Index 0 is getStackTrace, 1 this method and 2 its caller. Calling this through another
        // helper would log the helper's name instead.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        LogUtil.info("behavior " + getClass().getSimpleName() + "." + caller.getMethodName() + " tag=" + tag + " cost="
                + cost + "ms");
    }
}
