/*
 * Abstract base whose constructors all offset the sub error code by 2090000, passing message and
 * cause up; for example, sub code 5 becomes 2090005.
 */
package com.dornemex.bos.qing.data.exception;

public abstract class AbstractQHFException extends AbstractSourceException {
	private static final long serialVersionUID = -2844045512586281584L;

	public AbstractQHFException(int subErrorCode) {
		super(2090000 + subErrorCode);
	}

	public AbstractQHFException(String message, Throwable cause, int subErrorCode) {
		super(message, cause, 2090000 + subErrorCode);
	}

	public AbstractQHFException(String message, int subErrorCode) {
		super(message, 2090000 + subErrorCode);
	}

	public AbstractQHFException(Throwable cause, int subErrorCode) {
		super(cause, 2090000 + subErrorCode);
	}
}
