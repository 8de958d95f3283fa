/*
 * Records the charset the detector reports through Notify, for FileEncodingParser to read after
 * detection; a later Notify overwrites an earlier charset.
 */
package com.dornemex.bos.qing.data.domain.source.file.parser;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class FileSourceNsICharsetDetectionObserver implements nsICharsetDetectionObserver {

    /**
     * 是否找到编码
     */
    private boolean found = false;
    /**
     * 编码
     */
    private String encoding = null;

    @Override
    public void Notify(String charset) {
        encoding = charset;
        found = true;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isFound() {
        return found;
    }
}
