package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractMacroException;

/**
 * A macro in the SQL points at a DB connection that no longer exists; the message is the macro UId.
 */
public class DBSQLMacroConnNoExistException extends AbstractMacroException {
	private static final long serialVersionUID = 2964071588213059271L;

	public DBSQLMacroConnNoExistException(String macroUId) {
		// Unchecked and without an error code, unlike the DB source errors; the UId is the whole
		// message.
		super(macroUId);
	}
}
