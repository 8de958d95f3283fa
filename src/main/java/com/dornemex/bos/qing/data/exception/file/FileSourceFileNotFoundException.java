/*
 * Access exception for a missing file, carrying code 100 (FILE_NOT_FOUND) instead of 200.
 */
package com.dornemex.bos.qing.data.exception.file;

import java.io.FileNotFoundException;

/**
 * 错误码：FILE_NOT_FOUND:100,"文件没有找到"<br>
 */
public class FileSourceFileNotFoundException extends FileSourceFileAccessException {
    private static final long serialVersionUID = 1040232923555732042L;

    /**
     * The FileNotFoundException's message becomes this exception's message; a null e throws
     * NullPointerException.
     */
    public FileSourceFileNotFoundException (FileNotFoundException e) {
        super(e.getMessage(), e, ErrorCode.FILE_NOT_FOUND);
    }

}
