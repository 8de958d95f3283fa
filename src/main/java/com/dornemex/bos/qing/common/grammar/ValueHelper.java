/*
 * Converts formula values to the language's working types (BigDecimal, Boolean, Calendar, String)
 * and orders two values. Each converter returns null for null and throws IllegalArgumentException
 * for a value it cannot convert. compare and toText build on toNumber and toCalendar. So a string
 * such as "10" can take part in numeric or date comparisons when the other side asks for it.
 */
package com.dornemex.bos.qing.common.grammar;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Value conversions of the formula language: numbers are BigDecimal, dates Calendar.
 * A value that cannot be converted raises an IllegalArgumentException.
 */
public final class ValueHelper {

	/**
	 * toCalendar tries these patterns in this order and accepts the first that consumes the whole
	 * text. So a text with a time part can only match a pattern that includes the time, and a
	 * date-only text falls through to the shorter patterns.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

	private ValueHelper() {
	}

	public static BigDecimal toNumber(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		// Double and Float go through toString, so 0.1 becomes 0.1 rather than the long binary
		// expansion that new BigDecimal(double) would give.
		if (value instanceof Double || value instanceof Float) {
			return new BigDecimal(value.toString());
		}
		// Other Number types, such as Integer or Long, are read through longValue.
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof String) {
			// A non-numeric text makes the BigDecimal constructor throw NumberFormatException,
			// which is itself an IllegalArgumentException, so callers catching that type also
			// catch it.
			return new BigDecimal(((String) value).trim());
		}
		throw new IllegalArgumentException("Not a number: " + value);
	}

	public static Boolean toBool(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Any non-zero number is TRUE and any zero is FALSE; signum ignores scale, so both 0
			// and 0.00 give FALSE.
			return Boolean.valueOf(toNumber(value).signum() != 0);
		}
		String text = value.toString().trim();
		// Only "true" or "false" in any letter case is accepted, after trimming; Boolean.valueOf
		// matches case-insensitively.
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		throw new IllegalArgumentException("Not a boolean: " + value);
	}

	/**
	 * @return a Calendar the caller may not change; numbers are epoch millis
	 */
	public static Calendar toCalendar(Object value) {
		if (value == null || value instanceof Calendar) {
			return (Calendar) value;
		}
		// A fresh Calendar in the default time zone is built for every non-Calendar input, so
		// callers never share it.
		Calendar calendar = Calendar.getInstance();
		if (value instanceof Date) {
			calendar.setTime((Date) value);
			return calendar;
		}
		if (value instanceof Number) {
			calendar.setTimeInMillis(((Number) value).longValue());
			return calendar;
		}
		String text = value.toString().trim();
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields instead of rolling them into the
			// next month or hour.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// parse can stop before the end of the text, so the index check rejects trailing
			// characters and lets the next pattern be tried.
			if (date != null && position.getIndex() == text.length()) {
				calendar.setTime(date);
				return calendar;
			}
		}
		throw new IllegalArgumentException("Not a date: " + value);
	}

	public static String toText(Object value) {
		if (value == null || value instanceof String) {
			return (String) value;
		}
		if (value instanceof Date || value instanceof Calendar) {
			Calendar c = toCalendar(value);
			// A value exactly at midnight, down to the millisecond, is printed as a date only; any
			// other value is printed with seconds, and milliseconds are dropped.
			boolean dateOnly = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
					&& c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
			return new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(c.getTime());
		}
		if (value instanceof Number) {
			// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 prints as 1000.
			return toNumber(value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * Compares two non-null values: as numbers, as dates when one is a date, as booleans, else as
	 * text.
	 */
	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// compareTo ignores scale, so 2 and 2.00 compare as equal.
			return toNumber(a).compareTo(toNumber(b));
		}
		// When either side is a date, the other side is converted too: a string is parsed with the
		// patterns and a number is read as epoch millis. A failure throws
		// IllegalArgumentException.
		if (a instanceof Date || a instanceof Calendar || b instanceof Date || b instanceof Calendar) {
			return Long.compare(toCalendar(a).getTimeInMillis(), toCalendar(b).getTimeInMillis());
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		// A number against a non-number converts the other side numerically, so "10" against 9
		// gives a positive result, and a non-numeric text throws.
		if (a instanceof Number || b instanceof Number) {
			return toNumber(a).compareTo(toNumber(b));
		}
		// The fallback is case-sensitive String.compareTo on the text forms, so Boolean TRUE
		// against the text "true" compares equal.
		return toText(a).compareTo(toText(b));
	}

}
