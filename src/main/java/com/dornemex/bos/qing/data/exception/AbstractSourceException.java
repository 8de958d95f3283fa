/*
 * Abstract layer between the data-modeling root and the per-source failures. Its four constructors
 * forward the message, the cause and the full error code unchanged, so each subclass supplies its
 * own prefix or fixed code.
 */
package com.dornemex.bos.qing.data.exception;

/**
 * Base of every data-source failure (file, DB, biz-meta, OpenAPI, ...).
 */
public abstract class AbstractSourceException extends SubjectDataModelingException {
	private static final long serialVersionUID = 4381925036601722310L;

	public AbstractSourceException(int errorCode) {
		super(errorCode);
	}

	public AbstractSourceException(String message, int errorCode) {
		super(message, errorCode);
	}

	public AbstractSourceException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	public AbstractSourceException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}
}
