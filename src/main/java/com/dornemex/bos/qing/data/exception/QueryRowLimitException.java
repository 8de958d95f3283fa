/*
 * Source exception with the fixed code 2011003; SingleEntityDirectModelDataIterator.hasNextRowImpl
 * turns it into DataSourceTooLargeException, which carries only its message.
 */
package com.dornemex.bos.qing.data.exception;

/**
 * 用于用户数据集超过行数设置时抛出和捕捉
 *
 */
public class QueryRowLimitException extends AbstractSourceException {
	private static final long serialVersionUID = -5374967314213986270L;
	public QueryRowLimitException() {
		super(2011003);
	}
	
	public QueryRowLimitException(String message) {
		super(message, 2011003);
	}
	
	public QueryRowLimitException(Throwable cause) {
		super(cause, 2011003);
	}

	public QueryRowLimitException(String message, Throwable cause) {
		super(message, cause, 2011003);
	}
}
