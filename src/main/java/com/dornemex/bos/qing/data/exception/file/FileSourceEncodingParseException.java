/*
 * File-source exception with error code 400 (ENCODING_PARSE) that wraps the failure causing it.
 */
package com.dornemex.bos.qing.data.exception.file;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;

/**
 * 错误码：ENCODING_PARSE:400,"编码解析错误"<br>
 */
public class FileSourceEncodingParseException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732042L;

    /**
     * Reuses the cause's message; e must not be null, since e.getMessage() is called before the
     * superclass constructor runs.
     */
    public FileSourceEncodingParseException( Throwable e ) {
        super(e.getMessage(), e, ErrorCode.ENCODING_PARSE );
    }
}
