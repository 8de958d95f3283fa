package com.dornemex.bos.qing.datasource.exception;

/**
 * The data set went over the row limit.
 */
public class DataSourceTooLargeException extends AbstractDataSourceException {
	private static final long serialVersionUID = -2380165703427761902L;

	/**
	 * Message only. There is no constructor that takes a cause.
	 */
	public DataSourceTooLargeException(String message) {
		super(message);
	}
}
