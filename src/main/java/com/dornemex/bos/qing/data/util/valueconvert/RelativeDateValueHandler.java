/*
 * Turns a relative date range into concrete bounds and then into two JDBC parameters.
 * toRuntimeValue parses the range for a DATE or DATETIME field into a RuntimeRelativeDateRange.
 * toDbFilterValue takes that parsed object and returns the start and the exclusive end, both typed
 * by the same field type.
 */
package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * For a relative date range: the runtime value is the range parsed to concrete bounds, and the
 * bound values are its start and its exclusive end, for "col >= ? and col < ?".
 */
public class RelativeDateValueHandler extends ValueHandlerAdapter {

    private DataType dataType;

    public RelativeDateValueHandler(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        RelativeDateRange relativeDateRange = (RelativeDateRange) originalValue;
        RuntimeRelativeDateRange r;
        switch (dataType) {
        case DATETIME:
            r = new RuntimeRelativeDateRange(relativeDateRange, true);
            break;
        case DATE:
            r = new RuntimeRelativeDateRange(relativeDateRange);
            break;
        // For any other field type the range comes back unparsed; toDbFilterValue accepts only the
        // parsed RuntimeRelativeDateRange.
        default:
            return originalValue;
        }
        // The bounds are computed here, before the range is returned, so getCalendarStart and
        // getCalendarEndOpenInterval are ready when toDbFilterValue reads them.
        r.parseRange();
        return r;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        RuntimeRelativeDateRange r = (RuntimeRelativeDateRange) runtimeValue;
        long start = r.getCalendarStart().getTimeInMillis();
        long end = r.getCalendarEndOpenInterval().getTimeInMillis();
        List<Object> paramValues = new ArrayList<Object>(2);
        // A DATE field gets java.sql.Date and any other type gets Timestamp, both built from the
        // same epoch millis; the list always holds the start first and then the end.
        if (dataType == DataType.DATE) {
            paramValues.add(new java.sql.Date(start));
            paramValues.add(new java.sql.Date(end));
        } else {
            paramValues.add(new Timestamp(start));
            paramValues.add(new Timestamp(end));
        }
        return paramValues;
    }
}
