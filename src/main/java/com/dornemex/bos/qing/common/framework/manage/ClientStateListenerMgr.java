/*
 * Process-wide registry of client-closed listeners, reached through the single INSTANCE.
 * registerListener and the snapshot taken in fireClientClosed lock that instance. Listeners run
 * outside the lock, so one may register others during an event; a listener added that way is
 * called from the next event on.
 */
package com.dornemex.bos.qing.common.framework.manage;

import com.dornemex.bos.qing.common.context.QingContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientStateListenerMgr {

    private static final ClientStateListenerMgr INSTANCE = new ClientStateListenerMgr();

    /**
     * Keyed by listener key: registering an existing key replaces the listener but keeps the key's
     * original place in the firing order.
     */
    private final Map<String, ClientClosedListenerAdapter> listeners = new LinkedHashMap<String, ClientClosedListenerAdapter>();

    public static ClientStateListenerMgr getInstance() {
        return INSTANCE;
    }

    public synchronized void registerListener(ClientClosedListenerAdapter listener) {
        listeners.put(listener.getListenerKey(), listener);
    }

    /**
     * Called by the host when a client closes.
     */
    public void fireClientClosed(QingContext qingContext, String clientId) {
        List<ClientClosedListenerAdapter> current;
        synchronized (this) {
            current = new ArrayList<ClientClosedListenerAdapter>(listeners.values());
        }
        // An exception from a listener propagates out of fireClientClosed, and the listeners after
        // it are not called.
        for (ClientClosedListenerAdapter listener : current) {
            listener.onClientClosed(qingContext, clientId);
        }
    }
}
