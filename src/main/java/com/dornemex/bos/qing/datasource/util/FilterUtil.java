/*
 * Applies a single-field filter to one value. Discrete filters test the value against a list of
 * selected strings: dates match by exact day or by a year, quarter, month or day part, and other
 * values by comparison. Continuous filters test an inclusive range. Comparisons go through
 * compare, which tries dates, then numbers, then falls back to text. Filters of any other class
 * pass every value.
 */
package com.dornemex.bos.qing.datasource.util;

import com.dornemex.bos.qing.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSDiscreteFilter.PartValue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Evaluates, in memory, a filter that was not pushed down to the data source.
 */
public class FilterUtil {

    public static boolean isMatchFilter(AbstractUnderDSFilter filter, Object value) {
        if (filter instanceof UnderDSDiscreteFilter) {
            return isMatchDiscreteFilter((UnderDSDiscreteFilter) filter, value);
        }
        if (filter instanceof UnderDSContinuousFilter) {
            return isMatchContinuousFilter((UnderDSContinuousFilter) filter, value);
        }
        return true;
    }

    private static boolean isMatchDiscreteFilter(UnderDSDiscreteFilter filter, Object value) {
        // A Date becomes a Calendar, so both kinds are matched by date part below.
        Calendar date = toCalendar(value);
        boolean match = false;
        for (String selected : filter.getSelected()) {
            if ("".equals(selected)) {
                // an empty selection stands for null
                match = value == null;
            } else if (date != null) {
                match = isMatchDate(date, selected, filter.getPartValue(), filter.getFiscalYearStart());
            } else if (value != null) {
                match = compare(value, selected) == 0;
            }
            // Stops at the first selected value that matches; with an empty selection list nothing
            // matches, so an including filter rejects the value and an excluding one keeps it.
            if (match) {
                break;
            }
        }
        return filter.isExclude() ? !match : match;
    }

    private static boolean isMatchDate(Calendar date, String selected, PartValue partValue, int fiscalYearStart) {
        // For an exact date the selection holds epoch millis, matched by calendar day in the
        // default time zone, so two times on the same day match; text that is not a number matches
        // nothing.
        if (partValue == null || partValue == PartValue.DATE_EXACT) {
            Calendar day;
            try {
                day = Calendar.getInstance();
                day.setTimeInMillis(Long.parseLong(selected.trim()));
            } catch (NumberFormatException e) {
                return false;
            }
            return date.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
        }
        Calendar fiscalDate = date;
        if (fiscalYearStart > 1) {
            // the fiscal year, quarter and month count from the fiscal year's first month
            fiscalDate = (Calendar) date.clone();
            // For example, with the fiscal year starting in month 4, a May date moves back three
            // months to February, giving fiscal month 2 and quarter 1, while a January date moves
            // into October of the previous year.
            fiscalDate.add(Calendar.MONTH, 1 - fiscalYearStart);
        }
        int part;
        switch (partValue) {
        case YEAR:
            part = fiscalDate.get(Calendar.YEAR);
            break;
        case QUARTER:
            part = fiscalDate.get(Calendar.MONTH) / 3 + 1;
            break;
        case MONTH:
            part = fiscalDate.get(Calendar.MONTH) + 1;
            break;
        default:
            // Any other part compares the unshifted day of the month.
            part = date.get(Calendar.DAY_OF_MONTH);
            break;
        }
        // The part is compared as decimal text with the selection trimmed, so "03" does not match
        // month 3.
        return String.valueOf(part).equals(selected.trim());
    }

    private static boolean isMatchContinuousFilter(UnderDSContinuousFilter filter, Object value) {
        if (value == null) {
            // Null is in range only when the filter says it contains null; the bounds are not
            // checked.
            return filter.isContainNull();
        }
        // both bounds are inclusive
        Object floor = filter.getFloor();
        // For example, floor 10 and ceiling 20 keep 10 and 20 but reject 20.5.
        if (floor != null && compare(value, floor) < 0) {
            return false;
        }
        Object ceiling = filter.getCeiling();
        return ceiling == null || compare(value, ceiling) <= 0;
    }

    /**
     * Compares a row value with a filter value: dates by epoch millis, numbers by value, anything
     * else, or a filter value that cannot be read as the row value's kind, by text.
     */
    private static int compare(Object value, Object filterValue) {
        Calendar date = toCalendar(value);
        try {
            if (date != null) {
                Calendar filterDate = toCalendar(filterValue);
                long filterMillis = filterDate != null ? filterDate.getTimeInMillis()
                        : Long.parseLong(filterValue.toString().trim());
                // The filter value may be a Calendar, a Date or a millis string; other text falls
                // through to the text comparison.
                return Long.compare(date.getTimeInMillis(), filterMillis);
            }
            if (value instanceof Number) {
                // Numbers compare by value, so 2 and "2.00" are equal.
                return new BigDecimal(value.toString()).compareTo(new BigDecimal(filterValue.toString().trim()));
            }
        } catch (NumberFormatException e) {
            // compared as text below
        }
        // Text comparison is lexical, so "10" sorts before "9".
        return value.toString().compareTo(filterValue.toString());
    }

    private static Calendar toCalendar(Object value) {
        if (value instanceof Calendar) {
            return (Calendar) value;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        }
        return null;
    }
}
