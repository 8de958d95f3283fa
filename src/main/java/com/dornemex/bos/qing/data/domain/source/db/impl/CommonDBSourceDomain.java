/*
 * A database source domain that adds nothing to the shared base behaviour; it only passes the
 * given JDBC adapter to the parent.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceJDBCAdapter;

public class CommonDBSourceDomain extends AbstractDBSourceDomain {

	public CommonDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		super(jdbcAdapter);
	}
}
