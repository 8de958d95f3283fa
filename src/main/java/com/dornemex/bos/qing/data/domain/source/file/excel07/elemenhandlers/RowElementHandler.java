/*
 * Frames each row. The start callback opens a fresh cell list in the context for CElementHandler
 * to fill. The end callback hands that list, with a row number, to the context's row data handler
 * if one is set.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RowElementHandler extends ElementHandlerAdapter {
    
    /**
     * Counts the row elements seen by this instance, so the first row is 1, the header row. The
     * count ignores the row's r attribute and is never reset.
     */
    private int rowNum = 0;
    
    @Override
    public void handleStart(Attributes attributes,Excel07SaxReaderContext context) {
        rowNum ++;
        context.setCurrentRowCellList(new ArrayList<CellInfo>());
    }
    
    @Override
    public void handleEnd(Excel07SaxReaderContext context) throws SAXException{
        List<CellInfo> rowCellList = context.getCurrentRowCellList();
        IRowDataHandler rowDataHandler = context.getRowDataHandler();
        if(null != rowDataHandler){
            rowDataHandler.handle(rowNum, rowCellList);
        }
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.ROW_ELEMENT;
    }
}
