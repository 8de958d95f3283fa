/*
 * Reads tabular data from a Java class named by an OpenAPI source: the source URL is decoded into
 * a class name, and that class is loaded reflectively and instantiated as an ITableDataProvider.
 * The provider supplies the table structure for design time, a row count, and rows fetched in
 * 2000-row pages. In the count, preview and extraction paths, each fetched row goes through the
 * same inherited pipeline: raw array to row map, filtering, column-to-row expansion, then
 * calculation and a final filter, with a null result at any stage dropping the row. Each public
 * method builds its own provider instance, so no provider state is shared between calls. Provider
 * failures are rethrown as OpenAPIException, mostly with code 2062200 and the stack trace as text.
 */
package com.dornemex.bos.qing.data.domain.source.api;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.api.constant.OpenAPIConstant;
import com.dornemex.bos.qing.data.domain.source.api.parser.ProgramDataSetResultParseTool;
import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.api.APITable;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * OpenAPI-程序数据集领域单元
 */
public class ProgramDataSetSourceDomain extends AbstractOpenAPISourceDomain {

    /**
     * Returns a new domain object on every call; the class declares no fields of its own.
     */
    public static ProgramDataSetSourceDomain newInstance() {
        return new ProgramDataSetSourceDomain();
    }

    /**
     * Checks only that the class named by the decoded URL can be loaded, implements
     * ITableDataProvider and can be instantiated. It returns null on success, and any failure
     * surfaces as the OpenAPIException thrown by getTableDataProvider.
     */
    @Override
    public String openAPIInitialCheck(QingContext qingContext, AbstractSource source) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource) source;
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        // The provider is discarded; the call is made only for its checks and exceptions.
        getTableDataProvider(className);
        return null;
    }

    /**
     * Passes a null associate name when building the design-time object, then derives the usable
     * entities from that object.
     */
    @Override
    public AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source) throws OpenAPIException {
        DesigntimeDataObject designtimeDataObject = getDesigntimeDataObject(qingContext, source, null);
        return ProgramDataSetResultParseTool.getUsableEntities(designtimeDataObject);
    }

    /**
     * Creates a fresh provider and asks it for its table structure, which the parse tool turns
     * into the design-time object for this source and associate name.
     */
    @Override
    public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source,
            String associateName) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource) source;
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        APITable apiTable = null;
        try {
            // Any exception from the provider's getTableStructure, checked or not, becomes code
            // 2062200 carrying the stack trace text.
            apiTable = tableDataProvider.getTableStructure();
        } catch (Exception e) {
            throw new OpenAPIException(2062200
                    , StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        return ProgramDataSetResultParseTool.getDesigntimeDataObject(apiTable, openAPISource, associateName);
    }

    /**
     * Returns 0 when no runtime parameters can be built. Otherwise it uses the provider's raw
     * count directly or recounts every row through the full pipeline.
     */
    @Override
    public long getDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws OpenAPIException {

        OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
        if (runtimeParams == null) {
            return 0;
        }
        OpenAPISource openAPISource = (OpenAPISource) runtimeEntity.getSource();
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        Long noFilterRowCount = 0L;
        try {
            noFilterRowCount = tableDataProvider.getRowCount();
        } catch (Exception e) {
            throw new OpenAPIException(2062200
                    , StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        IRuntimeFilter pushdownableFilter = runtimeEntity.getPushdownableFilter();
        IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
        List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
        List<ColumnToRowProperty> unionColumnToRowProperties = null;
        // The extract context is optional; without it only the entity's own column-to-row
        // properties are considered.
        if (runtimeEntity.getEntityExtractContext() != null) {
            unionColumnToRowProperties = runtimeEntity.getEntityExtractContext().getColumnToRowProperties();
        }
        // Takes the fast path only when isNotEmpty is false for both column-to-row lists and each
        // filter is absent or invalid. Then no row can be removed or expanded, so the provider's
        // count is exact.
        if (!CollectionUtils.isNotEmpty(unionColumnToRowProperties)
                && !CollectionUtils.isNotEmpty(columnToRowProperties)
                && (pushdownableFilter == null || pushdownableFilter.isInvalid())
                && (unPushdownableFilter == null || unPushdownableFilter.isInvalid())) {
            //不需要计算过滤和转换
            return noFilterRowCount;
        } else {
            // Any filter or conversion makes the raw count unreliable, because rows can be dropped
            // or multiplied, so every page is read and counted.
            return getHasFilterRowCount(noFilterRowCount, runtimeEntity, runtimeParams, tableDataProvider);
        }
    }

    /**
     * Counts output rows rather than source rows: one source row that column-to-row expands into
     * three surviving rows adds 3. The cost is a full read of every page.
     */
    private long getHasFilterRowCount(long noFilterRowCount, RuntimeEntity runtimeEntity,
            OpenAPIRuntimeInfo runtimeParams, ITableDataProvider tableDataProvider) throws OpenAPIException {
        long hasFilterRowCount;
        Integer limit = 2000;
        // Ceiling division. For example, 4500 rows gives 4500/2000 = 2, and the remainder 500 adds
        // 1, so 3 pages; 4000 rows gives exactly 2. A count of 0 gives 0 pages and a result of 0.
        long maxPageNumber = noFilterRowCount / limit.intValue()
                + (noFilterRowCount % limit.intValue() == 0 ? 0 : 1);
        String selectedFields = getSelectedFields(runtimeEntity);
        hasFilterRowCount = 0;
        // Page numbers start at 1 and are passed to the provider together with the 2000-row limit
        // and the selected field list.
        for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {
            List<Object[]> data = tableDataProvider.getData(pageNumber, limit, selectedFields);
            for (Object[] objArr : data) {
                Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
                if (oneRowMap != null) {
                    Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, oneRowMap);
                    if (innerFilterRowMap == null) {
                        continue;
                    }
                    //进行columnToRow转换并计算
                    DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
                    // The filter result only decides whether the row continues; the conversion
                    // receives the unfiltered row map.
                    List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                            if (calculatedRowData != null) {
                                hasFilterRowCount++;
                            }
                        }
                    }
                }
            }
        }
        return hasFilterRowCount;
    }

    /**
     * Collects output rows until exactly `rows` have been gathered. If `rows` is zero or negative,
     * the size check never matches, so every page is read and all surviving rows are returned.
     */
    @Override
    public PreviewDataModel getPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int rows)
            throws OpenAPIException {
        List<Object[]> data = new ArrayList<Object[]>();
        OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
        if (runtimeParams == null) {
            // An empty preview is returned when runtime parameters cannot be built.
            return new PreviewDataModel(data);
        }
        OpenAPISource openAPISource = (OpenAPISource) runtimeEntity.getSource();
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        String selectedFields = getSelectedFields(runtimeEntity);
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        Long rowCount = getRowCount(tableDataProvider);
        Integer limit = 2000;
        // Uses the same 2000-row paging as the count path, so a count of 2001 gives 2 pages.
        long maxPageNumber = rowCount / limit.intValue() + (rowCount % limit.intValue() == 0 ? 0 : 1);
        try {
            for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {
                List<Object[]> onePageData = tableDataProvider.getData(pageNumber, limit, selectedFields);
                for (Object[] objArr : onePageData) {
                    Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
                    //过滤
                    Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, oneRowMap);
                    if (innerFilterRowMap == null) {
                        continue;
                    }
                    //进行columnToRow转换并计算
                    DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
                    // Unlike the count and extraction paths, the preview expands the map returned
                    // by the filter.
                    List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                            if (calculatedRowData != null) {
                                // The preview passes true to getOutputData, while extraction
                                // passes false.
                                data.add(getOutputData(calculatedRowData, runtimeEntity, true));
                                // Returns as soon as the requested number of rows is reached, so
                                // remaining pages are never fetched.
                                if (data.size() == rows) {
                                    return new PreviewDataModel(data);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Wraps everything thrown inside the paging loop as code 2062200, including failures
            // from the inherited row helpers, not only from the provider.
            throw new OpenAPIException(2062200
                    , StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        return new PreviewDataModel(data);
    }

    /**
     * Wraps the extraction in a trace span that records this method's name and the table's name
     * and alias, with localized labels. The finally block closes the span whether extraction
     * returns or throws.
     */
    @Override
    public String extractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor) throws DataSourcePersistenceException, AbstractSourceException,
            AbstractQingIntegratedException, InterruptedException {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create(Messages.getMLS("openAPIDataSet", "OpenAPI-程序数据集数据表[",
                    Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数",  Messages.ProjectName.QING_DATA));
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
            traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
            traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());
            OpenAPISource openAPISource = (OpenAPISource) runtimeEntity.getSource();
            String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
            ITableDataProvider tableDataProvider = getTableDataProvider(className);
            Long rowCount = getRowCount(tableDataProvider);
            return extractDataAnalysis(rowCount, className, dataSourceWriter, runtimeEntity, progressProcessor,
                    tableDataProvider);
        } finally {
            TracerUtil.close(traceSpan);
        }
    }

    /**
     * Turns any exception from the provider's getRowCount into code 2062200.
     */
    private Long getRowCount(ITableDataProvider tableDataProvider) throws OpenAPIException {
        try {
            return tableDataProvider.getRowCount();
        } catch (Exception e) {
            throw new OpenAPIException(2062200
                    , StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }

    /**
     * Streams every surviving output row into the writer, page by page, and returns null on every
     * path. It also measures both the total wall time and the time spent inside the provider's
     * getData calls.
     */
    private String extractDataAnalysis(long rowCount, String className, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor, ITableDataProvider tableDataProvider) throws OpenAPIException, DataSourcePersistenceException, InterruptedException {
        long begin = System.currentTimeMillis();
        // Accumulates only the time spent in provider fetches, not in filtering or writing; it is
        // reported in the finally block.
        long cost = 0L;
        try {
            Integer limit = 2000;
            long maxPageNumber = rowCount / limit.intValue()
                    + (rowCount % limit.intValue() == 0 ? 0 : 1);
            // Runtime parameters are built after the page count. When they are null, nothing is
            // written, but the finally block still logs and traces.
            OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
            if (runtimeParams == null) {
                return null;
            }
            String selectedFields = getSelectedFields(runtimeEntity);
            for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {
                List<Object[]> data = null;
                try {
                    long s = System.currentTimeMillis();
                    data = tableDataProvider.getData(pageNumber, limit, selectedFields);
                    cost += (System.currentTimeMillis() - s);
                } catch (Exception e) {
                    throw new OpenAPIException(2062200
                            , StackTraceUtil.getStackTrace(e.fillInStackTrace()));
                }
                // Every page except the last must have a size within OpenAPIConstant's
                // MIN_PAGESIZE to MAX_PAGESIZE range, while the last page may be partial. For
                // example, 1500 rows returned for page 1 of 3 raises code 2062101.
                if (pageNumber != maxPageNumber && (data.size() < OpenAPIConstant.MIN_PAGESIZE || data.size() > OpenAPIConstant.MAX_PAGESIZE)) {
                    throw new OpenAPIException(2062101, "2062101: PageSize it has to be between 2000 and 20000");
                }
                for (Object[] objArr : data) {
                    Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
                    if (oneRowMap != null) {
                        //过滤
                        Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, oneRowMap);
                        if (innerFilterRowMap == null) {
                            continue;
                        }
                        //进行columnToRow转换并计算
                        DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
                        List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
                        if (CollectionUtils.isNotEmpty(rowDataList)) {
                            for (Map<String, Object> rowMap : rowDataList) {
                                Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                                // dealOneRow counts every expanded row, including those later
                                // dropped by calculation and filtering, whereas writeOneRow counts
                                // only rows actually written.
                                if (progressProcessor != null) {
                                    progressProcessor.dealOneRow();
                                }
                                if (calculatedRowData != null) {
                                    Object[] oneRowData = getOutputData(calculatedRowData, runtimeEntity, false);
                                    dataSourceWriter.writeData(oneRowData);
                                    if (progressProcessor != null) {
                                        progressProcessor.writeOneRow();
                                        // The limit is checked after each written row; returning
                                        // here stops all further pages, and the finally block
                                        // still runs.
                                        if (progressProcessor.isDataLimit()) {
                                            return null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        } finally {
            // The log reports whole seconds by integer division, so 2999 ms is logged as 2. A
            // separate trace span is then created and closed with the accumulated fetch cost.
            long end = System.currentTimeMillis();
            LogUtil.info("程序数据集: " + className + "总共耗时"
                    + (end - begin) / 1000 + "秒");
            TraceSpan traceSpan = TracerUtil.create(Messages.getMLS("programDataSetCount", "程序数据集第三方取数（总）",  Messages.ProjectName.QING_DATA));
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".getData");
            TracerUtil.close(traceSpan, cost);
        }
    }
    
    /**
     * Loads the class with this class's loader and initialize set to false, so static
     * initialization waits until newInstance. A class that does not implement ITableDataProvider
     * gives code 2062100, which is not caught by the handlers below. A missing class gives
     * 2062201, and instantiation or access failures give 2062200 with a prefixed message.
     */
    private static ITableDataProvider getTableDataProvider(String className) throws OpenAPIException {
        try {
            Class<?> clazz = Class.forName(className, false, ProgramDataSetSourceDomain.class.getClassLoader());
            if (!ITableDataProvider.class.isAssignableFrom(clazz)) {
                throw new OpenAPIException(2062100);
            }
            // Requires an accessible no-argument constructor. Exceptions thrown by the constructor
            // itself are not among the caught types, so they propagate as thrown.
            return clazz.asSubclass(ITableDataProvider.class).newInstance();
        } catch (ClassNotFoundException e) {
            throw new OpenAPIException(2062201, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        } catch (InstantiationException e) {
            throw new OpenAPIException(2062200
                    , "InstantiationException:" + StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        } catch (IllegalAccessException e) {
            throw new OpenAPIException(2062200
                    , "IllegalAccessException:" + StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        
    }
}
