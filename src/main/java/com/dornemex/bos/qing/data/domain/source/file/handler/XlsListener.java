/*
 * Turns the record stream of an xls workbook into per-cell strings for one named sheet.
 * BoundSheetRecords and the shared string table are captured from the workbook globals. Each
 * worksheet BOF is then matched to its sheet name by byte-offset order. Only while that sheet is
 * current are cell records converted to row, column and text and passed to handler.cell, with
 * handler.endRow called at each end-of-row dummy record. A string-valued formula spans two
 * records, so its position is held in fields until the following StringRecord.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.util.LocaleUtil;

/**
 * Reads the cells of one target sheet of an xls file and passes them to a handler
 */
public class XlsListener extends AbortableHSSFListener {
    /**
     * Should we output the formula, or the value it has?
     */
    private boolean outputFormulaValues = true;
    /**
     * Shared strings table
     */
    private SSTRecord sstRecord;
    /**
     * Object for format number and date
     */
    private AbortableFormatTrackingHSSFListener formatListener;

    /**
     * Must be set before a number or formula cell of the target sheet arrives, since those cases
     * call into it without a null check.
     */
    public void setFormatListener(AbortableFormatTrackingHSSFListener formatListener) {
        this.formatListener = formatListener;
    }

    /**
     * Index of the sheet currently processed, -1 before the first sheet
     */
    private int sheetIndex = -1;
    /**
     * An arrays for sorting sheet names
     */
    private BoundSheetRecord[] orderedBSRs;
    /**
     * BoundSheets list
     */
    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<>();

    /**
     * Position of a formula whose cached result is a string; its text comes in the next
     * StringRecord, and outputNextStringRecord marks that one is pending.
     */
    private int nextRow;
    private int nextColumn;
    private boolean outputNextStringRecord;

    /**
     * Target sheet name
     */
    private String targetName;
    /**
     * Record the current processing to that name sheet
     */
    private String originalName;
    /**
     * Is it a target sheet
     */
    private boolean isTargetSheet = false;
    /**
     * Format number class used to convert numeric or date type
     */
    private final HSSFDataFormatter _formatter;
    /**
     * Format mode
     */
    private final NumberFormat _defaultFormat;
    /**
     * Handler receiving the cell contents
     */
    private XlsSheetContentsHandler handler;

    public XlsListener(XlsSheetContentsHandler handler, String sheetName) {
        this.targetName = sheetName;
        this._formatter = new HSSFDataFormatter(LocaleUtil.getUserLocale());
        this._defaultFormat = NumberFormat.getInstance(LocaleUtil.getUserLocale());
        this.handler = handler;
    }

    public XlsListener(XlsSheetContentsHandler handler, String filename, String sheetName) throws IOException {
        this(handler, sheetName);
    }

    /**
     * Traverse all excel cells, read the contents of the cell
     */
    @Override
    public short abortableProcessRecord(Record record) throws HSSFUserException {
        // A value of -1 in thisRow or thisColumn means no cell is emitted for this record; the
        // check after the switch skips it.
        int thisRow = -1;
        int thisColumn = -1;
        String thisStr = null;

        switch (record.getSid()) {
            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) record;
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    // Counts worksheet BOFs only; the workbook-globals BOF does not change the
                    // index, so the first worksheet gets index 0.
                    sheetIndex++;

                    // Works by ordering the BSRs by the location of
                    // their BOFRecords, and then knowing that we
                    // process BOFRecords in byte offset order
                    if (orderedBSRs == null) {
                        // Built once, on the first worksheet BOF, by which point every
                        // BoundSheetRecord from the globals has been added to the list.
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }

                    // The n-th worksheet BOF maps to the n-th entry, e.g. the third sheet in the
                    // stream yields index 2.
                    originalName = orderedBSRs[sheetIndex].getSheetname();
                    // Exact, case-sensitive comparison; every record from this BOF up to the next
                    // worksheet BOF counts as belonging to the target sheet or not.
                    isTargetSheet = targetName.equals(originalName);
                }
                break;

            case BoundSheetRecord.sid:
                boundSheetRecords.add((BoundSheetRecord) record);
                break;

            case SSTRecord.sid:
                sstRecord = (SSTRecord) record;
                break;

            case BlankRecord.sid:
                if (isTargetSheet) {
                    BlankRecord brec = (BlankRecord) record;
                    thisRow = brec.getRow();
                    thisColumn = brec.getColumn();
                    // Blank cells are still reported, with empty text, so the handler sees that
                    // column position.
                    thisStr = "";
                }
                break;
            case BoolErrRecord.sid:
                if (isTargetSheet) {
                    BoolErrRecord berec = (BoolErrRecord) record;
                    thisRow = berec.getRow();
                    thisColumn = berec.getColumn();
                    thisStr = berec.getBooleanValue() + "";
                }
                break;
            case FormulaRecord.sid:
                if (isTargetSheet) {
                    FormulaRecord frec = (FormulaRecord) record;
                    thisRow = frec.getRow();
                    thisColumn = frec.getColumn();
                    if (outputFormulaValues) {
                        if (frec.hasCachedResultString()) {
                            // Formula result is a string
                            // This is stored in the next record
                            outputNextStringRecord = true;
                            // Saved so the StringRecord that follows can be attributed to this
                            // cell.
                            nextRow = frec.getRow();
                            nextColumn = frec.getColumn();
                            thisRow = -1; // the cell is passed on with the string record
                        } else {
                            // The cached numeric result is formatted by the format listener's own
                            // method, not by formatNumberDateCell below.
                            thisStr = formatListener.formatNumberDateCell(frec);
                        }
                    } else {
                        thisStr = '"' + HSSFFormulaParser.toFormulaString(null, frec.getParsedExpression()) + '"';
                    }
                }
                break;
            case LabelRecord.sid:
                if (isTargetSheet) {
                    LabelRecord lrec = (LabelRecord) record;
                    thisRow = lrec.getRow();
                    thisColumn = lrec.getColumn();
                    thisStr = lrec.getValue();
                }
                break;
            case RKRecord.sid:
                if (isTargetSheet) {
                    RKRecord rkrec = (RKRecord) record;
                    thisRow = rkrec.getRow();
                    thisColumn = rkrec.getColumn();
                    thisStr = "";
                }
                break;
            case LabelSSTRecord.sid:
                if (isTargetSheet) {
                    LabelSSTRecord lsrec = (LabelSSTRecord) record;
                    thisRow = lsrec.getRow();
                    thisColumn = lsrec.getColumn();
                    // Without a captured SSTRecord the index cannot be resolved, so the cell gets
                    // empty text.
                    if (sstRecord == null) {
                        thisStr = "";
                    } else {
                        thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
                    }
                }
                break;
            case NoteRecord.sid:
                if (isTargetSheet) {
                    NoteRecord nrec = (NoteRecord) record;
                    thisRow = nrec.getRow();
                    thisColumn = nrec.getColumn();
                    thisStr = "";
                }
                break;
            case NumberRecord.sid:
                if (isTargetSheet) {
                    NumberRecord numrec = (NumberRecord) record;
                    thisRow = numrec.getRow();
                    thisColumn = numrec.getColumn();
                    // Uses the method in this class, which reads the format index and format
                    // string from the format listener.
                    thisStr = formatNumberDateCell(formatListener, numrec);
                }
                break;

            case StringRecord.sid:// 单元格为字符串类型
                // Only the StringRecord right after a string-result formula is used; clearing the
                // flag makes any other StringRecord leave row -1 and be ignored.
                if (isTargetSheet && outputNextStringRecord) {
                    // String for formula
                    StringRecord srec = (StringRecord) record;
                    thisStr = srec.getString();
                    thisRow = nextRow;
                    thisColumn = nextColumn;
                    outputNextStringRecord = false;
                }
                break;
            case DimensionsRecord.sid:
                // When the handler collects column names, placeholder names are filled in from the
                // sheet dimensions, e.g. getLastCol of 3 gives column0, column1 and column2.
                if (isTargetSheet && handler instanceof XlsColumnNameHandler) {
                    DimensionsRecord dimensionsRecord = (DimensionsRecord) record;
                    for (int c = 0; c < dimensionsRecord.getLastCol(); c++) {
                        ((XlsColumnNameHandler) handler).getColIndexAndNameMap().put(c, "column" + c);
                    }
                }
                break;
            default:
                break;
        }

        // Everything below acts only for the target sheet; records of other sheets only advance
        // the sheet tracking above.
        if (isTargetSheet) {
            // Handle missing column
            if (record instanceof MissingCellDummyRecord) {
                // Gaps in a row, when the stream carries MissingCellDummyRecords, are reported as
                // empty cells so each column position reaches the handler.
                MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
                thisRow = mc.getRow();
                thisColumn = mc.getColumn();
                thisStr = "";
            }
            // Pass the cell to the handler
            if (thisRow > -1 && thisColumn > -1) {
                handler.cell(thisRow, thisColumn, thisStr);
            }
            // Handle end of row
            if (record instanceof LastCellOfRowDummyRecord) {
                LastCellOfRowDummyRecord mc = (LastCellOfRowDummyRecord) record;
                thisRow = mc.getRow();
                if (thisRow > -1) {
                    if (handler instanceof XlsColumnNameHandler) {
                        XlsColumnNameHandler xlsColumnNameHandler = (XlsColumnNameHandler) handler;
                        // Keeps the widest row seen; the last column number is zero-based, so
                        // adding one gives a count, e.g. last column 4 gives 5 unless an earlier
                        // row was wider.
                        xlsColumnNameHandler.setCurrentMaxColSize(Math.max(xlsColumnNameHandler.getCurrentMaxColSize(), mc.getLastColumnNumber() + 1));
                    }
                    // Any HSSFUserException thrown by the handler here propagates out of this
                    // method and ends processing.
                    handler.endRow(thisRow);
                }
            }
        }
        // Returning 0 tells the abortable event framework to keep delivering records.
        return 0;
    }

    /**
     * Only NumberRecord and FormulaRecord carry a double here; any other record is rejected with
     * IllegalArgumentException.
     */
    public String formatNumberDateCell(AbortableFormatTrackingHSSFListener formatListener, CellValueRecordInterface cell) {
        double value;
        if (cell instanceof NumberRecord) {
            value = ((NumberRecord) cell).getValue();
        } else if (cell instanceof FormulaRecord) {
            // Pre-cached numeric value held in the formula
            value = ((FormulaRecord) cell).getValue();
        } else {
            throw new IllegalArgumentException("Unsupported CellValue Record passed in " + cell);
        }

        // custom format
        int formatIndex = formatListener.getFormatIndex(cell);
        String formatString = formatListener.getFormatString(cell);

        // Without a format string the locale's NumberFormat is used, e.g. 1234.5678 in an English
        // user locale gives 1,234.568, since at most three fraction digits are kept.
        if (formatString == null) {
            return _defaultFormat.format(value);
        }

        // Two built-in short date patterns are replaced by a full date-time pattern before
        // formatting, so such cells render with a four-digit year and the time.
        if ("m/d/yy".equals(formatString)) {
            formatString = "yyyy/MM/dd HH:mm:ss";
        } else if ("m/d/yy h:mm".equals(formatString)) {
            formatString = "yyyy/MM/dd HH:mm:ss";
        }
        // Format index 4 skips all formatting and returns the double as Java prints it, e.g. 3
        // gives 3.0.
        if (formatIndex == 4) {
            return value + "";
        }
        // Non-date formats also return the plain double text, so the format string is not applied,
        // e.g. 0.25 stays 0.25.
        if (!DateUtil.isADateFormat(formatIndex, formatString)) {
            return String.valueOf(value);
        }
        // Date formats, including a rewritten pattern, are rendered from the serial date value by
        // HSSFDataFormatter.
        return _formatter.formatRawCellContents(value, formatIndex, formatString);
    }
}
