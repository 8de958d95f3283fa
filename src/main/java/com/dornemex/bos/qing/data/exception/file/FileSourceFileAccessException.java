/*
 * File-source exception for file access failures with code 200 (FILE_ACCESS);
 * FileSourceFileNotFoundException extends it to keep this type with a narrower code.
 */
package com.dornemex.bos.qing.data.exception.file;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;

/**
 * 错误码：FILE_ACCESS:200,"文件访问错误"<br>
 */
public class FileSourceFileAccessException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732042L;

    public FileSourceFileAccessException (Throwable e) {
        super(e.getMessage(), e, ErrorCode.FILE_ACCESS );
    }

    /**
     * Lets subclasses choose both the message and the error code while keeping this type.
     */
    protected FileSourceFileAccessException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }
}
