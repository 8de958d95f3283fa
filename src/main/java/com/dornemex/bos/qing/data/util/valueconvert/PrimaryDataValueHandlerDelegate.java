/*
 * Each instance is bound to one data type and looks up that type's handler in a map filled by the
 * constructor. All three conversions return null for null input before any handler runs, so the
 * handlers never get null. A type with no entry falls back to a plain ValueHandlerAdapter. The
 * string, typed and date handlers override toRuntimeValue; only the date handler also overrides
 * the SQL and entity-filter conversions.
 */
package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.data.util.OutputDataTypeUtils;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a compared value by the data type of its field. Runtime values have the classes
 * OutputDataTypeUtils gives row values (String, Long, BigDecimal, Boolean, Calendar), so the two
 * compare; a date given as text is epoch millis or a known date format. A value that does not fit
 * the type throws IllegalArgumentException.
 */
public class PrimaryDataValueHandlerDelegate implements IValueHandler {

    /**
     * The map is protected and per instance, so subclasses can add or replace handlers.
     */
    protected Map<DataType, IValueHandler> valueHandlerMap = new HashMap<DataType, IValueHandler>();

    private DataType dataType;

    public PrimaryDataValueHandlerDelegate(DataType dataType) {
        this.dataType = dataType;
        valueHandlerMap.put(DataType.STRING, new StringValueHandler());
        valueHandlerMap.put(DataType.INT, new TypedValueHandler(DataType.INT));
        valueHandlerMap.put(DataType.NUMBER, new TypedValueHandler(DataType.NUMBER));
        valueHandlerMap.put(DataType.BOOLEAN, new TypedValueHandler(DataType.BOOLEAN));
        valueHandlerMap.put(DataType.DATE, new DateValueHandler(false));
        valueHandlerMap.put(DataType.DATETIME, new DateValueHandler(true));
    }

    private IValueHandler getValueHandler() {
        IValueHandler valueHandler = valueHandlerMap.get(dataType);
        // A fresh adapter is made on each call when the type has no handler.
        return null == valueHandler ? new ValueHandlerAdapter() : valueHandler;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        if (null == originalValue) {
            return null;
        }
        return getValueHandler().toRuntimeValue(originalValue);
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        if (null == runtimeValue) {
            return null;
        }
        return getValueHandler().toDbFilterValue(runtimeValue);
    }

    @Override
    public Object toCloudEntityFilterValue(Object runtimeValue) {
        if (null == runtimeValue) {
            return null;
        }
        return getValueHandler().toCloudEntityFilterValue(runtimeValue);
    }

    public static class StringValueHandler extends ValueHandlerAdapter {

        @Override
        public Object toRuntimeValue(Object originalValue) {
            // Any value becomes its text; 12 gives "12".
            return String.valueOf(originalValue);
        }
    }

    private static class TypedValueHandler extends ValueHandlerAdapter {

        private DataType type;

        TypedValueHandler(DataType type) {
            this.type = type;
        }

        @Override
        public Object toRuntimeValue(Object originalValue) {
            // For example, INT with "42" gives 42L, "4.7" gives 4L, and BOOLEAN with "yes" throws.
            return OutputDataTypeUtils.handle(type, originalValue);
        }
    }

    /**
     * Runtime value a Calendar; bound as java.sql.Date or Timestamp, filtered as java.util.Date.
     */
    private static class DateValueHandler extends ValueHandlerAdapter {

        private boolean withTime;

        DateValueHandler(boolean withTime) {
            this.withTime = withTime;
        }

        @Override
        public Object toRuntimeValue(Object originalValue) {
            // A text of digits only, with an optional minus sign, is read as epoch millis before
            // any date format is tried, so "0" gives the instant 1970-01-01T00:00Z.
            if (originalValue instanceof String && ((String) originalValue).trim().matches("-?\\d+")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(((String) originalValue).trim()));
                return calendar;
            }
            // DATE and DATETIME both give a Calendar with its time of day kept; nothing here
            // truncates it.
            return OutputDataTypeUtils.handle(withTime ? DataType.DATETIME : DataType.DATE, originalValue);
        }

        @Override
        public Object toDbFilterValue(Object runtimeValue) {
            long millis = toCalendar(runtimeValue).getTimeInMillis();
            // A date column gets a java.sql.Date; a date-time column gets a Timestamp, which keeps
            // the time.
            return withTime ? new Timestamp(millis) : new java.sql.Date(millis);
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue) {
            return toCalendar(runtimeValue).getTime();
        }

        private Calendar toCalendar(Object value) {
            // The DATETIME case accepts a Calendar, Date, number or date text, and returns a
            // Calendar or throws, so the cast holds.
            return (Calendar) OutputDataTypeUtils.handle(DataType.DATETIME, value);
        }
    }
}
