/*
 * A database domain for MySQL that limits preview queries in SQL only when the limit cannot change
 * which rows survive filtering.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

public class MySQLSourceDomain extends AbstractDBSourceDomain {
	public MySQLSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		super(jdbcAdapter);
	}

	/**
	 * With rows set to 100, a plain query becomes ... limit 100. User SQL is never limited. An
	 * unpushdownable filter or too many filter parameters also leave the query as it is, since
	 * those rows are filtered after the query and a limit could leave fewer rows than requested.
	 */
	@Override
	protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows) {
		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		DBSource.UserSQL userSQL = dataBase.getUserSql(runtimeEntity.getAssociateName());
		IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
		// 必须是可下推的过滤器才可以执行真正的预览加limit的逻辑
		if (null != userSQL) {
			// 自定义sql不加limit
			return dbRuntimeInfo.getSql();
		} else if (unPushdownableFilter == null && !dbRuntimeInfo.isParamSizeTooLong) {
			return dbRuntimeInfo.getSql() + " limit " + rows;
		}

		return dbRuntimeInfo.getSql();
	}
}
