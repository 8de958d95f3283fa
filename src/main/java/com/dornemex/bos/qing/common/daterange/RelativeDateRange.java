package com.dornemex.bos.qing.common.daterange;

/**
 * A date range relative to now, counted in whole periods of a unit: 0 is the current period,
 * -1 the one before. Both offsets are inclusive, so "the last 7 days up to today" is
 * DAY, -6, 0 and "last month" is MONTH, -1, -1.
 */
public class RelativeDateRange {

    public enum DateUnit {
        YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE
    }

    /**
     * May be null; RuntimeRelativeDateRange then uses DAY.
     */
    private DateUnit unit;

    /**
     * Any int is accepted; nothing here requires the start offset not to exceed the end offset.
     */
    private int startOffset;

    private int endOffset;

    public DateUnit getUnit() {
        return unit;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
