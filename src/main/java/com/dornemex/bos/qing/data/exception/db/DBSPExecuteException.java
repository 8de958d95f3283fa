/*
 * Wraps the cause of a failed stored-procedure call; sub code 400 becomes the full code 2020400
 * through the DB base.
 */
package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The stored procedure failed. Sub code 400.
 */
public class DBSPExecuteException extends AbstractDBSourceException {
	private static final long serialVersionUID = -2753104476308912867L;

	public DBSPExecuteException(Throwable cause) {
		super(cause, 400);
	}
}
