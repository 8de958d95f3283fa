/*
 * Collects preview rows into a caller-supplied list until a row limit is reached, converting each
 * surviving row through AbstractDataSourceDomain.getOutputData with its flag set to true.
 * Filtered-out rows arrive as null and are neither added nor counted.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

import java.util.List;
import java.util.Map;

public class DataPreviewCallBack implements IRowDataHandleCallBack {

    private RuntimeEntity runtimeEntity;
    private int maxRowsLimit;
    private List<Object[]> previewResults;

    public DataPreviewCallBack(RuntimeEntity runtimeEntity, int rows, List<Object[]> result) {
        this.runtimeEntity = runtimeEntity;
        this.maxRowsLimit = rows;
        this.previewResults = result;
    }

    @Override
    public boolean doCallBack(Map<String, Object> calculatedRowData) throws Exception {
        if (calculatedRowData != null) {
            previewResults.add(AbstractDataSourceDomain.getOutputData(calculatedRowData, runtimeEntity, true));
            // Returning false stops the template loop; with a limit of 100 the 100th row ends it,
            // and a limit of zero still adds one row first.
            if (previewResults.size() >= maxRowsLimit) {
                return false;
            }
        }
        return true;
    }
}
