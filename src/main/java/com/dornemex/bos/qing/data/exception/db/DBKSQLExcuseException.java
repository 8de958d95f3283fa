/*
 * Reports a failed custom KSQL run by message only; sub code 301 becomes the full code 2020301
 * through the DB base.
 */
package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * Custom KSQL failed. Sub code 301.
 */
public class DBKSQLExcuseException extends AbstractDBSourceException {
	private static final long serialVersionUID = 5853901164216432290L;

	public DBKSQLExcuseException(String message) {
		super(message, 301);
	}
}
