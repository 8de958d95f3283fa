package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The source cannot run custom KSQL. Sub code 303.
 */
public class DBKSQLNotSupportException extends AbstractDBSourceException {
	private static final long serialVersionUID = 8874121650932117326L;

	public DBKSQLNotSupportException(String message) {
		// Gives 2020303; 301 and 302 are the other KSQL sub codes.
		super(message, 303);
	}
}
