package com.dornemex.bos.qing.data.domain.source.db.dataconvert;

import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads one column of the current row as the canonical Java value of the property's input type.
 */
public interface IResultSetDataConvertor {

	Object getData(ResultSet rs, String columnLabel, DataType inputDataType) throws SQLException;
}
