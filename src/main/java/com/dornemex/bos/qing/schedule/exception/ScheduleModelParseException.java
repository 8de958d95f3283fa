package com.dornemex.bos.qing.schedule.exception;

/**
 * A stored extraction schedule that cannot be read.
 */
public class ScheduleModelParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScheduleModelParseException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying error, such as a NumberFormatException from a time attribute.
	 */
	public ScheduleModelParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
