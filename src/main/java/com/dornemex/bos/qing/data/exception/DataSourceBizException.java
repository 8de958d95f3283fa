/*
 * Source exception with the fixed code 2011004; SingleEntityDirectModelDataIterator catches it
 * before other source exceptions and rewraps it as DataSourceAccessBizException, keeping message
 * and cause.
 */
package com.dornemex.bos.qing.data.exception;

/**
 * 用于数据源的业务类异常
 *
 */
public class DataSourceBizException extends AbstractSourceException {
	private static final long serialVersionUID = -5374967314213986270L;
	public DataSourceBizException() {
		super(2011004);
	}
	
	public DataSourceBizException(String message) {
		super(message, 2011004);
	}
	
	public DataSourceBizException(Throwable cause) {
		super(cause, 2011004);
	}

	public DataSourceBizException(String message, Throwable cause) {
		super(message, cause, 2011004);
	}
}
