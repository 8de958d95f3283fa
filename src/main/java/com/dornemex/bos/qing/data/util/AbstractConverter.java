package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.datasource.meta.DataType;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts a column value from its input data type to the output data type a model chose. A
 * value that cannot be converted becomes null, so one bad cell does not stop a read.
 */
public abstract class AbstractConverter {

    public static Object convert(DataType from, DataType to, Object value) {
        // Same type returns the value unconverted, even when its Java class does not fit that
        // type.
        if (null == value || from == to) {
            return value;
        }
        try {
            // DATE to STRING uses the short pattern. Every other date going to STRING falls
            // through to handle and gets the detailed pattern.
            if (to == DataType.STRING && from == DataType.DATE && (value instanceof Calendar || value instanceof Date)) {
                Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
                return DateUtils.DateToString(date, DateUtils.DATE_TO_STRING_SHORT_PATTERN);
            }
            Object result = OutputDataTypeUtils.handle(to, value);
            if (to == DataType.DATE) {
                // A date keeps no time of day.
                Calendar calendar = (Calendar) ((Calendar) result).clone();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar;
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
