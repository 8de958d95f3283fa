/*
 * Turns a RelativeDateRange into concrete millisecond bounds at the moment parseRange runs.
 * parseRange truncates "now" to the start of the range's unit, then shifts copies of it by the
 * start offset and by one past the end offset. It also widens both bounds to whole days when time
 * is not wanted. Every getter reads the bounds that call stored, so parseRange must run first, and
 * again whenever "now" should move.
 */
package com.dornemex.bos.qing.common.daterange;

import java.util.Calendar;

/**
 * A relative date range turned into bounds at the time parseRange runs: start inclusive, end
 * exclusive. Without time (DATE values) both bounds fall on midnights.
 */
public class RuntimeRelativeDateRange {

    /**
     * Source offsets and unit; not changed here.
     */
    private RelativeDateRange range;

    /**
     * False rounds both bounds outward to midnights, for DATE values.
     */
    private boolean withTime;

    /**
     * Null until parseRange runs; the getters then throw NullPointerException.
     */
    private Calendar start;

    private Calendar end;

    public RuntimeRelativeDateRange(RelativeDateRange range) {
        this(range, false);
    }

    public RuntimeRelativeDateRange(RelativeDateRange range, boolean withTime) {
        this.range = range;
        this.withTime = withTime;
    }

    /**
     * Example with MONTH, -1, -1: base is midnight on the first of this month, start moves back
     * one month and end moves by 0 months, giving "last month" with this month's first midnight as
     * the exclusive end.
     */
    public void parseRange() {
        // A range without a unit is treated as days.
        RelativeDateRange.DateUnit unit = range.getUnit() == null ? RelativeDateRange.DateUnit.DAY : range.getUnit();
        Calendar base = Calendar.getInstance();
        truncate(base, unit);
        start = (Calendar) base.clone();
        add(start, unit, range.getStartOffset());
        end = (Calendar) base.clone();
        // One more than the end offset makes the end exclusive: DAY with end offset 0 ends at
        // tomorrow's midnight.
        add(end, unit, range.getEndOffset() + 1);
        // Example, HOUR 0,0 at 14:20: the bounds 14:00 and 15:00 become today's midnight and
        // tomorrow's midnight. An end already on a midnight stays there.
        if (!withTime) {
            truncate(start, RelativeDateRange.DateUnit.DAY);
            Calendar day = (Calendar) end.clone();
            truncate(day, RelativeDateRange.DateUnit.DAY);
            if (day.before(end)) {
                day.add(Calendar.DATE, 1);
            }
            end = day;
        }
    }

    public long getDateStart() {
        return start.getTimeInMillis();
    }

    /**
     * The exclusive end.
     */
    public long getDateEnd() {
        return end.getTimeInMillis();
    }

    /**
     * Both Calendar getters return clones, so callers cannot move the stored bounds.
     */
    public Calendar getCalendarStart() {
        return (Calendar) start.clone();
    }

    /**
     * The end, exclusive like every end here: callers compare with "<".
     */
    public Calendar getCalendarEnd() {
        return (Calendar) end.clone();
    }

    /**
     * Returns the same exclusive end as getCalendarEnd.
     */
    public Calendar getCalendarEndOpenInterval() {
        return (Calendar) end.clone();
    }

    /**
     * Clears fields from the smallest upward and stops at the unit: MINUTE keeps the minute, HOUR
     * keeps the hour, and every other unit clears to midnight before its own alignment.
     */
    private static void truncate(Calendar c, RelativeDateRange.DateUnit unit) {
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        if (unit == RelativeDateRange.DateUnit.MINUTE) {
            return;
        }
        c.set(Calendar.MINUTE, 0);
        if (unit == RelativeDateRange.DateUnit.HOUR) {
            return;
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        switch (unit) {
            case WEEK:
                // weeks start on Monday
                c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
                break;
            case MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case QUARTER:
                c.set(Calendar.DAY_OF_MONTH, 1);
                // MONTH is zero-based, so May (4) becomes 4/3*3 = 3, which is April, the first
                // month of its quarter.
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
                break;
            case YEAR:
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
    }

    /**
     * A quarter is added as three months and a week as seven days; the default branch covers
     * MINUTE.
     */
    private static void add(Calendar c, RelativeDateRange.DateUnit unit, int amount) {
        switch (unit) {
            case YEAR:
                c.add(Calendar.YEAR, amount);
                break;
            case QUARTER:
                c.add(Calendar.MONTH, amount * 3);
                break;
            case MONTH:
                c.add(Calendar.MONTH, amount);
                break;
            case WEEK:
                c.add(Calendar.DATE, amount * 7);
                break;
            case DAY:
                c.add(Calendar.DATE, amount);
                break;
            case HOUR:
                c.add(Calendar.HOUR_OF_DAY, amount);
                break;
            default:
                c.add(Calendar.MINUTE, amount);
                break;
        }
    }
}
