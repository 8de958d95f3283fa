package com.dornemex.bos.qing.datasource.exception;

/**
 * A source could not be accessed through the visitor layer.
 */
public class DataSourceAccessException extends AbstractDataSourceException {
	private static final long serialVersionUID = -7180259613830451925L;

	/**
	 * A catch of this type also catches DataSourceAccessBizException. Catch the subclass first to
	 * keep its user message apart.
	 */
	public DataSourceAccessException(String message) {
		super(message);
	}

	public DataSourceAccessException(Throwable cause) {
		super(cause);
	}

	public DataSourceAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
