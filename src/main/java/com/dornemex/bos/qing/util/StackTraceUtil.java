/*
 * Captures the printStackTrace output, causes included, as a String by printing through a
 * PrintWriter into a StringWriter.
 */
package com.dornemex.bos.qing.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

	/**
	 * The printed stack trace of the throwable.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		printWriter.flush();
		return writer.toString();
	}
}
