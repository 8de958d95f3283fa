/*
 * Cursor-style row source: next advances to a row, after which columns are read by index or by
 * label as a given DataType.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import com.dornemex.bos.qing.datasource.meta.DataType;

/***
 * 服务于QingUniteDataSetHandleTemplate
 */
public interface IQingUniteDataSet {

    boolean next() throws Exception;

    Object readColumnData(int column, DataType dataType) throws Exception;

    Object readColumnData(String columnLabel, DataType dataType) throws Exception;

    boolean checkFieldExist(String columnLabel) throws Exception;

}
