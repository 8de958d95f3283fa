package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.exception.db.AbstractDBConnectException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;

/**
 * A domain that can test the connection to its source.
 */
public interface IDBConnectionSupporter {

	boolean checkConnection(QingContext context, AbstractSource source) throws AbstractDBConnectException;
}
