package com.dornemex.bos.qing.util;

public class SystemPropertyUtil {

	/**
	 * The JVM system property as a boolean, or the default when it is not set.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		// Any value set other than "true", in any letter case, gives false, not the default.
		return Boolean.parseBoolean(value.trim());
	}
}
