package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.data.model.designtime.source.DBSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Lets a host hand in managed or pooled connections; the caller closes each connection it gets.
 */
public interface IConnectionFactory {

	Connection getConnection(DBSource source) throws SQLException;
}
