/*
 * Routes every message to one JDK logger named after the package root: error logs at SEVERE, warn
 * at WARNING, info at INFO and debug at FINE.
 */
package com.dornemex.bos.qing.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static log facade over java.util.logging.
 */
public class LogUtil {

	private static final Logger LOGGER = Logger.getLogger("com.dornemex.bos.qing");

	public static void error(String message, Throwable e) {
		LOGGER.log(Level.SEVERE, message, e);
	}

	public static void warn(String message) {
		LOGGER.warning(message);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void debug(String message, Throwable e) {
		LOGGER.log(Level.FINE, message, e);
	}

	/**
	 * Lets callers skip building a costly debug message; it is true only when the logger's level,
	 * set or inherited, lets FINE through.
	 */
	public static boolean isDebugEnabled() {
		return LOGGER.isLoggable(Level.FINE);
	}
}
