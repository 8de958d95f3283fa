/*
 * Abstract base whose constructors all add 2040000 to the sub error code before passing message
 * and cause up, so sub code 12 gives 2040012.
 */
package com.dornemex.bos.qing.data.exception;

public abstract class AbstractBizSourceException extends AbstractSourceException {
	private static final long serialVersionUID = -2681438232712033287L;

	public AbstractBizSourceException(int subErrorCode) {
		super(2040000 + subErrorCode);
	}

	public AbstractBizSourceException(String message, Throwable cause, int subErrorCode) {
		super(message, cause, 2040000 + subErrorCode);
	}

	public AbstractBizSourceException(String message, int subErrorCode) {
		super(message, 2040000 + subErrorCode);
	}

	public AbstractBizSourceException(Throwable cause, int subErrorCode) {
		super(cause, 2040000 + subErrorCode);
	}

}
