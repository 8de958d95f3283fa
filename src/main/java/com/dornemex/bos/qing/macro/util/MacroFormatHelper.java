package com.dornemex.bos.qing.macro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds macro references in user SQL. A macro is written #{uid}; each match is the uid alone.
 */
public class MacroFormatHelper {

	/**
	 * The lookarounds leave "#{" and "}" out of the match, so "a=#{u1}" gives "u1".
	 */
	private static final Pattern MACRO_PATTERN = Pattern.compile("(?<=#\\{)[^{}\\s]+(?=\\})");

	public static Matcher matcher(String sqlText) {
		return MACRO_PATTERN.matcher(sqlText == null ? "" : sqlText);
	}

}
