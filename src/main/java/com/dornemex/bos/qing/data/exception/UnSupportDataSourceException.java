package com.dornemex.bos.qing.data.exception;

/**
 * The source type has no domain implementation. Carries the fixed code 2011002.
 */
public class UnSupportDataSourceException extends AbstractSourceException {
	private static final long serialVersionUID = -6311562948117408350L;

	/**
	 * Uses a fixed full code, not one of the DB sub codes.
	 */
	public UnSupportDataSourceException(String message) {
		super(message, 2011002);
	}
}
