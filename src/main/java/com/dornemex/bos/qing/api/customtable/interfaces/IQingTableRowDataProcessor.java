package com.dornemex.bos.qing.api.customtable.interfaces;

import com.dornemex.bos.qing.api.customtable.model.TableRowObject;

/**
 * A user hook that may change a row's field values before the row is calculated and filtered.
 */
public interface IQingTableRowDataProcessor {

    /**
     * The hook may throw any exception, so callers must deal with a failing hook.
     */
    void processRow(TableRowObject row) throws Exception;
}
