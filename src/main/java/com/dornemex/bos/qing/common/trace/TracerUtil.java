package com.dornemex.bos.qing.common.trace;

public class TracerUtil {

    public static TraceSpan create(String name) {
        return new TraceSpan(name);
    }

    public static void close(TraceSpan span) {
        // A null span is ignored, so callers may close a span that was never created.
        if (span != null) {
            span.close();
        }
    }

    /**
     * Closes the span with a cost the caller collected, such as the sum of several calls.
     */
    public static void close(TraceSpan span, long costMillis) {
        if (span != null) {
            span.close(costMillis);
        }
    }
}
