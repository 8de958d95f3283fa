package com.dornemex.bos.qing.data.exception.db;

import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;

/**
 * The data-center owner has no permission on the DB connection. Sub code 501.
 */
public class DBCenterOwnerNoPermissionException extends AbstractDBSourceException {
	private static final long serialVersionUID = -311286017492365406L;

	public DBCenterOwnerNoPermissionException() {
		// Gives 2020501, next to 2020500 for the user's own missing permission.
		super(501);
	}
}
