package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.FileResult;
import com.dornemex.bos.qing.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.bos.qing.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.util.StringUtils;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * @Classname XlsSheetColumnHandlerImpl
 * @Description Reads the column names or determines the data type of one column
 */
public class XlsSheetColumnHandlerImpl implements XlsSheetContentsHandler {

    /**
     * Domain used to calculate the cell data type
     */
    private IFileSourceDomain fileSourceDomain;

    /**
     * Data query results
     */
    private FileResult fileResult = new FileResult();

    public FileResult getFileResult() {
        return fileResult;
    }

    /**
     * Column number
     */
    private int col;
    /**
     * Value of the cell in the current row of the column
     */
    private String cellValue;
    /**
     * Whether to obtain a column name
     */
    private boolean fetchColunmName;
    /**
     * String constant
     */
    private static final String STRING = "java.lang.String";

    public boolean isFetchColunmName() {
        return fetchColunmName;
    }

    /**
     * col is the zero-based column whose type is sampled. With fetchColunmName set, only the
     * header row is read.
     */
    public XlsSheetColumnHandlerImpl(IFileSourceDomain fileSourceDomain, int col, boolean fetchColunmName) {
        this.fileSourceDomain = fileSourceDomain;
        this.col = col;
        this.fetchColunmName = fetchColunmName;
    }

    /**
     * Handling a line of data
     *
     * @param thisRow the line number
     */
    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        // Once the header row ends, reading stops by throwing. Callers must treat
        // ExcelReadEndException as a normal end.
        if (thisRow == 0 && fetchColunmName) {//No longer read backend records when reading column names
            throw new ExcelReadEndException();
        }
        if (thisRow > 0) {//Start processing from row 1
            // Types collect across rows in the thread cache set, so the set holds every type seen
            // in the column so far.
            String type = fileSourceDomain.calculateType2(cellValue);
            if (!StringUtils.isBlank(type)) {
                ThreadCache.getDataTypeSet().add(type);
            }
            // Once any value reads as a string, the column type cannot narrow any further, so the
            // rest of the sheet is skipped.
            if (ThreadCache.getDataTypeSet().contains(STRING)) {//Set to string type and terminate processing
                throw new ExcelReadEndException();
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
        // Type sampling uses only data rows. Column names come only from row 0.
        if (thisColumn == col && !fetchColunmName && thisRow > 0) { //获取类型时使用
            cellValue = content;
        }
        if (thisRow == 0 && fetchColunmName) {//获取列名时使用
            fileResult.getColIndexAndNameMap().put(thisColumn, content);
        }
    }


}
