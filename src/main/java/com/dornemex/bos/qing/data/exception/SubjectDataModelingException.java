/*
 * Concrete root of the data-modeling errors. It passes the message, cause and numeric code
 * straight to AbstractQingException; ModelParseException uses it directly with 2011006, while
 * source failures go through AbstractSourceException.
 */
package com.dornemex.bos.qing.data.exception;

import com.dornemex.bos.qing.common.exception.AbstractQingException;

/**
 * Root of the data-modeling errors.
 */
public class SubjectDataModelingException extends AbstractQingException {
	private static final long serialVersionUID = -1630893164527725024L;

	public SubjectDataModelingException(int errorCode) {
		super(errorCode);
	}

	public SubjectDataModelingException(String message, int errorCode) {
		super(message, errorCode);
	}

	public SubjectDataModelingException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	public SubjectDataModelingException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}
}
