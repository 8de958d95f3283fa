package com.dornemex.bos.qing.datasource.exception;

/**
 * Root of the errors raised by the data-access layer (visitors, iterators, writers).
 */
public abstract class AbstractDataSourceException extends Exception {
	/**
	 * This is a checked exception, so callers of the visitor and iterator methods must handle or
	 * declare it.
	 */
	private static final long serialVersionUID = -5926612380719533301L;

	public AbstractDataSourceException(String message) {
		super(message);
	}

	public AbstractDataSourceException(Throwable cause) {
		super(cause);
	}

	public AbstractDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
