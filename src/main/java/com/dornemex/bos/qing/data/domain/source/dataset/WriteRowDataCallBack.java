/*
 * Writes each surviving row to a data source writer as the output array from getOutputData with
 * its flag false, the counterpart of the preview callback's true. The progress processor is
 * optional; without one every surviving row is written and the pass never stops early.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;

import java.util.Map;

public class WriteRowDataCallBack implements IRowDataHandleCallBack {

    private IDataSourceWriter dataSourceWriter;
    private RuntimeEntity runtimeEntity;
    private ProgressProcessor progressProcessor;

    public WriteRowDataCallBack(IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) {
        this.dataSourceWriter = dataSourceWriter;
        this.runtimeEntity = runtimeEntity;
        this.progressProcessor = progressProcessor;
    }

    @Override
    public boolean doCallBack(Map<String, Object> calculatedRowData) throws Exception {
        if (calculatedRowData != null) {
            Object[] data = AbstractDataSourceDomain.getOutputData(calculatedRowData, runtimeEntity, false);
            dataSourceWriter.writeData(data);
            // Each written row is reported as both dealt and written, then the data limit is
            // checked; once it is reached, returning false stops reading, but the current row has
            // already been written.
            if (progressProcessor != null) {
                progressProcessor.dealOneRow();
                progressProcessor.writeOneRow();
                if (progressProcessor.isDataLimit()) {
                    return false;
                }
            }
        }
        return true;
    }
}
