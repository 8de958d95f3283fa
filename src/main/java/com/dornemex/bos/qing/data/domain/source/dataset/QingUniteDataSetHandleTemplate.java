/*
 * Drives one pass over a unified data set: subclasses build a per-row field map once, then for
 * each row bind column values into it, wrap it in a TableRowObject for the row processor, flatten
 * the result to a map, apply calculated fields and filters, and hand the row to a callback. The
 * callback's boolean return decides whether reading continues, and the processor is told
 * afterwards whether the row was dropped.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import com.dornemex.bos.qing.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.dornemex.bos.qing.api.customtable.model.FieldData;
import com.dornemex.bos.qing.api.customtable.model.TableRowObject;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

import java.util.HashMap;
import java.util.Map;

/***
 * 联动：
 * 转换(IQingTableRowDataProcessor转换器的作用；
 * 计算字段、筛选条件，则是在AbstractDataSourceDomain内统一处理的)
 * 汇总(IRowDataHandleCallBack)
 */
public abstract class QingUniteDataSetHandleTemplate {

    private IRowDataHandleCallBack dataHandleCallBack;

    private IQingTableRowDataProcessor rowDataProcessor;

    public QingUniteDataSetHandleTemplate(IQingTableRowDataProcessor rowDataProcessor, IRowDataHandleCallBack dataHandleCallBack) {
        this.dataHandleCallBack = dataHandleCallBack;
        this.rowDataProcessor = rowDataProcessor;
    }

    public void processDataSet(RuntimeEntity runtimeEntity, IQingUniteDataSet dataSet) throws Exception {
        // Built once and reused for every row, so any entry bindFieldData leaves untouched keeps
        // the previous row's data.
        Map<String, FieldData> rowFieldDatas = initRowFieldDataMap(dataSet, runtimeEntity);
        while (dataSet.next()) {
            checkInterrupted();

            bindFieldData(dataSet, runtimeEntity, rowFieldDatas);

            TableRowObject rowObject = new TableRowObject(rowFieldDatas);
            rowDataProcessor.processRow(rowObject);

            // A fresh map each row, because the filter step below may replace it with null.
            Map<String, Object> data = new HashMap<String, Object>();
            rowObject.flushToMap(data);
            // 走计算字段，筛选条件；被筛掉时data为null
            data = AbstractDataSourceDomain.getRowDataAfterCalculateAndFilter(data, runtimeEntity);

            boolean continueNext = dataHandleCallBack.doCallBack(data);
            // Called after the callback, so the delete state is reported even for the row on which
            // reading stops.
            rowObject.notifyRowDeleteState(null == data);
            if (!continueNext) {
                break;
            }
        }
    }

    /**
     * No-op hook called before each row; subclasses may throw InterruptedException to abort the
     * pass.
     */
    protected void checkInterrupted() throws InterruptedException {

    }

    protected abstract Map<String, FieldData> initRowFieldDataMap(IQingUniteDataSet dataSet, RuntimeEntity runtimeEntity) throws Exception;

    protected abstract void bindFieldData(IQingUniteDataSet dataSet, RuntimeEntity runtimeEntity, Map<String, FieldData> rowFieldDataMap) throws Exception;
}
