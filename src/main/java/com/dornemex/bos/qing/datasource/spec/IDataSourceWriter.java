package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;

/**
 * Sink for extracted rows; each row is positional against the MetaInfo the writer was started
 * with.
 */
public interface IDataSourceWriter {

    /**
     * Writes one row; its values follow the order of the MetaInfo fields.
     */
    void writeData(Object[] row) throws DataSourcePersistenceException, InterruptedException;
}
