/*
 * Counts the data rows of a sheet as the listener reports cells and row ends, skipping header row
 * 0. With no runtime filter and no column-to-row properties, each row adds one. Otherwise cell
 * gathers the row's values by column name, and endRow hands them to the file source domain's
 * filterRow and adds the number of rows it returns. A merged region's value is copied to every
 * covered cell, with values for later rows held in cacheRows until their endRow.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

import com.google.common.collect.Maps;

/**
 * @Classname XlsRowCountHandler
 * @Description Statistical table rows, and filter
 */
public class XlsRowCountHandler extends ResultContent implements XlsSheetContentsHandler {

    /**
     * Runtime parameters
     */
    private RunningTimeParams params;
    /**
     * Save a column of rows, facilitate the filter directly from row array remove result
     */
    private Map<String, String> row = Maps.newHashMap();
    /**
     * Combined rows index
     */
    private Map<String, String> mergeCellsIndex;
    /**
     * Cached rows
     */
    private Map<Integer, Map<String, String>> cacheRows = Maps.newHashMap();
    /**
     * Index and column name map
     */
    private Map<Integer, String> colIndexAndNameMap;

    private Map<Integer, Map<String, Object>> filteredRow = Maps.newHashMap();

    public Map<Integer, Map<String, Object>> getFilteredRow() {
        return filteredRow;
    }

    /**
     * Total number of rows in the table
     */
    private int rowCount;

    /**
     * mergeCellsIndex maps a region's top-left "row-col" key to its "lastRow-lastCol" corner;
     * colIndexAndNameMap turns column indexes into the names used as row keys.
     */
    public XlsRowCountHandler(RunningTimeParams params, Map<String, String> mergeCellsIndex, Map<Integer, String> colIndexAndNameMap) {
        this.params = params;
        this.mergeCellsIndex = mergeCellsIndex;
        this.colIndexAndNameMap = colIndexAndNameMap;
    }

    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        // Removing the cached entry both merges in values spread from a merged region above and
        // keeps finished rows out of cacheRows; cached values overwrite same-named ones from
        // cells.
        Map<String, String> cachedRow = cacheRows.remove(thisRow);
        if (cachedRow != null) {
            row.putAll(cachedRow);
        }

        // Column-to-row properties on the extract context, like a runtime filter, send the row
        // through filterRow instead of plain counting.
        boolean isNotExistUnionColumnToRow = true;
        EntityExtractContext entityExtractContext = params.getRuntimeEntity().getEntityExtractContext();
        if (entityExtractContext != null) {
            if (CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
                isNotExistUnionColumnToRow = false;
            }
        }

        if (params.getRuntimeFilter() == null && thisRow != 0 && isNotExistUnionColumnToRow) {
            // Column-to-row on the original entity can turn one sheet row into several result
            // rows, so the size of the returned list is added, e.g. a list of 3 adds 3.
            if (CollectionUtils.isEmpty(params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties())) {
                rowCount++;
            } else {
                // column-to-row: process the entity to count the resulting rows
                List<Map<String, Object>> filterRowList = null;
                try {
                    if (null != params.getRuntimeEntity() && thisRow != 0) {
                        filterRowList = params.getFileSourceDomain().filterRow(thisRow, row, params.getRuntimeFilter(), params.getRuntimeEntity(), this);
                        if (CollectionUtils.isNotEmpty(filterRowList)) {
                            rowCount = rowCount + filterRowList.size();
                        }
                    }
                } finally {
                    // Cleared in finally so the next row starts empty even when filterRow throws.
                    row.clear();
                    ThreadCache.getRow().clear();
                }
            }


        } else {
            List<Map<String, Object>> filterRowList = null;
            try {
                // Row 0 is the header and is never counted; an empty or null result adds nothing.
                if (null != params.getRuntimeEntity() && thisRow != 0) {
                    filterRowList = params.getFileSourceDomain().filterRow(thisRow, row, params.getRuntimeFilter(), params.getRuntimeEntity(), this);
                    if (CollectionUtils.isNotEmpty(filterRowList)) {
                        rowCount = rowCount + filterRowList.size();
                    }
                }
            } finally {
                row.clear();
                ThreadCache.getRow().clear();
            }
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public void cell(int thisRow, int thisColumn, String content) {
        if (thisColumn > -1 && thisRow != 0) {
            // 如果没有过滤器，那么统计行数不用操作
            boolean isExistColToRowAndFilter = false;
            if (params.getRuntimeEntity().getUnPushdownableFilter() != null) {

                if (CollectionUtils.isNotEmpty(params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties()) ||
                        (params.getRuntimeEntity().getEntityExtractContext() != null && CollectionUtils.isNotEmpty(params.getRuntimeEntity().getEntityExtractContext().getColumnToRowProperties())))
                    isExistColToRowAndFilter = true;
            }
            // Values are needed only with a runtime filter, or with an unpushdownable filter plus
            // column-to-row properties; otherwise cells are ignored and endRow only counts.
            if (null != params.getRuntimeFilter() || isExistColToRowAndFilter) {
                this.row.put(colIndexAndNameMap.get(thisColumn), content);
                // Check for merge cell
                String value = mergeCellsIndex.get(thisRow + "-" + thisColumn);
                if (StringUtils.isNotBlank(value)) {
                    String[] arr = value.split("-");
                    // E.g. index value 5-3 for the cell at row 2, column 1 covers rows 2 to 5 and
                    // columns 1 to 3: columns 1 to 3 of row 2 go into row, and the same columns of
                    // rows 3 to 5 go into cacheRows.
                    int maxR = Integer.parseInt(arr[0]);
                    int maxC = Integer.parseInt(arr[1]);
                    for (int r = thisRow; r <= maxR; r++) {
                        for (int c = thisColumn; c <= maxC; c++) {
                            if (thisRow == r && thisColumn == c) {
                                this.row.put(colIndexAndNameMap.get(c), content);
                            } else {
                                Map<String, String> row = Maps.newHashMap();
                                // An existing cached map is reused, so several regions reaching
                                // the same later row add to one map.
                                if (cacheRows.containsKey(r)) {
                                    row = cacheRows.get(r);
                                }
                                row.put(colIndexAndNameMap.get(c), content);
                                cacheRows.put(r, row);
                            }
                        }
                    }
                }
            }
        }
    }
}
