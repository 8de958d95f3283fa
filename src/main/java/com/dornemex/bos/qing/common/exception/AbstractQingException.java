/*
 * Base for checked exceptions that carry an integer error code set once at construction; each
 * constructor takes the code last and passes the message and cause on to Exception.
 */
package com.dornemex.bos.qing.common.exception;

/**
 * Base of the checked Qing exceptions; each carries a 7-digit error code.
 */
public abstract class AbstractQingException extends Exception {
	private static final long serialVersionUID = 3152093479043125410L;

	/**
	 * Final, so the code a thrower gives cannot change afterwards.
	 */
	private final int errorCode;

	public AbstractQingException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public AbstractQingException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public AbstractQingException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public AbstractQingException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
