/*
 * Reads the rows of a QS file through a QSDataSourceVisitor and serves three callers: extraction
 * into a data source writer, a preview list capped at topN, and a row count. Each public entry
 * first has the file source domain initialise the runtime filter, returns an empty result when the
 * prediction is always false, then fills a RunningTimeParams and passes it with an
 * OperationTypeEnum to readDataFromQSFile. That loop expands each raw row with
 * ColumnToRowDataHandler, renames and converts values to the entity's property names, applies the
 * pushdown and calculated-column filters, and then writes, collects or counts the output array.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileAccessException;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * QS文件数据源领域层
 */
public class QSFileSourceDomain {

    /**
     * Chooses what readDataFromQSFile does with each row that survives filtering: PREVIEWDATA adds
     * it to the result list, EXTRACTDATA sends it to the writer, GETCOUNT only increments the
     * returned count.
     */
    enum OperationTypeEnum {
        PREVIEWDATA, EXTRACTDATA, GETCOUNT;
    }

    /**
     * Wraps the whole extraction in a trace span named after the entity alias; returns null both
     * when the filter can never match and after a normal run, because the private overload always
     * returns null.
     */
    public String extractDataFromQSFile(AbstractFileSourceDomain fileSourceDomain, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor newProgress, IQingFileVisitor qingFileVisitor)
                    throws DataSourcePersistenceException, InterruptedException, AbstractSourceException {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create(Messages.getMLS("readDataTable", "读取数据表[", Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias()
                            + Messages.getMLS("flatDataChangeFile", "]平面数据转换文件", Messages.ProjectName.QING_DATA));
            traceSpan.addClassMethodAttribute(getClass().getName() + ".extractDataFromQSFile");

            traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
            traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());

            // When the prediction is always false the QS file is never opened and no rows reach
            // the writer.
            RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(runtimeEntity);
            if (prediction.isAlwaysFalse()) {
                return null;
            }
            // Read only after initRuntimeFilter has run on the same entity, so the filter reflects
            // that initialisation.
            IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

            RunningTimeParams runningTimeParams = new RunningTimeParams();
            runningTimeParams.setRuntimeFilter(iRuntimeFilter);
            runningTimeParams.setRuntimeEntity(runtimeEntity);
            runningTimeParams.setDataSourceWriter(dataSourceWriter);
            runningTimeParams.setPreview(false);
            // Only PREVIEWDATA consults topN in readDataFromQSFile, so this value does not limit
            // extraction.
            runningTimeParams.setTopN(-2);
            runningTimeParams.setFileSourceDomain(fileSourceDomain);
            return this.extractDataFromQSFile(runningTimeParams, newProgress, qingFileVisitor);
        } finally {
            // Runs on the early return and on exceptions too; traceSpan is still null here if
            // TracerUtil.create threw.
            TracerUtil.close(traceSpan);
        }
    }

    /**
     * Collects at most topN filtered rows; persistence and interruption failures from the read are
     * rethrown as FileSourceFileAccessException, so callers see only AbstractSourceException.
     */
    public PreviewDataModel previewDataFromQSFile(AbstractFileSourceDomain fileSourceDomain, RuntimeEntity runtimeEntity, int topN, IQingFileVisitor qingFileVisitor) throws AbstractSourceException {
        List<Object[]> result = new ArrayList();
        RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return new PreviewDataModel(result);
        }
        RunningTimeParams runningTimeParams = new RunningTimeParams();
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        runningTimeParams.setRuntimeFilter(iRuntimeFilter);
        runningTimeParams.setRuntimeEntity(runtimeEntity);
        runningTimeParams.setSource(runtimeEntity.getSource());
        runningTimeParams.setTopN(topN);
        // This flag reaches AbstractDataSourceDomain.getOutputData when each output array is
        // built.
        runningTimeParams.setPreview(true);
        runningTimeParams.setFileSourceDomain(fileSourceDomain);
        try {
            this.readDataFromQSFile(runningTimeParams, null, result, OperationTypeEnum.PREVIEWDATA, qingFileVisitor);
        } catch (DataSourcePersistenceException e) {
            throw new FileSourceFileAccessException(e);
        } catch (InterruptedException e) {
            throw new FileSourceFileAccessException(e);
        }
        return new PreviewDataModel(result, null);

    }

    /**
     * progressProcessor may be null, in which case rows are written without progress tracking or a
     * data limit.
     */
    private String extractDataFromQSFile(RunningTimeParams runningTimeParams, ProgressProcessor progressProcessor, IQingFileVisitor qsFile)
                    throws DataSourcePersistenceException,
                    InterruptedException, AbstractSourceException {
        // Reading a QS file gives no warning text.
        this.readDataFromQSFile(runningTimeParams, progressProcessor, null, OperationTypeEnum.EXTRACTDATA, qsFile);
        return null;
    }

    /**
     * Counts rows that pass both filters, after column-to-row expansion, so one file row can add
     * several to the count.
     */
    public long getDataCountFromQSFile(AbstractFileSourceDomain fileSourceDomain, RuntimeEntity runtimeEntity, IQingFileVisitor qingFileVisitor) throws AbstractSourceException {
        RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return 0;
        }
        // Passed to the reader, but in GETCOUNT mode no row is added to it.
        List<Object[]> result = new ArrayList();
        RunningTimeParams runningTimeParams = new RunningTimeParams();
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
        runningTimeParams.setRuntimeFilter(iRuntimeFilter);
        runningTimeParams.setRuntimeEntity(runtimeEntity);
        runningTimeParams.setSource(runtimeEntity.getSource());
        // Ignored in GETCOUNT mode, so every row of the file is counted.
        runningTimeParams.setTopN(-2);
        runningTimeParams.setPreview(true);
        runningTimeParams.setFileSourceDomain(fileSourceDomain);
        try {
            return this.readDataFromQSFile(runningTimeParams, null, result, OperationTypeEnum.GETCOUNT, qingFileVisitor);
        } catch (DataSourcePersistenceException e) {
            throw new FileSourceFileAccessException(e);
        } catch (InterruptedException e) {
            throw new FileSourceFileAccessException(e);
        }
    }

    /**
     * Returns the row count, which is nonzero only in GETCOUNT mode; the other modes deliver rows
     * through the result list or the writer.
     */
    private long readDataFromQSFile(RunningTimeParams runningTimeParams, ProgressProcessor progressProcessor, List<Object[]> result, OperationTypeEnum operationTypeEnum, IQingFileVisitor qsFile)
                    throws DataSourcePersistenceException,
                    AbstractSourceException, InterruptedException {
        long count = 0;
        IDataIterator dataIterator = null;
        try {
            QSDataSourceVisitor qsDataSourceVisitor = new QSDataSourceVisitor(qsFile);
            MetaInfo metaInfo = qsDataSourceVisitor.getMetaInfo();
            // Every field named in the file metadata is requested from the iterator; no column
            // pruning happens here.
            Set<DSFieldKey> fields = new HashSet<>(16);
            List<String> fieldNames = metaInfo.getFieldNames();
            for (int i = 0; i < fieldNames.size(); i++) {
                fields.add(new DSFieldKey(fieldNames.get(i)));
            }
            // Returns before an iterator exists, so the finally block has nothing to close for an
            // empty file.
            if (!qsDataSourceVisitor.hasData()) {
                return 0;
            }
            dataIterator = qsDataSourceVisitor.iterator();
            dataIterator.init(fields, null, null);
            int previewRows = runningTimeParams.getTopN();
            boolean isPreview = operationTypeEnum == OperationTypeEnum.PREVIEWDATA;
            Map<String, String> fieldDisplayNameMap = this.getFieldDisplayNameMap(metaInfo);
            IDataSourceWriter dataSourceWriter = runningTimeParams.getDataSourceWriter();
            DataHandler dataHandler = new ColumnToRowDataHandler();
            // In preview mode reading stops once the result holds topN rows; with topN 3 and three
            // rows collected, no further file row is read.
            while (dataIterator.hasNextRow() && (!isPreview || previewRows > result.size())) {
                Map<String, Object> row = dataIterator.nextRow();
                // A single file row may expand into several rows; an empty or null list skips the
                // file row entirely.
                List<Map<String, Object>> listMap = dataHandler.columnToRow(row, runningTimeParams.getRuntimeEntity());
                if (CollectionUtils.isNotEmpty(listMap)) {
                    for (Map<String, Object> rowMap : listMap) {
                        // Needed because expansion can overshoot the cap: with topN 3, two rows
                        // collected and four expanded rows, the first is kept and the other three
                        // are skipped.
                        if (isPreview && previewRows <= result.size()) {
                            continue;
                        }
                        Object[] oneRowData = doFilterAndGetOutputData(rowMap, runningTimeParams, fieldDisplayNameMap);
                        if (oneRowData != null) {
                            if (isPreview) {
                                result.add(oneRowData);
                            } else if (operationTypeEnum == OperationTypeEnum.EXTRACTDATA) {
                                // dealOneRow is counted before the limit check; when isDataLimit
                                // is true the break leaves only this inner loop, and the while
                                // loop goes on to the next file row.
                                if (progressProcessor != null) {
                                    progressProcessor.dealOneRow();
                                    if (progressProcessor.isDataLimit()) {
                                        break;
                                    }
                                    dataSourceWriter.writeData(oneRowData);
                                    // Recorded only after writeData returns, so a failed write is
                                    // not counted as written.
                                    progressProcessor.writeOneRow();
                                } else {
                                    dataSourceWriter.writeData(oneRowData);
                                }
                            } else if (operationTypeEnum == OperationTypeEnum.GETCOUNT) {
                                count++;
                            }
                        }
                    }
                }
            }
        } catch (DataSourcePersistenceException e) {
            // Persistence and interruption errors pass through unchanged; any other failure,
            // including one from filtering or conversion, is wrapped in
            // FileSourceFileAccessException.
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSourceFileAccessException(e);
        } finally {
            // Closes the iterator on every path after it was created, including the preview
            // cut-off and thrown exceptions.
            if (dataIterator != null)
                dataIterator.close();
        }
        return count;
    }

    /**
     * For each entity property whose name is in the index map, sets its input type from the QS
     * metadata; a property whose input type then differs from its output type is added once to the
     * entity's need-to-change-type list, the indexOf check keeping duplicates out.
     */
    private void refixEntityPropInputType(RuntimeEntity runtimeEntity, MetaInfo qsMeta, Map<String, Integer> fieldNameIndexInMeta) {
        List<RuntimeProperty> properties = runtimeEntity.getAllProperties();

        for (RuntimeProperty rp : properties) {
            Integer fieldIndexInMeta = fieldNameIndexInMeta.get(rp.getName());
            if (null != fieldIndexInMeta) {
                DataType dt = qsMeta.getFieldDataType(fieldIndexInMeta);
                rp.setInputDataType(dt);
                if (rp.getInputDataType() != rp.getOutputDataType()) {
                    List<RuntimeProperty> runtimeProperties = runtimeEntity.getNeedToChangeTypeSelectedPriProperties();
                    if (runtimeProperties.indexOf(rp) == -1) {
                        runtimeProperties.add(rp);
                    }
                }
            }
        }
    }

    /**
     * Returns null to drop a row: when the pushdown filter rejects it, or when the
     * calculated-column filter yields a null or empty map.
     */
    private Object[] doFilterAndGetOutputData(Map<String, Object> rowData, RunningTimeParams runningTimeParams, Map<String, String> fieldDisplayNameMap) {
        Map<String, Object> filterRow = null;
        rowData = this.convertToInputDataType(runningTimeParams, rowData, fieldDisplayNameMap);

        IRuntimeFilter runtimeFiler = runningTimeParams.getRuntimeFilter();
        // Parsed as (filter present and passes) or (no filter), so a missing filter lets every row
        // through.
        if (runtimeFiler != null
                        && runtimeFiler.innerExcuteFilterWtihRawValue(rowData)
                        || runtimeFiler == null) {
            filterRow = runningTimeParams.getFileSourceDomain().filterCalculateColumn(rowData, runningTimeParams.getRuntimeEntity());
        }
        if (MapUtils.isNotEmpty(filterRow)) {
            return AbstractDataSourceDomain.getOutputData(filterRow, runningTimeParams.getRuntimeEntity(), runningTimeParams.isPreview());
        }
        return null;
    }

    /**
     * Re-keys a row from file field names to property names; fields that match no property are
     * dropped from the result.
     */
    private Map<String, Object> convertToInputDataType(RunningTimeParams runningTimeParams, Map<String, Object> rowData, Map<String, String> fieldDisplayNameMap) {
        RuntimeEntity runtimeEntity = runningTimeParams.getRuntimeEntity();
        Map<String, RuntimeProperty> selectedPriAssociatePropertyMap = runtimeEntity.getSelectedPriAssociatePropertyMap();
        Map<String, RuntimeProperty> includeColToRowPropertyMap = runtimeEntity.getOutputPropertyMap();
        Map<String, Object> resultRow = new HashMap<>();
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            String propertyName = entry.getKey();
            RuntimeProperty rp = selectedPriAssociatePropertyMap.get(propertyName);
            // Falls back to the display name with tabs and line breaks replaced, so a header like
            // "Sales\nTotal" still finds the property named "Sales Total".
            if (rp == null) {
                //文件列名可能有变化，带换行符。导致获取不到对应的属性名
                rp = selectedPriAssociatePropertyMap.get(fieldDisplayNameMap.get(propertyName));
            }
            if (rp == null) {
                // Last lookup in the output property map, which covers properties produced by the
                // column-to-row step.
                rp = includeColToRowPropertyMap.get(propertyName);
            }
            if (null != rp) {
                Object value = rowData.get(entry.getKey());

                DataType inputDataType = rp.getInputDataType();
                // Boolean.valueOf yields true only for "true" in any letter case and false for
                // anything else, null included; a non-String value throws ClassCastException,
                // which the reader wraps in FileSourceFileAccessException.
                if (DataType.BOOLEAN == inputDataType) {
                    value = Boolean.valueOf((String) value);
                }
                resultRow.put(rp.getName(), value);
            }
        }
        return resultRow;
    }

    /**
     * Expects the display-name list to be at least as long as the field-name list, since both are
     * read by the same index.
     */
    private Map<String, String> getFieldDisplayNameMap(MetaInfo metaInfo) {
        //字段名到显示名的映射，显示名中的制表符和换行符替换为空格
        List<String> fieldDisplayNames = metaInfo.getFieldDisplayNames();
        List<String> fieldNames = metaInfo.getFieldNames();
        Map<String, String> resultMap = new HashMap<>(16);
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldDisplayName = fieldDisplayNames.get(i);
            // Each run of tabs, CR and LF becomes one space: "Sales\r\n\tTotal" turns into "Sales
            // Total".
            fieldDisplayName = fieldDisplayName.replaceAll("[\t\r\n]+", " ");
            resultMap.put(fieldNames.get(i), fieldDisplayName);
        }
        return resultMap;
    }

}
