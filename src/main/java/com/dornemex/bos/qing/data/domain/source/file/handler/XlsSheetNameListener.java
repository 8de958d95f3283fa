/*
 * Appends the sheet name of each record it receives to a list, in arrival order. Every record is
 * cast to BoundSheetRecord, so the listener must receive only that record type, or a
 * ClassCastException results.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import java.util.List;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.Record;

import com.google.common.collect.Lists;

/**
 * Collects the sheet names of an xls file
 */
public class XlsSheetNameListener implements HSSFListener {

    /**
     * Record all boundsSheet sequencing
     */
    private List<String> sheetNames = Lists.newArrayList();

    @Override
    public void processRecord(Record record) {
        BoundSheetRecord sr = (BoundSheetRecord) record;
        sheetNames.add(sr.getSheetname());
    }

    public List<String> getSheetNames() {
        return sheetNames;
    }
}
