/*
 * The public handle methods convert a value to its data type's class. handle(DataType, value)
 * switches on the type, and the private helpers toBigDecimal and toCalendar do the parsing shared
 * by several cases. The DesigningDataType overload only maps its type onto DataType by constant
 * name and delegates.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.util.formate.DateFormateHelper;
import com.dornemex.bos.qing.data.util.formate.DateFormateMatchResult;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Brings a value to the Java class of its data type: STRING to String, INT to Long, NUMBER to
 * BigDecimal, DATE and DATETIME to Calendar, BOOLEAN to Boolean. Null stays null; a value that
 * cannot take the type throws IllegalArgumentException.
 */
public final class OutputDataTypeUtils {

    private OutputDataTypeUtils() {
    }

    public static Object handle(DesigningDataType type, Object value) {
        // valueOf matches by name, so a DesigningDataType constant with no DataType of the same
        // name throws IllegalArgumentException.
        return handle(null == type ? null : DataType.valueOf(type.name()), value);
    }

    public static Object handle(DataType type, Object value) {
        if (null == type || null == value) {
            return value;
        }
        switch (type) {
        case STRING:
            if (value instanceof Calendar || value instanceof Date) {
                // Dates turned into strings here use the detailed pattern.
                return DateUtils.DateToString(toCalendar(value).getTime(), DateUtils.DATE_TO_STRING_DETAIAL_PATTERN);
            }
            // toPlainString avoids exponent notation; a BigDecimal of 1E+3 becomes "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        case INT:
            if (value instanceof Long) {
                return value;
            }
            // longValue drops the fraction: "12.7" gives 12 and "-12.7" gives -12.
            return Long.valueOf(toBigDecimal(value).longValue());
        case NUMBER:
            return toBigDecimal(value);
        case DATE:
        case DATETIME:
            return toCalendar(value);
        case BOOLEAN:
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                // Any non-zero number is true: 0.0 gives false, 2 gives true.
                return Boolean.valueOf(toBigDecimal(value).signum() != 0);
            }
            String text = String.valueOf(value).trim();
            // Only the words true and false are accepted, in any case, so the text "1" or "yes"
            // throws.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
            throw new IllegalArgumentException("not a boolean: " + text);
        default:
            return value;
        }
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            // BigDecimal.valueOf(double) goes through the double's shortest decimal string, so 0.1
            // stays 0.1.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Dates are refused instead of being read as epoch millis.
        if (value instanceof Calendar || value instanceof Date) {
            throw new IllegalArgumentException("not a number: " + value);
        }
        // Any other value is parsed as trimmed text; "abc" throws NumberFormatException, which is
        // an IllegalArgumentException.
        return new BigDecimal(String.valueOf(value).trim());
    }

    private static Calendar toCalendar(Object value) {
        if (value instanceof Calendar) {
            // The given Calendar itself is returned, not a copy, so a caller that changes the
            // result must clone it first.
            return (Calendar) value;
        }
        Calendar calendar = Calendar.getInstance();
        if (value instanceof Date) {
            calendar.setTime((Date) value);
        } else if (value instanceof Number) {
            // A number is taken as epoch milliseconds.
            calendar.setTimeInMillis(((Number) value).longValue());
        } else {
            String text = String.valueOf(value);
            // The text must fully match one of the known formats, and is then parsed with that
            // format's pattern.
            DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(text);
            if (!matchResult.isSucceed()) {
                throw new IllegalArgumentException("not a date: " + text);
            }
            try {
                calendar.setTime(DateUtils.stringToDate(text, matchResult.getDateFormate()));
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return calendar;
    }
}
