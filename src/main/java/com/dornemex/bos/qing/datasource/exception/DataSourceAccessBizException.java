package com.dornemex.bos.qing.datasource.exception;

/**
 * A business error of the data source; its message is meant for the user.
 */
public class DataSourceAccessBizException extends DataSourceAccessException {
	private static final long serialVersionUID = 3872049581620738194L;

	/**
	 * Requires a cause, because there is no message-only constructor.
	 */
	public DataSourceAccessBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
