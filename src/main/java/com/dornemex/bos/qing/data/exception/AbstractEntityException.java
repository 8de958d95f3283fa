/*
 * Abstract base whose constructors all offset the sub error code by 2070000, passing message and
 * cause up; for example, sub code 5 becomes 2070005.
 */
package com.dornemex.bos.qing.data.exception;

public abstract class AbstractEntityException extends AbstractSourceException {
	private static final long serialVersionUID = -4523446412819639350L;	

	public AbstractEntityException(int subErrorCode) {
		super(2070000 + subErrorCode);
	}
	
	public AbstractEntityException(String message, Throwable cause, int subErrorCode) {
		super(message, cause, 2070000 + subErrorCode);
	}

	public AbstractEntityException(String message, int subErrorCode) {
		super(message, 2070000 + subErrorCode);
	}

	public AbstractEntityException(Throwable cause, int subErrorCode) {
		super(cause, 2070000 + subErrorCode);
	}
}
