/*
 * A checked data-source error that carries a message, optionally with the underlying cause; unlike
 * DataSourceAccessException, it has no constructor that takes only a cause.
 */
package com.dornemex.bos.qing.datasource.exception;

/**
 * Persisting the extracted data failed.
 */
public class DataSourcePersistenceException extends AbstractDataSourceException {
	private static final long serialVersionUID = 4506372115927094283L;

	public DataSourcePersistenceException(String message) {
		super(message);
	}

	public DataSourcePersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
