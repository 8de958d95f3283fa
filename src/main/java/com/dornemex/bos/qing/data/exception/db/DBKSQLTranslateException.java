package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * KSQL could not be translated into the database dialect. Sub code 302.
 */
public class DBKSQLTranslateException extends AbstractDBSourceException {
	private static final long serialVersionUID = -1968042151334705847L;

	public DBKSQLTranslateException(String message) {
		// Gives 2020302, between the KSQL run failure 301 and unsupported 303.
		super(message, 302);
	}
}
