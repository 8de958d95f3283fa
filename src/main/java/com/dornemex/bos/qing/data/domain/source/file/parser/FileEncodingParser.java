/*
 * Guesses the character encoding of a stored data file by streaming it through the nsDetector
 * charset detector. guessFileEncoding first looks for the file among DATAMODELING_DS persistent
 * files and falls back to the UPLOAD temp area. It then reads the file in 1024-byte chunks and
 * skips detection while the content stays pure ASCII. A FileSourceNsICharsetDetectionObserver
 * collects any charset the detector reports, and the method reads it only after DataEnd. The
 * result comes from that reported charset, then from the first probable charset, and otherwise is
 * GBK.
 */
package com.dornemex.bos.qing.data.domain.source.file.parser;

import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceEncodingParseException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileAccessException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileNotFoundException;
import org.mozilla.intl.chardet.nsDetector;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.CloseUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileEncodingParser {

    protected static final String DOUBLE = "java.lang.Double";
    protected static final String LONG = "java.lang.Long";
    protected static final String STRING = "java.lang.String";
    protected static final String BOOLEAN = "java.lang.Boolean";
    protected static final String TIME = "java.sql.Time";
    protected static final String DATE = "java.util.Date";

    protected static final String UTF8 = "UTF-8";
    protected static final String GB2312 = "gb2312";
    protected static final String GBK = "GBK";
    protected static final String Unicode = "Unicode";
    protected static final String UTF16BE = "UTF-16BE";

    protected static final String TXT = ".txt";
    protected static final String CSV = ".csv";

    /**
     * Worked example: an empty file never enters the read loop, so isAscii stays true and the
     * result is GBK. A file of only ASCII bytes likewise gives GBK, and the detector never sees a
     * single byte of it.
     */
    public static String guessFileEncoding(String fileName) throws AbstractFileSourceException {
        IQingFileVisitor fileVisitor = FileFactory.newFileVisitor(QingPersistentFileType.DATAMODELING_DS, fileName);
        // 文件不在DATAMODELING_DS目录时，到UPLOAD临时目录里查找
        if (!fileVisitor.exists()) {
            fileVisitor = FileFactory.newFileVisitor(QingTempFileType.UPLOAD, fileName);
        }
        InputStream inputStream = null;
        // Opening maps FileNotFoundException to FileSourceFileNotFoundException and any other
        // IOException to FileSourceFileAccessException. The catch order is required because
        // FileNotFoundException is itself an IOException.
        try {
            inputStream = fileVisitor.getInputStream();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }
        FileSourceNsICharsetDetectionObserver charsetDetectionObserver = new FileSourceNsICharsetDetectionObserver();
        nsDetector det = new nsDetector();
        // Init registers the observer, so a charset reported during DoIt or DataEnd is stored in
        // charsetDetectionObserver.
        det.Init(charsetDetectionObserver);
        byte[] buf = new byte[1024];
        int len;
        boolean done = false;
        boolean isAscii = true;
        try {
            // Each chunk is up to 1024 bytes, and only the first len bytes are passed on. The loop
            // stops at end of stream, or once the detector reports it is done.
            while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
                // isAscii stays true only while every chunk read so far is ASCII; once a
                // non-ASCII chunk is seen, the remaining chunks go to the detector.
                if (isAscii) {
                    isAscii = det.isAscii(buf, len);
                }
                // The chunk that turned isAscii false is fed to DoIt in the same pass, but earlier
                // all-ASCII chunks are not fed. A true return from DoIt ends reading early.
                if (!isAscii) {
                    done = det.DoIt(buf, len, false);
                    if (done) {
                        break;
                    }
                }
            }

        } catch (IOException e) {
            throw new FileSourceEncodingParseException(e);
        } finally {
            CloseUtil.close(new Closeable[]{inputStream});
        }
        // DataEnd runs after the stream is closed and before the observer is read, because the
        // detector may report its final charset only at end of data.
        det.DataEnd();
        boolean found = charsetDetectionObserver.isFound();
        String encoding = charsetDetectionObserver.getEncoding();

        // 纯ASCII内容按GBK处理
        if (isAscii) {
            // This replaces whatever the observer reported. Setting found also keeps the
            // probable-charset step below from running.
            encoding = GBK;
            found = true;
        }
        if (!found) {
            String prob[] = det.getProbableCharsets();
            if (prob.length > 0) {
                encoding = prob[0];
            } else {
                // 没有读取到信息，采用代码默认的编码方式
                encoding = GBK;
            }
        }
        return encoding;
    }

}
