/*
 * Wraps the cause of a failed custom SQL statement; sub code 300 becomes the full code 2020300
 * through the DB base.
 */
package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * Custom SQL failed. Sub code 300.
 */
public class DBSQLExcuseException extends AbstractDBSourceException {
	private static final long serialVersionUID = -4207415987412264305L;

	public DBSQLExcuseException(Throwable cause) {
		super(cause, 300);
	}
}
