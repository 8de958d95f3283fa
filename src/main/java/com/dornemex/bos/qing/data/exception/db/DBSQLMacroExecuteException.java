package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractMacroException;

/**
 * A macro in the SQL points at a DB connection the user may no longer use; the message is the macro UId.
 */
public class DBSQLMacroExecuteException extends AbstractMacroException {
	private static final long serialVersionUID = -8130659722485092616L;

	public DBSQLMacroExecuteException(String macroUId) {
		// Same shape as the missing-connection case; only the class tells the two apart.
		super(macroUId);
	}
}
