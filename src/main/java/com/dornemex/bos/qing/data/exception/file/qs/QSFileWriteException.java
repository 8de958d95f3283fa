/*
 * QS file exception with code 600 (FILE_WRITE), wrapping the write failure and reusing its
 * message.
 */
package com.dornemex.bos.qing.data.exception.file.qs;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.file.ErrorCode;

/**
 * 错误码：FILE_WRITE:600,"文件写入失败"<br>
 */
public class QSFileWriteException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732047L;

    /**
     * e must not be null, as its message is read before the superclass constructor runs.
     */
    public QSFileWriteException (Throwable e) {
        super(e.getMessage(), e, ErrorCode.FILE_WRITE );
    }

}
