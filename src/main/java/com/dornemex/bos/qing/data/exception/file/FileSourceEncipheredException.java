/*
 * File-source exception with error code 500 (ENCIPHERED), built from a message only.
 */
package com.dornemex.bos.qing.data.exception.file;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;

/**
 * 错误码：ENCIPHERED:500,"文件被加密"<br>
 */
public class FileSourceEncipheredException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732042L;

    public FileSourceEncipheredException(String message) {
        super(message, ErrorCode.ENCIPHERED);
    }
    
    /**
     * Returns true unconditionally; no other exception shown here overrides this method.
     */
    public boolean isExpectedStatus() {//表示这是一个预期内的错误
        return true;
    }

}
