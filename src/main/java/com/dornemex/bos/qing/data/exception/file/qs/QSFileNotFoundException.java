/*
 * QS file exception with code 100 (FILE_NOT_FOUND) from the shared file ErrorCode, wrapping any
 * Throwable, not only FileNotFoundException.
 */
package com.dornemex.bos.qing.data.exception.file.qs;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.file.ErrorCode;

/**
 * 错误码：FILE_NOT_FOUND:100,"文件没有找到"<br>
 */
public class QSFileNotFoundException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732049L;

    /**
     * Copies e's message; a null e throws NullPointerException.
     */
    public QSFileNotFoundException( Throwable e ) {
        super(e.getMessage(), e, ErrorCode.FILE_NOT_FOUND );
    }
}
