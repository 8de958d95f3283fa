package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The user has no permission on the DB data-center connection. Sub code 500.
 */
public class DBCenterNoPermissionException extends AbstractDBSourceException {
	private static final long serialVersionUID = 4718390252614397790L;

	public DBCenterNoPermissionException() {
		// Gives 2020500; there is no message or cause, so the code alone identifies it.
		super(500);
	}
}
