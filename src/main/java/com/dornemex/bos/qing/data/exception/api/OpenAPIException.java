package com.dornemex.bos.qing.data.exception.api;

import com.dornemex.bos.qing.data.exception.AbstractSourceException;

/**
 * OpenAPI (RESTful or program data set) failure. The full 7-digit code is passed in; a message
 * alone gets 2061102.
 */
public class OpenAPIException extends AbstractSourceException {
	private static final long serialVersionUID = -7402298475096318845L;

	public OpenAPIException(int errorCode) {
		super(errorCode);
	}

	/**
	 * Takes the code first and the message second, the reverse of the super constructor it calls.
	 */
	public OpenAPIException(int errorCode, String message) {
		super(message, errorCode);
	}

	public OpenAPIException(String message) {
		super(message, 2061102);
	}
}
