/*
 * Source exception built only from a message, always with code 2011001.
 */
package com.dornemex.bos.qing.data.exception;

public class FieldNotUniqueException extends AbstractSourceException {
	private static final long serialVersionUID = 6118851405112654613L;

	public FieldNotUniqueException(String msg) {
		super(msg, 2011001);
	}
}
