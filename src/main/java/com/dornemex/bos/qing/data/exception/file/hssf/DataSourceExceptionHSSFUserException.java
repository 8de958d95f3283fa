/*
 * Wraps a DataSourcePersistenceException in POI's HSSFUserException so it can pass through HSSF
 * event processing, then hands it back typed through getCause.
 */
package com.dornemex.bos.qing.data.exception.file.hssf;

import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class DataSourceExceptionHSSFUserException extends HSSFUserException {

    private static final long serialVersionUID = 6884267039822335114L;

    public DataSourceExceptionHSSFUserException(DataSourcePersistenceException e) {
        super(e);
    }

    /**
     * The cast holds because the only constructor stores a DataSourcePersistenceException as the
     * cause.
     */
    @Override
    public synchronized DataSourcePersistenceException getCause() {
        return (DataSourcePersistenceException) super.getCause();
    }
}
