package com.dornemex.bos.qing.data.domain.source.file.handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingRowDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.MulRKRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SharedValueRecordBase;
import org.apache.poi.hssf.record.StringRecord;

/**
 * Passes every record on to the child and adds dummy records for what an xls file leaves out: a
 * missing row, a missing cell before a cell, and the end of each row (empty rows included). Multi
 * blank and multi number records are passed on as single cells. A non-zero return code of the
 * child stops the parse and is returned.
 */
public class AbortableMissingRecordAwareHSSFListener extends AbortableHSSFListener {

    private final AbortableHSSFListener childListener;

    /**
     * Last row record seen in the current sheet
     */
    private int lastRowRow;
    /**
     * Row and column of the last cell seen in the current sheet
     */
    private int lastCellRow;
    private int lastCellColumn;
    /**
     * Last row whose end has been passed on
     */
    private int endedRow;

    public AbortableMissingRecordAwareHSSFListener(AbortableHSSFListener childListener) {
        this.childListener = childListener;
        resetCounts();
    }

    @Override
    public short abortableProcessRecord(Record record) throws HSSFUserException {
        List<CellValueRecordInterface> cells = toCells(record);
        if (cells == null) {
            short code = 0;
            if (record instanceof BOFRecord) {
                int type = ((BOFRecord) record).getType();
                if (type == BOFRecord.TYPE_WORKBOOK || type == BOFRecord.TYPE_WORKSHEET) {
                    resetCounts();
                }
            } else if (record instanceof RowRecord) {
                int rowNumber = ((RowRecord) record).getRowNumber();
                for (int r = lastRowRow + 1; r < rowNumber && code == 0; r++) {
                    code = childListener.abortableProcessRecord(new MissingRowDummyRecord(r));
                }
                lastRowRow = Math.max(lastRowRow, rowNumber);
            } else if (!(record instanceof StringRecord) && !(record instanceof SharedValueRecordBase)) {
                // The first record after the cells (the strings and shared values of formulas
                // excepted) ends the last row
                code = endLastRow();
            }
            return code != 0 ? code : childListener.abortableProcessRecord(record);
        }
        for (CellValueRecordInterface cell : cells) {
            short code = beforeCell(cell.getRow(), cell.getColumn());
            if (code == 0) {
                code = childListener.abortableProcessRecord((Record) cell);
            }
            if (code != 0) {
                return code;
            }
        }
        return 0;
    }

    /**
     * The cells a record holds, or null when it is not a cell record
     */
    private static List<CellValueRecordInterface> toCells(Record record) {
        List<CellValueRecordInterface> cells = null;
        if (record instanceof CellValueRecordInterface) {
            cells = new ArrayList<CellValueRecordInterface>(1);
            cells.add((CellValueRecordInterface) record);
        } else if (record instanceof MulBlankRecord) {
            MulBlankRecord mbr = (MulBlankRecord) record;
            cells = new ArrayList<CellValueRecordInterface>(mbr.getNumColumns());
            for (int j = 0; j < mbr.getNumColumns(); j++) {
                BlankRecord br = new BlankRecord();
                br.setRow(mbr.getRow());
                br.setColumn((short) (mbr.getFirstColumn() + j));
                br.setXFIndex(mbr.getXFAt(j));
                cells.add(br);
            }
        } else if (record instanceof MulRKRecord) {
            MulRKRecord mrk = (MulRKRecord) record;
            cells = new ArrayList<CellValueRecordInterface>(mrk.getNumColumns());
            for (int j = 0; j < mrk.getNumColumns(); j++) {
                NumberRecord nr = new NumberRecord();
                nr.setRow(mrk.getRow());
                nr.setColumn((short) (mrk.getFirstColumn() + j));
                nr.setXFIndex(mrk.getXFAt(j));
                nr.setValue(mrk.getRKNumberAt(j));
                cells.add(nr);
            }
        }
        return cells;
    }

    /**
     * On a new row, ends the previous row and the empty rows between; then fills the missing
     * cells before this one.
     */
    private short beforeCell(int row, int column) throws HSSFUserException {
        short code = 0;
        if (row != lastCellRow) {
            for (int r = endedRow + 1; r < row && code == 0; r++) {
                code = childListener.abortableProcessRecord(
                        new LastCellOfRowDummyRecord(r, r == lastCellRow ? lastCellColumn : -1));
                endedRow = r;
            }
            lastCellRow = row;
            lastCellColumn = -1;
        }
        for (int c = lastCellColumn + 1; c < column && code == 0; c++) {
            code = childListener.abortableProcessRecord(new MissingCellDummyRecord(row, c));
        }
        lastCellColumn = Math.max(lastCellColumn, column);
        return code;
    }

    private short endLastRow() throws HSSFUserException {
        if (lastCellRow > endedRow) {
            endedRow = lastCellRow;
            return childListener.abortableProcessRecord(new LastCellOfRowDummyRecord(lastCellRow, lastCellColumn));
        }
        return 0;
    }

    private void resetCounts() {
        lastRowRow = -1;
        lastCellRow = -1;
        lastCellColumn = -1;
        endedRow = -1;
    }
}
