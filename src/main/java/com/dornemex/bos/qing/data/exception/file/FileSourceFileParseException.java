/*
 * File-source exception with error code 300 (FILE_PARSE), wrapping the parse failure with either
 * its own message or one the caller gives.
 */
package com.dornemex.bos.qing.data.exception.file;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;

/**
 * 错误码：FILE_PARSE:300,"文件解析错误"<br>
 */
public class FileSourceFileParseException extends AbstractFileSourceException {
    private static final long serialVersionUID = 1040232923555732042L;

    public FileSourceFileParseException( Throwable e ) {
        super(e.getMessage(), e, ErrorCode.FILE_PARSE );
    }

    /**
     * For when the cause's own message does not describe the failure well enough.
     */
    public FileSourceFileParseException( String msg, Throwable e ) {
        super(msg, e, ErrorCode.FILE_PARSE );
    }
}
