/*
 * Reads .xlsx workbooks by handing every query to one Excel07Parser, built in the constructor from
 * the file's local filesystem path. Construction therefore throws if the file cannot be resolved.
 * No results are cached here; each call asks the parser again with the table name given at
 * construction. Most failures are logged and replaced by defaults: an empty column map,
 * "java.lang.String" as the type, or a row count of 0. getColTypeMap is deprecated and always
 * empty; types are served per column by getColType.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import com.dornemex.bos.qing.data.domain.source.file.parser.Excel07Parser;
import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Excel07Model extends AbstractFileModel {

    /**
     * Built once per model and used by every query method; it is given a local path, whereas
     * Excel03Model opens streams.
     */
    private Excel07Parser excel07Parser;

    public Excel07Model(final String path) throws AbstractFileSourceException {
        super(path);
        excel07Parser = new Excel07Parser(this.getFileLocalPath(this.getPath()));
    }

    public Excel07Model(final String path, final String tableName) throws AbstractFileSourceException {
        super(path, tableName);
        excel07Parser = new Excel07Parser(this.getFileLocalPath(this.getPath()));
    }

    public Excel07Model(final String path, final String tableName, final int topN) throws AbstractFileSourceException {
        super(path, tableName, topN);
        excel07Parser = new Excel07Parser(this.getFileLocalPath(this.getPath()));
    }

    @Override
    public List<String> getTableNames() throws AbstractFileSourceException {
        return excel07Parser.getTableNames();
    }

    @Override
    public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
        try {
            // Each call goes back to the parser, and a failure becomes an immutable empty map
            // rather than null.
            return excel07Parser.getColumnIndexMap(getTableName(), null);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return Collections.emptyMap();
    }

    @Override
    @Deprecated
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        return Collections.emptyMap();
    }

    @Override
    public String getColType(final int colIndex) throws AbstractSourceException {
        try {
            // The type map is requested again for each column with the current topN. The String
            // default applies only when an exception is caught, not when the index is missing from
            // the map.
            return excel07Parser.getColumeTypeMap(getTableName(), getTopN()).get(colIndex);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return "java.lang.String";
    }

    @Override
    public ResultContent topNRow(final RunningTimeParams params, final ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException {
        // There is no catch here, so parser exceptions reach the caller.
        return excel07Parser.topNRow(getTableName(), params, progressProcessor);
    }

    @Override
    public int getTotalRowCount(final RunningTimeParams params) throws AbstractSourceException {
        try {
            return excel07Parser.getTotalRowCount(getTableName(), params);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        }
        // A failed count returns 0, which callers cannot tell apart from an empty sheet.
        return 0;
    }
}
