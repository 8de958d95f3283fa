/*
 * A database domain that keeps the source it is given as an OpenLookengDBSource, for later reading
 * through its getter.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenLookengDBSource;

public class OpenLookengSourceDomain extends AbstractDBSourceDomain {

	private OpenLookengDBSource openLookengDBSource;

	public OpenLookengSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		super(jdbcAdapter);
	}

	/**
	 * The cast fails with a ClassCastException for any other source type. The parent's setDBSource
	 * is not called.
	 */
	@Override
	public void setDBSource(AbstractSource source) {
		this.openLookengDBSource = (OpenLookengDBSource) source;

	}

	public OpenLookengDBSource getOpenLookengDBSource() {
		return openLookengDBSource;
	}

	@Override
	public AbstractDBSourceJDBCAdapter getJdbcAdapter() {
		return super.getJdbcAdapter();
	}

}
