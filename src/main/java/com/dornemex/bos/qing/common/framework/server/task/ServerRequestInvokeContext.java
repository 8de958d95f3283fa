package com.dornemex.bos.qing.common.framework.server.task;

/**
 * The request a thread is serving: the client id and whether the request was cancelled. The
 * host binds one to the thread before calling a service.
 */
public class ServerRequestInvokeContext {

    /**
     * A pooled thread keeps its value until set(null) removes it.
     */
    private static final ThreadLocal<ServerRequestInvokeContext> CURRENT = new ThreadLocal<ServerRequestInvokeContext>();

    private final String clientId;

    /**
     * volatile, so a cancel made on another thread is seen by the worker that checks it.
     */
    private volatile boolean cancelled;

    public ServerRequestInvokeContext(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the context bound to this thread, or null
     */
    public static ServerRequestInvokeContext get() {
        return CURRENT.get();
    }

    /**
     * Binds the context to this thread; null unbinds.
     */
    public static void set(ServerRequestInvokeContext context) {
        if (context == null) {
            // remove drops the thread's entry instead of leaving a null value behind.
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Throws when the request was cancelled or this thread was interrupted.
     */
    public static void staticCheckInterrupt(ServerRequestInvokeContext context) throws InterruptedException {
        // With a null context only the interrupt flag counts. isInterrupted leaves the flag set.
        if ((context != null && context.cancelled) || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("request cancelled");
        }
    }

    /**
     * @return the client id of this thread's request, or null
     */
    public static String staticGetClientID() {
        ServerRequestInvokeContext context = CURRENT.get();
        return context == null ? null : context.clientId;
    }
}
