package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The SQL failed to run. Sub code 200.
 */
public class DBExcuseException extends AbstractDBSourceException {
	private static final long serialVersionUID = 3318279005470183421L;

	public DBExcuseException(Throwable cause) {
		// Gives 2020200; custom SQL failures use 2020300 instead.
		super(cause, 200);
	}
}
