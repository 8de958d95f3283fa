/*
 * Chooses value conversion by the JDBC column class name stored on the filter property under
 * COLUMN_CLASS_NAME, and falls back to the compare delegate's data-type handling. A map from class
 * name to handler is built in the constructor after the parent's setup. On each call,
 * toRuntimeValue and toDbFilterValue look up the class name and use the matching nested handler,
 * or call super when there is no match or when the lookup or conversion throws.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.valueconvert;

import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class KylinDataValueHandlerDelegate extends ComparePrimaryDataValueHandlerDelegate {

	private Property filterProperty;
	
	/**
	 * Keyed by fully qualified class name. Short shares the Integer handler, Time and Timestamp
	 * use the Calendar handler, and java.util.Date and java.sql.Date use the java.sql.Date
	 * handler.
	 */
	protected Map<String, IValueHandler> handlerMap;	
	public KylinDataValueHandlerDelegate(DataType dataType, FilterItem.CompareOp op,
			Property filterProperty) {
		super(dataType, op);
		this.filterProperty = filterProperty;
		initKylinDataValueHandlerMap();
	}

	protected final void initKylinDataValueHandlerMap() {
		handlerMap = new HashMap<String, IValueHandler>();
		handlerMap.put("java.lang.Short", new IntegerValueHandler());
		handlerMap.put("java.lang.Integer", new IntegerValueHandler());
		handlerMap.put("java.lang.Long", new LongValueHandler());
		handlerMap.put("java.sql.Time", new DateTimeValueHandler());
		handlerMap.put("java.sql.Timestamp", new DateTimeValueHandler());
		handlerMap.put("java.util.Date", new DateValueHandler());
		handlerMap.put("java.sql.Date", new DateValueHandler());

	}
	

	/**
	 * Any exception is swallowed and the value is converted again by the parent instead. This
	 * covers a null property or extension map, a class name that is not a String, and a parse
	 * failure in the chosen handler.
	 */
	@Override
	public Object toRuntimeValue(Object originalValue) {
		try {
			String className = (String) this.filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
			IValueHandler valueHandler = handlerMap.get(className);
			if (null != valueHandler) {
				return valueHandler.toRuntimeValue(originalValue);
			}
			return super.toRuntimeValue(originalValue);
		} catch (Exception e) {
			return super.toRuntimeValue(originalValue);
		}
	}

	@Override
	public Object toDbFilterValue(Object runtimeValue) {
		try {
			String className = (String) this.filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
			IValueHandler valueHandler = handlerMap.get(className);
			if (null != valueHandler) {
				return valueHandler.toDbFilterValue(runtimeValue);
			}
			return super.toDbFilterValue(runtimeValue);
		} catch (Exception e) {
			return super.toDbFilterValue(runtimeValue);
		}
	}

	/**
	 * Parses the text form, so a Short column value of 12 becomes Integer 12. Text outside the int
	 * range throws, and the delegate methods above catch that.
	 */
	public static class IntegerValueHandler extends ValueHandlerAdapter {

		@Override
		public Object toRuntimeValue(Object originalValue) {
			return Integer.parseInt(String.valueOf(originalValue));
		}
	}

	public static class LongValueHandler extends ValueHandlerAdapter {

		@Override
		public Object toRuntimeValue(Object originalValue) {
			return Long.parseLong(String.valueOf(originalValue));
		}
	}

	/**
	 * Expects epoch milliseconds as text. For example, 0 becomes a Calendar in the default time
	 * zone at the epoch instant, and the cloud entity filter value is passed on unchanged.
	 */
	public static class DateTimeValueHandler extends ValueHandlerAdapter {

		@Override
		public Object toRuntimeValue(Object originalValue) {
			String strValue = String.valueOf(originalValue);
			Long millis = Long.valueOf(strValue);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			return calendar;
		}

		@Override
		public Object toCloudEntityFilterValue(Object runtimeValue) {
			return runtimeValue;
		}
	}

	/**
	 * Takes the same millisecond text and returns a java.sql.Date that wraps exactly that instant.
	 */
	public static class DateValueHandler extends ValueHandlerAdapter {

		@Override
		public Object toRuntimeValue(Object originalValue) {
			String strValue = String.valueOf(originalValue);
			Long millis = Long.valueOf(strValue);
			return new Date(millis.longValue());
		}

		@Override
		public Object toCloudEntityFilterValue(Object runtimeValue) {
			return runtimeValue;
		}
	}
}
