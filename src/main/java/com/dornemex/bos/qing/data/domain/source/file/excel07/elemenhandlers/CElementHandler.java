/*
 * Builds one CellInfo per c element and places it in the current row when the element closes. The
 * start callback creates the cell from its t attribute, and the v or t handlers then set its text.
 * The end callback pads skipped columns with empty cells, parses the text, and adds the cell. A
 * cell inside a merge range takes the parsed top-left cell of that range instead of its own value.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellFactory;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.EmptyCellInfo;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;

public class CElementHandler extends ElementHandlerAdapter {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        CellDataType cellDataType = CellDataType.of(attributes.getValue(IElementHandler.T_ATTR));
        CellInfo cellInfo = CellFactory.createCellInfo(cellDataType, attributes, context);
        context.setCurrentCell(cellInfo);
    }

    private void fillBlankCell(Excel07SaxReaderContext context) {
        CellInfo currentCell = context.getCurrentCell();
        
        // 补全上一个单元格与当前单元格之间的空白单元格
        int length = context.getColSize();
        // Starts from the column of the last cell already added, or from 0 when there is none. So
        // a first cell at column 3 gets empties at columns 1 and 2, and a last cell at 2 followed
        // by a current cell at 5 yields empties at 3 and 4.
        int preColIndex = length == 0 ? 0 : context.getCell(length-1).getCol();
        for (int index = preColIndex + 1; index <= currentCell.getCol() - 1; index++) {
            EmptyCellInfo emptyCellInfo = new EmptyCellInfo();
            emptyCellInfo.setLocation(currentCell.getRow(), index);
            context.addNewCell(emptyCellInfo);
        }
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        CellInfo cell = context.getCurrentCell();
        MergeCellRange cellRange = context.getMergeCellRange(cell.getRow(), cell.getCol());
        if (null == cellRange) {
            //不属于合并单元格
            fillBlankCell(context);
            cell.initRawValue(context.getSharedStringsTable());
            context.addNewCell(cell);
            return;
        }
        //合并区域首列的单元格
        if(cellRange.getFirstCol() == cell.getCol()){
            // Only the first column of a merge range pads the gap; other columns of the range add
            // no empties before themselves.
            fillBlankCell(context);
        }
        //处理合并单元格
        processMergeCell(context, cell, cellRange);
    }

    private void processMergeCell(Excel07SaxReaderContext context, CellInfo cell, MergeCellRange cellRange) {
        if(isFirstMergeCell(cellRange, cell)){
            cell.initRawValue(context.getSharedStringsTable());
            cellRange.setCellInfo(cell);
            context.addNewCell(cell);
            return;
        }
        //非首个合并单元格，拷贝首个单元格的值
        CellInfo copyMergeCellInfo = cellRange.getCellInfo().createCopy(false);
        copyMergeCellInfo.setLocation(cell.getRow(), cell.getCol());
        // The copy replaces the current cell so that the context's current cell is the one
        // actually added to the row.
        context.setCurrentCell(copyMergeCellInfo);
        context.addNewCell(copyMergeCellInfo);
    }

    private boolean isFirstMergeCell(MergeCellRange cellRange, CellInfo cell) {
        return  cellRange.getFirstCol() == cell.getCol()
                && cellRange.getFirstRow() == cell.getRow();
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.C_ELEMENT;
    }

}
