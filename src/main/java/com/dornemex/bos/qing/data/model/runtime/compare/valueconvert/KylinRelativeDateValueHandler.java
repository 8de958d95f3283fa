/*
 * Converts a relative date range filter into concrete bounds, and then into SQL parameters that
 * match the column's JDBC class. toRuntimeValue expects a RelativeDateRange and parses it into a
 * RuntimeRelativeDateRange, adding the true flag for DATETIME. toDbFilterValue expects that parsed
 * range back and emits a two-element list of start and end.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.valueconvert;

import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KylinRelativeDateValueHandler extends ValueHandlerAdapter {
	private DataType dataType;
	private Property filterProperty;
	public KylinRelativeDateValueHandler(DataType dataType, Property filterProperty) {
		this.dataType = dataType;
		this.filterProperty = filterProperty;
	}

	@Override
	public Object toRuntimeValue(Object originalValue) {
		RelativeDateRange relativeDateRange = (RelativeDateRange)originalValue;
		// Data types other than DATE and DATETIME pass the range through unparsed.
		switch (dataType) {
		case DATETIME:
			RuntimeRelativeDateRange r = new RuntimeRelativeDateRange(relativeDateRange, true);
			r.parseRange();
			return r;
		case DATE:
			r = new RuntimeRelativeDateRange(relativeDateRange);
			r.parseRange();
			return r;

		default:
			return originalValue;
		}
	}
	
	@Override
	public Object toDbFilterValue(Object runtimeValue) {
		// runtimeValue is cast before any branch, so it must be a RuntimeRelativeDateRange even
		// when the class is unknown. An unknown class name returns that range object itself.
		String className = (String) this.filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
		RuntimeRelativeDateRange r = (RuntimeRelativeDateRange)runtimeValue;
		// Time and Timestamp columns get Calendar bounds, while Date columns get java.sql.Date
		// bounds built from milliseconds. In both cases the list order is start, then end.
		if ("java.sql.Time".equals(className) || "java.sql.Timestamp".equals(className)) {

			List<Calendar> paramValues = new ArrayList<Calendar>();
			paramValues.add(r.getCalendarStart());
			paramValues.add(r.getCalendarEnd());
			return paramValues;
		} else if ("java.util.Date".equals(className) || "java.sql.Date".equals(className)) {
			List<Date> paramValues = new ArrayList<Date>();
			paramValues.add(new Date(r.getDateStart()));
			paramValues.add(new Date(r.getDateEnd()));
			return paramValues;
		} else {
			return runtimeValue;
		}
	}
}
