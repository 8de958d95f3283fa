/*
 * Fills a FunctionProvider with the built-in functions, one group per registAbout method. Most are
 * added through the private regist helper, which marks them as not taking nulls, so FunctionExpr
 * returns null before their body runs. CONCAT, IF, IFNULL, ISNULL, AND and OR are built directly
 * with acceptNull true. Bodies convert their argument values with ValueHelper; a failed conversion
 * throws, except in the TO functions, which return null instead.
 */
package com.dornemex.bos.qing.common.grammar.funcimpl;

import static com.dornemex.bos.qing.common.grammar.ValueHelper.toBool;
import static com.dornemex.bos.qing.common.grammar.ValueHelper.toCalendar;
import static com.dornemex.bos.qing.common.grammar.ValueHelper.toNumber;
import static com.dornemex.bos.qing.common.grammar.ValueHelper.toText;
import static com.dornemex.bos.qing.common.grammar.expr.IExpr.BOOLEAN;
import static com.dornemex.bos.qing.common.grammar.expr.IExpr.DATE;
import static com.dornemex.bos.qing.common.grammar.expr.IExpr.DATETIME;
import static com.dornemex.bos.qing.common.grammar.expr.IExpr.NUMBER;
import static com.dornemex.bos.qing.common.grammar.expr.IExpr.STRING;

import com.dornemex.bos.qing.common.grammar.FunctionProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * Registers the built-in function groups. Unless a function takes nulls, a null argument gives a
 * null result; a value that cannot be converted by a TO* function gives null.
 */
public abstract class AbstractFunctionRegister {

	/**
	 * epochDay floor-divides local wall-clock millis by this value to number the days.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	protected static void registAboutString(FunctionProvider p) {
		// LEN counts the UTF-16 characters of the text form, so LEN(12.50) is 5 because toText
		// prints "12.50".
		regist(p, "LEN", "A", 1, 1, NUMBER, a -> BigDecimal.valueOf(toText(a[0]).length()));
		regist(p, "LEFT", "AN", 2, 2, STRING, a -> left(toText(a[0]), count(a[1])));
		regist(p, "RIGHT", "AN", 2, 2, STRING, a -> {
			String s = toText(a[0]);
			// Math.min keeps the start index at or above zero, so RIGHT("abc", 5) returns "abc",
			// and count turns a negative count into 0, giving an empty text.
			return s.substring(s.length() - Math.min(s.length(), count(a[1])));
		});
		// MID(text, start from 1, count)
		regist(p, "MID", "ANN", 3, 3, STRING, a -> {
			String s = toText(a[0]);
			// The start is 1-based and clamped to the text. MID("abc", 0, 2) gives start min(3,
			// max(0, -1)) = 0 and returns "ab". MID("abc", 9, 1) gives start 3 and returns an
			// empty text.
			int start = Math.min(s.length(), Math.max(0, toNumber(a[1]).intValue() - 1));
			return left(s.substring(start), count(a[2]));
		});
		regist(p, "UPPER", "A", 1, 1, STRING, a -> toText(a[0]).toUpperCase());
		regist(p, "LOWER", "A", 1, 1, STRING, a -> toText(a[0]).toLowerCase());
		regist(p, "TRIM", "A", 1, 1, STRING, a -> toText(a[0]).trim());
		// One kind letter repeats for every argument. Every literal occurrence is replaced, with
		// no pattern matching.
		regist(p, "REPLACE", "A", 3, 3, STRING, a -> toText(a[0]).replace(toText(a[1]), toText(a[2])));
		// FIND(part, text): position from 1, 0 when absent
		regist(p, "FIND", "A", 2, 2, NUMBER, a -> BigDecimal.valueOf(toText(a[1]).indexOf(toText(a[0])) + 1));
		// CONCAT is built with acceptNull true and treats null as empty, so CONCAT("a", null) is
		// "a", while the other text functions return null.
		p.regist(new BuiltinFunction("CONCAT", "A", 1, -1, STRING, true, a -> {
			StringBuilder sb = new StringBuilder();
			for (Object value : a) {
				sb.append(value == null ? "" : toText(value));
			}
			return sb.toString();
		}));
	}

	protected static void registAboutDate(FunctionProvider p) {
		// NOW builds a fresh Calendar on each call. TODAY truncates it to midnight through day, so
		// toText prints it as a date only.
		regist(p, "NOW", "A", 0, 0, DATETIME, a -> Calendar.getInstance());
		regist(p, "TODAY", "A", 0, 0, DATE, a -> day(Calendar.getInstance()));
		regist(p, "YEAR", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.YEAR));
		// Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
		regist(p, "MONTH", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.MONTH).add(BigDecimal.ONE));
		regist(p, "DAY", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.DAY_OF_MONTH));
		regist(p, "HOUR", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.HOUR_OF_DAY));
		regist(p, "MINUTE", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.MINUTE));
		regist(p, "SECOND", "D", 1, 1, NUMBER, a -> field(a[0], Calendar.SECOND));
		// DATEDIFF(start, end): whole days from start to end
		regist(p, "DATEDIFF", "D", 2, 2, NUMBER, a -> BigDecimal.valueOf(epochDay(a[1]) - epochDay(a[0])));
		// DATEADD(date, days)
		regist(p, "DATEADD", "dN", 2, 2, -1, a -> {
			// toCalendar returns a Calendar argument as the same object, so the clone keeps the
			// caller's value unchanged.
			Calendar c = (Calendar) toCalendar(a[0]).clone();
			// intValue drops fractions, so adding 1.9 days adds 1. Calendar.add carries over into
			// the month and year.
			c.add(Calendar.DAY_OF_MONTH, toNumber(a[1]).intValue());
			return c;
		});
	}

	/**
	 * IF picks a branch by condition, but FunctionExpr has already evaluated all three arguments,
	 * so a failure in the branch not taken still fails the call. With kinds "Baa", then and else
	 * of mixed types give STRING, and AbstractOpExpr then converts the chosen value to text.
	 */
	protected static void registAboutLogic(FunctionProvider p) {
		// IF(condition, then, else): a null condition takes the else branch
		p.regist(new BuiltinFunction("IF", "Baa", 3, 3, -1, true,
				a -> Boolean.TRUE.equals(toBool(a[0])) ? a[1] : a[2]));
		// The lower-case a makes the result type the common type of both arguments.
		p.regist(new BuiltinFunction("IFNULL", "a", 2, 2, -1, true, a -> a[0] != null ? a[0] : a[1]));
		p.regist(new BuiltinFunction("ISNULL", "A", 1, 1, BOOLEAN, true, a -> Boolean.valueOf(a[0] == null)));
		// All arguments are evaluated before all runs, with no short-circuit. AND(TRUE, null)
		// gives null, while AND(null, FALSE) gives FALSE.
		p.regist(new BuiltinFunction("AND", "B", 1, -1, BOOLEAN, true, a -> all(a, Boolean.FALSE)));
		p.regist(new BuiltinFunction("OR", "B", 1, -1, BOOLEAN, true, a -> all(a, Boolean.TRUE)));
	}

	protected static void registAboutMath(FunctionProvider p) {
		regist(p, "ABS", "N", 1, 1, NUMBER, a -> toNumber(a[0]).abs());
		// ROUND(number[, digits])
		regist(p, "ROUND", "N", 1, 2, NUMBER,
				a -> toNumber(a[0]).setScale(a.length > 1 ? toNumber(a[1]).intValue() : 0, RoundingMode.HALF_UP));
		// CEILING rounds toward positive infinity, so -1.5 gives -1; FLOOR gives -2 for the same
		// value.
		regist(p, "CEILING", "N", 1, 1, NUMBER, a -> toNumber(a[0]).setScale(0, RoundingMode.CEILING));
		regist(p, "FLOOR", "N", 1, 1, NUMBER, a -> toNumber(a[0]).setScale(0, RoundingMode.FLOOR));
		// MOD matches the % operator: the remainder keeps the dividend's sign, and a zero divisor
		// gives null.
		regist(p, "MOD", "N", 2, 2, NUMBER,
				a -> toNumber(a[1]).signum() == 0 ? null : toNumber(a[0]).remainder(toNumber(a[1])));
		// POWER works in double, so the result has double precision. A NaN, such as (-8)^0.5, or
		// an overflow to infinity gives null.
		regist(p, "POWER", "N", 2, 2, NUMBER, a -> {
			double power = Math.pow(toNumber(a[0]).doubleValue(), toNumber(a[1]).doubleValue());
			return Double.isNaN(power) || Double.isInfinite(power) ? null : BigDecimal.valueOf(power);
		});
		// SQRT of a negative number gives null; the root is computed in double.
		regist(p, "SQRT", "N", 1, 1, NUMBER,
				a -> toNumber(a[0]).signum() < 0 ? null : BigDecimal.valueOf(Math.sqrt(toNumber(a[0]).doubleValue())));
		// MAX and MIN take one or more numeric arguments and go through extreme with sign 1 or -1.
		regist(p, "MAX", "N", 1, -1, NUMBER, a -> extreme(a, 1));
		regist(p, "MIN", "N", 1, -1, NUMBER, a -> extreme(a, -1));
	}

	protected static void registAboutConvertType(FunctionProvider p) {
		// The catch also covers NumberFormatException from non-numeric text. A null argument never
		// gets here because regist marks the function as not taking nulls.
		regist(p, "TONUMBER", "A", 1, 1, NUMBER, a -> {
			try {
				return toNumber(a[0]);
			} catch (IllegalArgumentException ex) {
				return null;
			}
		});
		regist(p, "TOSTRING", "A", 1, 1, STRING, a -> toText(a[0]));
		// TODATE parses or converts the value, then truncates it to midnight through day.
		regist(p, "TODATE", "A", 1, 1, DATE, a -> {
			try {
				return day(toCalendar(a[0]));
			} catch (IllegalArgumentException ex) {
				return null;
			}
		});
		regist(p, "TODATETIME", "A", 1, 1, DATETIME, a -> {
			try {
				return toCalendar(a[0]);
			} catch (IllegalArgumentException ex) {
				return null;
			}
		});
		regist(p, "TOBOOLEAN", "A", 1, 1, BOOLEAN, a -> {
			try {
				return toBool(a[0]);
			} catch (IllegalArgumentException ex) {
				return null;
			}
		});
	}

	private static void regist(FunctionProvider p, String name, String kinds, int min, int max, int type,
			BuiltinFunction.Body body) {
		// acceptNull false: any null argument makes FunctionExpr return null without calling the
		// body.
		p.regist(new BuiltinFunction(name, kinds, min, max, type, false, body));
	}

	private static String left(String s, int count) {
		// A count beyond the length returns the whole text.
		return s.substring(0, Math.min(s.length(), count));
	}

	private static int count(Object value) {
		// A negative count becomes 0, and intValue drops fractions, so 2.7 gives 2.
		return Math.max(0, toNumber(value).intValue());
	}

	private static BigDecimal field(Object date, int field) {
		// The field is read in the Calendar's own time zone.
		return BigDecimal.valueOf(toCalendar(date).get(field));
	}

	/**
	 * @return the number of the local day since 1970-01-01
	 */
	private static long epochDay(Object date) {
		Calendar c = toCalendar(date);
		// Adding the zone and DST offsets turns UTC millis into local wall-clock millis. floorDiv
		// rounds down, so one millisecond before the epoch is day -1 rather than 0.
		return Math.floorDiv(c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET), DAY_MILLIS);
	}

	private static Calendar day(Calendar c) {
		// The clone keeps the input unchanged; only the time fields are cleared.
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * AND (stop FALSE) or OR (stop TRUE) over the values; a null without the stop value gives null.
	 */
	private static Boolean all(Object[] values, Boolean stop) {
		// unknown records whether any value was null. The first value equal to stop decides at
		// once; otherwise a null gives null and no null gives the opposite of stop.
		boolean unknown = false;
		for (Object value : values) {
			Boolean b = toBool(value);
			if (stop.equals(b)) {
				return stop;
			}
			unknown |= b == null;
		}
		return unknown ? null : Boolean.valueOf(!stop.booleanValue());
	}

	/**
	 * values always holds at least one non-null element, because the function needs one argument
	 * and does not take nulls.
	 */
	private static BigDecimal extreme(Object[] values, int sign) {
		BigDecimal result = toNumber(values[0]);
		for (int i = 1; i < values.length; i++) {
			BigDecimal value = toNumber(values[i]);
			// sign 1 keeps the larger value for MAX and -1 the smaller for MIN. A tie keeps the
			// earlier value.
			if (value.compareTo(result) * sign > 0) {
				result = value;
			}
		}
		return result;
	}

}
