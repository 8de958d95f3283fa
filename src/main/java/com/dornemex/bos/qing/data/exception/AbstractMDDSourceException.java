/*
 * Abstract base whose constructors all add 2080000 to the sub error code before passing message
 * and cause up, so sub code 12 gives 2080012.
 */
package com.dornemex.bos.qing.data.exception;

public abstract class AbstractMDDSourceException extends AbstractSourceException {
	private static final long serialVersionUID = 1051795132067711775L;

	public AbstractMDDSourceException(int subErrorCode) {
		super(2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(String message, Throwable cause, int subErrorCode) {
		super(message, cause, 2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(String message, int subErrorCode) {
		super(message, 2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(Throwable cause, int subErrorCode) {
		super(cause, 2080000 + subErrorCode);
	}
}
