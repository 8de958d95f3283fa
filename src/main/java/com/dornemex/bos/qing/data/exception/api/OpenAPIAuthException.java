package com.dornemex.bos.qing.data.exception.api;

/**
 * The OpenAPI source's auth model has wrong parameters.
 */
public class OpenAPIAuthException extends OpenAPIException {
	private static final long serialVersionUID = 2479154470981373517L;

	/**
	 * The caller passes the full 7-digit code; no default applies here.
	 */
	public OpenAPIAuthException(int errorCode) {
		super(errorCode);
	}
}
