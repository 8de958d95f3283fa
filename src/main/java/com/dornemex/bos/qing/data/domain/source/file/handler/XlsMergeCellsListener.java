package com.dornemex.bos.qing.data.domain.source.file.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.ss.util.CellRangeAddress;

import com.google.common.collect.Maps;

/**
 * Collects the merged cell regions of one target sheet of an xls file
 */
public class XlsMergeCellsListener implements HSSFListener {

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
     * Record all merged cells, "firstRow-firstColumn" to "lastRow-lastColumn"
     */
    private Map<String, String> mergeCells=Maps.newHashMap();

    /**
     * Keys are zero-based "firstRow-firstColumn" and values "lastRow-lastColumn". For example, a
     * region of rows 0..2 and columns 0..1 gives "0-0" -> "2-1". The live map is returned.
     */
    public Map<String, String> getMergeCells() {
        return mergeCells;
    }

    /**
     * sheetName must not be null, because it is compared on every worksheet BOF.
     */
    public XlsMergeCellsListener(String sheetName) {
        this.targetName = sheetName;
    }

    @Override
    public void processRecord(Record record) {

        switch (record.getSid()) {
            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) record;
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    sheetIndex++;

                    // Works by ordering the BSRs by the location of
                    // their BOFRecords, and then knowing that we
                    // process BOFRecords in byte offset order
                    if (orderedBSRs == null) {
                        // Same ordering rule as the cell listener: the BSRs are sorted once, after
                        // all of them have been read.
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }

                    originalName = orderedBSRs[sheetIndex].getSheetname();
                    isTargetSheet = targetName.equals(originalName);
                }
                break;

            case BoundSheetRecord.sid:
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            // merge cell
            case MergeCellsRecord.sid:
                // Only regions of the target sheet are kept. Regions that share a top-left cell
                // overwrite one another, so the last one wins.
                if (isTargetSheet) {
                    MergeCellsRecord mr = (MergeCellsRecord) record;
                    for (int region = 0; region < mr.getNumAreas(); region++) {
                        CellRangeAddress address = mr.getAreaAt(region);
                        mergeCells.put(address.getFirstRow() + "-" + address.getFirstColumn(), address.getLastRow() + "-" + address.getLastColumn());
                    }
                }
                break;

            default:

                break;
        }// end switch

    }

}
