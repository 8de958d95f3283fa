package com.dornemex.bos.qing.data.domain.source.file.handler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.util.LocaleUtil;

/**
 * Keeps the number formats of an xls workbook (format and extended-format records) and passes
 * every record on to the child, whose return code is returned, so the child can stop the parse.
 */
public class AbortableFormatTrackingHSSFListener extends AbortableHSSFListener {

    private final AbortableHSSFListener childListener;

    private final HSSFDataFormatter formatter = new HSSFDataFormatter(LocaleUtil.getUserLocale());

    private final NumberFormat defaultFormat = NumberFormat.getInstance(LocaleUtil.getUserLocale());

    /**
     * Custom formats by their index code
     */
    private final Map<Integer, String> customFormats = new HashMap<Integer, String>();

    /**
     * Extended formats in workbook order; a cell's XF index points into this list
     */
    private final List<ExtendedFormatRecord> xfRecords = new ArrayList<ExtendedFormatRecord>();

    public AbortableFormatTrackingHSSFListener(AbortableHSSFListener childListener) {
        this.childListener = childListener;
    }

    @Override
    public short abortableProcessRecord(Record record) throws HSSFUserException {
        if (record instanceof FormatRecord) {
            FormatRecord fr = (FormatRecord) record;
            customFormats.put(fr.getIndexCode(), fr.getFormatString());
        } else if (record instanceof ExtendedFormatRecord) {
            xfRecords.add((ExtendedFormatRecord) record);
        }
        return childListener.abortableProcessRecord(record);
    }

    /**
     * Formats the value of a number cell, or the cached number of a formula cell, with the cell's
     * number format.
     */
    public String formatNumberDateCell(CellValueRecordInterface cell) {
        double value;
        if (cell instanceof NumberRecord) {
            value = ((NumberRecord) cell).getValue();
        } else if (cell instanceof FormulaRecord) {
            value = ((FormulaRecord) cell).getValue();
        } else {
            throw new IllegalArgumentException("Unsupported CellValue Record passed in " + cell);
        }
        int formatIndex = getFormatIndex(cell);
        String formatString = getFormatString(cell);
        if (formatString == null) {
            return defaultFormat.format(value);
        }
        return formatter.formatRawCellContents(value, formatIndex, formatString);
    }

    /**
     * The format index of the cell's extended format, or -1 when the cell's XF is unknown.
     */
    public int getFormatIndex(CellValueRecordInterface cell) {
        int xfIndex = cell.getXFIndex();
        if (xfIndex < 0 || xfIndex >= xfRecords.size()) {
            return -1;
        }
        return xfRecords.get(xfIndex).getFormatIndex();
    }

    /**
     * The format string of the cell: a custom format of the workbook, else a built-in one. Null
     * when neither is known.
     */
    public String getFormatString(CellValueRecordInterface cell) {
        int formatIndex = getFormatIndex(cell);
        if (formatIndex == -1) {
            return null;
        }
        String format = customFormats.get(formatIndex);
        return format != null ? format : BuiltinFormats.getBuiltinFormat(formatIndex);
    }
}
