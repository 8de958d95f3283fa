package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The stored procedure returned no result set. Sub code 401.
 */
public class DBSPNotFoundResultSetException extends AbstractDBSourceException {
	private static final long serialVersionUID = 1620558243097716548L;

	public DBSPNotFoundResultSetException(String message) {
		// Gives 2020401, as opposed to 2020400 when the call itself failed.
		super(message, 401);
	}
}
