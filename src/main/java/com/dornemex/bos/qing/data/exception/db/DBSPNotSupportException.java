package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The database type has no stored-procedure support. Sub code 402.
 */
public class DBSPNotSupportException extends AbstractDBSourceException {
	private static final long serialVersionUID = -6049925120467883701L;

	public DBSPNotSupportException(String message) {
		// Gives 2020402; raised for the database type, not for a single procedure.
		super(message, 402);
	}
}
