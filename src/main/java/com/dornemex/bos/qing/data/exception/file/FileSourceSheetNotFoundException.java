/*
 * File-source exception thrown with neither message nor cause, so only error code 700
 * (SHEET_NOT_FOUND) identifies the failure.
 */
package com.dornemex.bos.qing.data.exception.file;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;

/**
 * 无法找到工作表 <br>
 * 错误码：SHEET_NOT_FOUND:700,"无法找到工作表"<br>
 */
public class FileSourceSheetNotFoundException extends AbstractFileSourceException {
    public FileSourceSheetNotFoundException () {
        super(ErrorCode.SHEET_NOT_FOUND );
    }
}
