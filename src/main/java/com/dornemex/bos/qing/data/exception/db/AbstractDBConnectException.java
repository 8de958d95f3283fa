package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The connection to the database could not be opened. Sub code 100.
 */
public abstract class AbstractDBConnectException extends AbstractDBSourceException {
	private static final long serialVersionUID = 6410735930384113729L;

	public AbstractDBConnectException(Throwable cause) {
		// Always 2020100 (2020000 + 100), whatever cause is passed.
		super(cause, 100);
	}
}
