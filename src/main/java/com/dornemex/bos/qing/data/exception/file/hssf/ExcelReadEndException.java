/*
 * Checked HSSF exception, with or without a cause, used to end Excel reading early.
 */
package com.dornemex.bos.qing.data.exception.file.hssf;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * excel 读取结束，用于提前结束 HSSFListener
 */
public class ExcelReadEndException extends HSSFUserException {

    private static final long serialVersionUID = 5363737892270871185L;

    /**
     * For a stop that has no underlying error to wrap.
     */
    public ExcelReadEndException() {
    }

    public ExcelReadEndException(Throwable e) {
        super(e);
    }
}
