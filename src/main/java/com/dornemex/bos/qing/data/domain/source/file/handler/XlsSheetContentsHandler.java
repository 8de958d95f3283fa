package com.dornemex.bos.qing.data.domain.source.file.handler;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * This interface is passed to the xls listener allowing the client code to process the content of the sheet
 */
public interface XlsSheetContentsHandler {

    /**
     * For a row, define the operation to be performed when all elements are processed.
     *
     * @param thisRow the line number
     */
    void endRow(int thisRow) throws HSSFUserException;

    /**
     * Defines the processing time for a single element.
     *
     * @param thisRow    The current line
     * @param currentCol The current column number
     * @param content    Current column content
     */
    void cell(int thisRow, int currentCol, String content);


}
