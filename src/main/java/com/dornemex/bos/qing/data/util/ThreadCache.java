package com.dornemex.bos.qing.data.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-thread scratch state of file parsing: the current column index, the current row and the
 * row with calculated fields, and the set of detected column types. Callers remove what they set
 * in a finally block, so a pooled thread does not carry it into the next request.
 */
@SuppressWarnings("rawtypes")
public final class ThreadCache {

    private static final ThreadLocal<Integer> INDEX = new ThreadLocal<Integer>();
    private static final ThreadLocal<Map> ROW = new ThreadLocal<Map>();
    private static final ThreadLocal<Map> ROW_WITH_CALCULATE = new ThreadLocal<Map>();
    /**
     * Only this set is created on demand; the other values stay null until set.
     */
    private static final ThreadLocal<Set<String>> DATA_TYPE_SET = new ThreadLocal<Set<String>>();

    private ThreadCache() {
    }

    public static void setIndex(Integer index) {
        INDEX.set(index);
    }

    public static Integer getIndex() {
        return INDEX.get();
    }

    public static void removeIndex() {
        INDEX.remove();
    }

    public static void setRow(Map row) {
        ROW.set(row);
    }

    public static Map getRow() {
        return ROW.get();
    }

    public static void removeRow() {
        ROW.remove();
    }

    public static void setRowWithCalculate(Map row) {
        ROW_WITH_CALCULATE.set(row);
    }

    public static void removeRowWithCalculate() {
        ROW_WITH_CALCULATE.remove();
    }

    /**
     * Created on first use in each thread.
     */
    public static Set<String> getDataTypeSet() {
        // Every call in a thread returns the same set, so callers add to it in place and see each
        // other's entries.
        Set<String> set = DATA_TYPE_SET.get();
        if (null == set) {
            set = new HashSet<String>();
            DATA_TYPE_SET.set(set);
        }
        return set;
    }
}
