package com.dornemex.bos.qing.common.trace;

import com.dornemex.bos.qing.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A timed piece of work with its tags; closing it logs its name, cost and tags once.
 */
public class TraceSpan {

    private final String name;

    /**
     * The clock starts when the span is created, not when the work begins.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Insertion order logs tags in the order added; a repeated key keeps its first place and takes
     * the last value.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    private boolean closed;

    TraceSpan(String name) {
        this.name = name;
    }

    public void addClassMethodAttribute(String classMethod) {
        addAttribute("classMethod", classMethod);
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void close() {
        close(System.currentTimeMillis() - startTime);
    }

    /**
     * Closes with the given cost instead of the elapsed time.
     */
    void close(long costMillis) {
        // Only the first close logs, with the cost it was given; later closes do nothing.
        if (closed) {
            return;
        }
        closed = true;
        LogUtil.info("trace " + name + " cost " + costMillis + "ms " + attributes);
    }
}
