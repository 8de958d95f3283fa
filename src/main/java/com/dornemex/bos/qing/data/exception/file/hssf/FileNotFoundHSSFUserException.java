/*
 * Carries a FileNotFoundException as the cause of a POI HSSFUserException, so a missing file can
 * be reported out of HSSF event processing.
 */
package com.dornemex.bos.qing.data.exception.file.hssf;

import java.io.FileNotFoundException;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class FileNotFoundHSSFUserException extends HSSFUserException {

    private static final long serialVersionUID = 8266243959791154808L;

    public FileNotFoundHSSFUserException(FileNotFoundException e) {
        super(e);
    }

}
