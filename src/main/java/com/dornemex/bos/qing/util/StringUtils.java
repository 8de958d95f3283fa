package com.dornemex.bos.qing.util;

import java.util.Collection;

/**
 * Null-safe string helpers with commons-lang semantics; join takes the separator first.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		// An empty string is blank as well. The non-breaking space does not count as whitespace
		// for Character.isWhitespace.
		for (int i = 0, n = str.length(); i < n; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Joins the items with the separator; null items become empty text, a null collection gives null.
	 */
	public static String join(char separator, Collection<?> items) {
		// For example, join(',', [a, null, b]) gives "a,,b", and an empty collection gives "".
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			if (item != null) {
				sb.append(item);
			}
			first = false;
		}
		return sb.toString();
	}
}
