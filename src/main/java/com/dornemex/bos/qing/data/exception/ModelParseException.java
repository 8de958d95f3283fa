package com.dornemex.bos.qing.data.exception;

/**
 * A persisted model could not be parsed. Every constructor carries the fixed code 2011006.
 */
public class ModelParseException extends SubjectDataModelingException {
	private static final long serialVersionUID = 2203850719427216785L;

	/**
	 * Thrown by the fromXml methods when a required attribute is missing or a value does not
	 * parse.
	 */
	public ModelParseException(String message) {
		super(message, 2011006);
	}

	public ModelParseException(Throwable cause) {
		super(cause, 2011006);
	}

	public ModelParseException(String message, Throwable cause) {
		super(message, cause, 2011006);
	}
}
