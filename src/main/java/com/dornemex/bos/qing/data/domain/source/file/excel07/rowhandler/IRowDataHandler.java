/*
 * Receives each parsed row, numbered from 1, with its cells in column order, and exposes what it
 * accumulated through getHandleResult.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;

import java.util.List;

import org.xml.sax.SAXException;

public interface IRowDataHandler<T> {
    /**
     * 表头行号，行号从1开始
     */
    int HEADER_ROW_NUM = 1;
    
    void handle(int rowNum,List<CellInfo> cells) throws SAXException;
    
    T getHandleResult();
}
