package com.dornemex.bos.qing.datasource.spec;

/**
 * A data source that knows its row count.
 */
public interface IDataSourceCountable {

    /**
     * The number of rows, or -1 when unknown.
     */
    long getRowCount();
}
