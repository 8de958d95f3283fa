/*
 * Reads binary .xls workbooks through the POI event API via Excel03Parser, keeping results in the
 * base-class cache fields so repeated calls skip parsing. Sheet names and merged regions come from
 * listeners on an HSSFRequest parsed by file path. Column names, column types, preview rows and
 * row counts come from sheet handlers run over a newly opened stream, limited to the table named
 * at construction. topNRow and getTotalRowCount call getColIndexNameMap and getMergeRegion first,
 * so both caches are filled before the content pass. Most metadata methods log and swallow
 * AbstractDataSourceException and leave the cache unchanged.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import com.dornemex.bos.qing.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsColumnNameHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsColumnTypeListener;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsMergeCellsListener;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsRowCountHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsSheetContentsHandlerImpl;
import com.dornemex.bos.qing.data.domain.source.file.handler.XlsSheetNameListener;
import com.dornemex.bos.qing.data.domain.source.file.parser.Excel03Parser;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.HSSFRequest;

/**
 * Excel 2003 model to encapsulate related Excel 2003 methods.
 */
public class Excel03Model extends AbstractFileModel {

    public Excel03Model(final String path) {
        super(path);
    }

    public Excel03Model(final String path, final String tableName) {
        super(path, tableName);
    }

    public Excel03Model(final String path, final String tableName, final int topN) {
        super(path, tableName, topN);
    }

    /**
     * Only the null check guards the cache, so the sheet list is parsed at most once per instance
     * unless setTableNames is called with null.
     */
    public List<String> getTableNames() throws AbstractSourceException {
        if (null != tableNames) {
            return tableNames;
        }
        final HSSFRequest request = new HSSFRequest();
        // 使用监听器，只获得 table name (BoundSheet record)
        final XlsSheetNameListener listener = new XlsSheetNameListener();
        // The listener is registered for this one record id, so the parser delivers no other
        // records to it.
        request.addListener(listener, (short) 133);
        // 解析器
        Excel03Parser.parse(getPath(), request);
        setTableNames(listener.getSheetNames());
        return tableNames;
    }

    /**
     * Only null counts as uncached, so an empty map is kept. If parsing fails the field stays
     * null, null is returned, and the next call parses again.
     */
    @Override
    public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
        // 可以放到初始化的时候，去初始化该属性
        if (null != colIndexNameMap) {
            return colIndexNameMap;
        }

        final XlsColumnNameHandler handler = new XlsColumnNameHandler();
        final InputStream in = getFileInputStream(getPath());

        try {
            Excel03Parser.parse(handler, in, this.getTableName());
            setColIndexNameMap(handler.getColIndexAndNameMap());
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(in);
        }
        return colIndexNameMap;
    }

    /**
     * One listener receives four record kinds and is given the table name; its result is cached
     * like the column name map, null meaning not yet read.
     */
    public Map<String, String> getMergeRegion() throws AbstractSourceException {

        if (null != mergeCells) {
            return mergeCells;
        }

        final HSSFRequest request = new HSSFRequest();
        final XlsMergeCellsListener mergeCellsListener = new XlsMergeCellsListener(getTableName());
        // 添加监听器: BoundSheet, BOF, SST, MergeCells records
        request.addListener(mergeCellsListener, (short) 133);
        request.addListener(mergeCellsListener, (short) 2057);
        request.addListener(mergeCellsListener, (short) 252);
        request.addListener(mergeCellsListener, (short) 229);
        // 解析器
        Excel03Parser.parse(getPath(), request);
        // 获取结果
        setMergeCells(mergeCellsListener.getMergeCells());
        return mergeCells;
    }

    /**
     * Unlike the other caches, an empty map counts as uncached, so a sheet that yields no types is
     * parsed again on every call. On failure the previous null or empty value is returned.
     */
    @Override
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        // 可以放到初始化的时候，去初始化该属性
        if (null != colTypeMap && colTypeMap.size() > 0) {
            return colTypeMap;
        }

        // The handler receives the file source domain and topN; a model built without topN passes
        // 0.
        final XlsSheetContentsHandler handler = new XlsColumnTypeListener(getFileSourceDomain(), getTopN());
        final InputStream in = getFileInputStream(getPath());

        try {
            Excel03Parser.parse(handler, in, this.getTableName());
            colTypeMap = ((XlsColumnTypeListener) handler).getColumnType();
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(in);
        }
        return colTypeMap;
    }

    /**
     * Goes from position to name through getColIndexNameMap, then from name to type set through
     * getColTypeMap, so either call may trigger a parse. caculateColumnType picks the final type
     * from the set.
     */
    @Override
    public String getColType(final int colIndex) throws AbstractSourceException {
        final String colName = getColIndexNameMap().get(colIndex);
        final Set<String> colTypeSet = getColTypeMap().get(colName);
        return AbstractFileSourceDomain.caculateColumnType(colTypeSet);
    }

    /**
     * The handler collects rows as they are parsed and is itself returned as the ResultContent.
     * There is no catch here, so parser exceptions reach the caller; the stream is still closed in
     * finally.
     */
    @Override
    public ResultContent topNRow(final RunningTimeParams params, final ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException {
        final XlsSheetContentsHandlerImpl handler = new XlsSheetContentsHandlerImpl(params, getColIndexNameMap(),
                getMergeRegion(), progressProcessor);
        final InputStream in = getFileInputStream(getPath());
        try {
            Excel03Parser.parse(handler, in, this.getTableName());
        } finally {
            CloseUtil.close(in);
        }
        return handler;
    }

    /**
     * If parsing fails, the error is logged and the count the handler reached before the failure
     * is returned.
     */
    @Override
    public int getTotalRowCount(final RunningTimeParams params) throws AbstractSourceException {
        final XlsRowCountHandler handler = new XlsRowCountHandler(params, getMergeRegion(), getColIndexNameMap());
        final InputStream in = getFileInputStream(getPath());

        try {
            Excel03Parser.parse(handler, in, this.getTableName());
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(in);
        }
        return handler.getRowCount();
    }
}
