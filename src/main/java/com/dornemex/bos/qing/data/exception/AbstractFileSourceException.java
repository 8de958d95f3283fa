/*
 * Abstract base whose constructors all add 2030000 to the sub error code before passing message
 * and cause up, so sub code 12 gives 2030012.
 */
package com.dornemex.bos.qing.data.exception;

public abstract class AbstractFileSourceException extends AbstractSourceException {
	private static final long serialVersionUID = 5477317593595681794L;	

	public AbstractFileSourceException(int subErrorCode) {
		super(2030000 + subErrorCode);
	}

	public AbstractFileSourceException(String message, Throwable cause, int subErrorCode) {
		super(message, cause, 2030000 + subErrorCode);
	}

	public AbstractFileSourceException(String message, int subErrorCode) {
		super(message, 2030000 + subErrorCode);
	}

	public AbstractFileSourceException(Throwable cause, int subErrorCode) {
		super(cause, 2030000 + subErrorCode);
	}
}
