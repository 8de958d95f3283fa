/*
 * Abstract base for database-source failures: subclasses pass only a sub code, and each
 * constructor adds it to the fixed base, so sub code 100 reaches the source base as 2020100.
 */
package com.dornemex.bos.qing.data.exception;

/**
 * Error codes are 2020000 plus the sub code.
 */
public abstract class AbstractDBSourceException extends AbstractSourceException {
	private static final long serialVersionUID = -8046731517203938823L;

	public AbstractDBSourceException(int subErrorCode) {
		super(2020000 + subErrorCode);
	}

	public AbstractDBSourceException(String message, int subErrorCode) {
		super(message, 2020000 + subErrorCode);
	}

	public AbstractDBSourceException(Throwable cause, int subErrorCode) {
		super(cause, 2020000 + subErrorCode);
	}
}
