/*
 * Row callback that counts rows surviving calculation and filtering into a caller-owned
 * AtomicInteger; null rows, which mark filtered-out rows, are skipped, and it always returns true
 * so it never stops iteration.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CalcDataRowCountCallBack implements IRowDataHandleCallBack {

    private AtomicInteger countRef;

    public CalcDataRowCountCallBack(AtomicInteger countRef) {
        this.countRef = countRef;
    }

    @Override
    public boolean doCallBack(Map<String, Object> rowData) throws Exception {
        if (rowData != null) {
            countRef.incrementAndGet();
        }
        return true;
    }
}
