package com.dornemex.bos.qing.common.framework.manage;

import com.dornemex.bos.qing.common.context.QingContext;

/**
 * Told when a client (a browser session) closes.
 */
public abstract class ClientClosedListenerAdapter {

    /**
     * Runs on the firing thread. An exception here stops the listeners after this one.
     */
    public abstract void onClientClosed(QingContext qingContext, String clientId);

    /**
     * Listeners with the same key replace each other.
     */
    public abstract String getListenerKey();
}
