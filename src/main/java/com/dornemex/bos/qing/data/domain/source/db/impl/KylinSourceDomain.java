package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

public class KylinSourceDomain extends AbstractDBSourceDomain {
	public KylinSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		super(jdbcAdapter);
	}

	@Override
	protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows) {
		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		// Kylin answers a plain table read with LIMIT; user SQL and in-memory filters keep the full read.
		if (dataBase.getUserSql(runtimeEntity.getAssociateName()) == null && runtimeEntity.getUnPushdownableFilter() == null && !dbRuntimeInfo.isParamSizeTooLong) {
			return dbRuntimeInfo.getSql() + " limit " + rows;
		}
		return dbRuntimeInfo.getSql();
	}
}
