/*
 * Produces the output rows of a sheet. cell collects each row's values by column name, copying a
 * merged region's value to all cells it covers and parking values for later rows in cacheRows.
 * endRow runs the collected row through the file source domain's filterRow. Each returned row
 * becomes an output array that goes into the preview result until topN rows exist, or else to the
 * data source writer. Reading is stopped by throwing ExcelReadEndException when the preview is
 * full or the progress processor reports its data limit.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.exception.file.hssf.DataSourceExceptionHSSFUserException;
import com.dornemex.bos.qing.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

import com.google.common.collect.Maps;

/**
 * @Classname XlsSheetContentsHandlerImpl
 * @Description XlsSheetContents interface implementation
 * Each line will process data column by column on the line filtering
 * The filtering is successful, and a return to this row of inquiries to data
 */
public class XlsSheetContentsHandlerImpl extends ResultContent implements XlsSheetContentsHandler {
    /**
     * Progress processor
     */
    private ProgressProcessor progressProcessor;
    /**
     * Runtime parameters
     */
    private RunningTimeParams params;

    /**
     * Values of the current row
     */
    private Map<String, String> row = Maps.newHashMap();
    /**
     * Combined rows index
     */
    private Map<String, String> mergeCellsIndex;
    /**
     * Index and column name map
     */
    private Map<Integer, String> colIndexAndNameMap;
    /**
     * Cached rows
     */
    private Map<Integer, Map<String, String>> cacheRows = Maps.newHashMap();

    private Map<Integer, Map<String, Object>> filteredRow = Maps.newHashMap();

    public Map<Integer, Map<String, Object>> getFilteredRow() {
            return filteredRow;
        }

    /**
     * Only the preview results the front data sequence number
     */
    private int topN;

    public XlsSheetContentsHandlerImpl(RunningTimeParams params, Map<Integer, String> colIndexAndNameMap, Map<String, String> mergeCellsIndex, ProgressProcessor progressProcessor) {
        this.params = params;
        this.topN=params.getTopN();
        this.colIndexAndNameMap = colIndexAndNameMap;
        this.mergeCellsIndex = mergeCellsIndex;
        this.progressProcessor = progressProcessor;
    }

    /**
     * Handling a line of data
     */
    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        int previewSize = getPreviewResultSize();
        // Once the preview holds topN rows, reading stops by throwing ExcelReadEndException, with
        // or without a runtime filter.
        if (topN==previewSize && params.getRuntimeFilter() == null) {
            throw new ExcelReadEndException();
        }else if (topN==previewSize && params.getRuntimeFilter() != null) {
            throw new ExcelReadEndException();
        }else{

            List<Map<String, Object>> filterRowList = null;
            try {
                // Row 0 is the header and produces no output; its values are still cleared in
                // finally.
                if (null != params.getRuntimeEntity() && thisRow != 0) {
                    filterRowList = params.getFileSourceDomain().filterRow(thisRow, row, params.getRuntimeFilter(), params.getRuntimeEntity(), this);

                    if(CollectionUtils.isNotEmpty(filterRowList)){
                        for(Map<String, Object> filterRow: filterRowList){
                            Object[] objects = AbstractDataSourceDomain.getOutputData(filterRow, params.getRuntimeEntity(), params.isPreview());
                            if (progressProcessor != null) {
                                // Counted for each filtered row before the preview limit check, so
                                // it also counts a row dropped by the return below.
                                progressProcessor.dealOneRow();
                            }
                            if (params.isPreview()) {
                                if (getPreviewResultSize() >= topN) {
                                    // Returning here still runs the finally block, so the row
                                    // buffer and its cache entry are cleared.
                                    return;
                                } else {
                                    addPreviewResult(objects);
                                }
                            } else {
                                params.getDataSourceWriter().writeData(objects);
                                if (progressProcessor != null) {
                                    progressProcessor.writeOneRow();
                                    if (progressProcessor.isDataLimit()) {
                                        // Aborts the whole read once the progress processor
                                        // reports its limit.
                                        throw new ExcelReadEndException();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (DataSourcePersistenceException e) {
                // Wrapped because endRow may only throw HSSFUserException.
                throw new DataSourceExceptionHSSFUserException(e);
            } catch (InterruptedException e) {
                //因为调度取消而引起的中断，抛出中断异常，I/O操作有可能也会抛中断异常。
                throw new HSSFUserException(e);
            } finally {
                row.clear();
                // key work: colToRow.. Processing selected entity and counting number of bars
                ThreadCache.getRow().clear();
                // Drops this row's cached merged values, whose map may be the one row currently
                // points to.
                cacheRows.remove(thisRow);
            }
        }
    }

    /**
     * Processing a single element
     *
     * @param thisRow    The current line
     * @param thisColumn The current column number
     * @param content    Current column content
     */
    @Override
    public void cell(int thisRow, int thisColumn, String content) {

        if (thisColumn > -1) {
            // If merged values were cached for this row, row switches to that same map object, so
            // earlier propagated values become part of the row.
            Map<String, String> cacheRow = cacheRows.get(thisRow);
            if (cacheRow != null) {
                row = cacheRow;
            }
            // A value already present, e.g. from a merged region above, is not replaced by the
            // empty text of a covered cell.
            if (!row.containsKey(colIndexAndNameMap.get(thisColumn))) {
                this.row.put(colIndexAndNameMap.get(thisColumn), content);
            }

            // Check for merge cell
            String value = mergeCellsIndex.get(thisRow + "-" + thisColumn);
            if (StringUtils.isNotBlank(value)) {
                String[] arr = value.split("-");
                int maxR = Integer.parseInt(arr[0]);
                int maxC = Integer.parseInt(arr[1]);
                for (int r = thisRow; r <= maxR; r++) {
                    // Merged regions that start in header row 0 are not propagated at all.
                    if (thisRow == 0) {
                        break;
                    }
                    for (int c = thisColumn; c <= maxC; c++) {
                        if (thisRow != r) {
                            // Rows below the current one get the value in cacheRows, creating or
                            // extending their map; e.g. value 4-2 at row 2, column 1 fills columns
                            // 1 and 2 of rows 3 and 4 here.
                            Map<String, String> row = cacheRows.get(r);
                            if (row == null) {
                                row = Maps.newHashMap();
                            }
                            row.put(colIndexAndNameMap.get(c), content);
                            cacheRows.put(r, row);
                        } else {
                            // The current row gets the value in every covered column, including
                            // this one.
                            this.row.put(colIndexAndNameMap.get(c), content);
                        }
                    }
                }
            }
        }
    }


}
