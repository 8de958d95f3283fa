/*
 * Persists extracted rows in the QS format that QSDataSourceVisitor reads. Calls must go start,
 * then writeData once per row, then finishWriteData, then close. start opens a buffered temporary
 * file for the rows, and writeData encodes each row there and counts it. finishWriteData builds
 * the header with the final count and copies the header plus the rows into the target file in one
 * write. close deletes the temporary file whether or not finishing succeeded.
 */
package com.dornemex.bos.qing.datasource.spec.qs;

import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Writes a QS file: the header (int MAGIC, long row count, int field count, then per field its
 * name, display name and DataType name as values), then the rows, each field a value. A value is
 * a tag byte and its payload. Rows go to a local temporary file first; only finishWriteData puts
 * header and rows into the target file, so a failed extraction leaves nothing there.
 */
public class QSDataSourceWriter implements IDataSourceWriter {
    /**
     * Fixed first int of every QS file; the reader rejects any file that does not begin with it.
     */
    static final int MAGIC = 0x51533031;
    /**
     * Tag bytes written before each value; the reader decodes by the same numbers, so changing one
     * makes existing files unreadable.
     */
    static final byte NULL = 0;
    static final byte STRING = 1;
    static final byte DECIMAL = 2;
    static final byte LONG = 3;
    static final byte DOUBLE = 4;
    static final byte DATE = 5;

    private IQingFile file;
    private MetaInfo metaInfo;
    private File rowFile;
    private DataOutputStream rowOut;
    /**
     * Rows written so far; the count is known only after the last row, which is why the header is
     * built at finish time.
     */
    private long rowCount;
    private boolean finished;
    private boolean closed;

    public QSDataSourceWriter(IQingFile file) {
        this.file = file;
    }

    public void start(MetaInfo metaInfo) throws DataSourcePersistenceException {
        // A second start is refused, as is a start after close, so one writer never opens a second
        // temporary file.
        if (rowFile != null || closed) {
            throw new DataSourcePersistenceException("QS writer already started or closed.");
        }
        this.metaInfo = metaInfo;
        try {
            rowFile = File.createTempFile("qs-rows", ".tmp");
            rowOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rowFile)));
        } catch (IOException e) {
            throw new DataSourcePersistenceException(e.getMessage(), e);
        }
    }

    /**
     * Values beyond the row's length are written as null.
     */
    @Override
    public void writeData(Object[] row) throws DataSourcePersistenceException, InterruptedException {
        // Thread.interrupted also clears the flag, so the interruption is reported once, as an
        // InterruptedException.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (rowOut == null || finished || closed) {
            throw new DataSourcePersistenceException("QS writer not open for writing.");
        }
        // Each row is written with exactly the header's field count: a row of 2 values against 3
        // fields gets a null third value, and values past the count are dropped.
        int fieldCount = metaInfo.getFieldNames().size();
        try {
            for (int i = 0; i < fieldCount; i++) {
                writeValue(rowOut, i < row.length ? row[i] : null);
            }
        } catch (IOException e) {
            throw new DataSourcePersistenceException(e.getMessage(), e);
        }
        rowCount++;
    }

    public void finishWriteData() throws DataSourcePersistenceException {
        if (rowOut == null || finished || closed) {
            throw new DataSourcePersistenceException("QS writer not open for writing.");
        }
        InputStream in = null;
        try {
            // Closing flushes the buffered rows, so the temporary file is complete before it is
            // read back.
            rowOut.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerOut = new DataOutputStream(header);
            headerOut.writeInt(MAGIC);
            headerOut.writeLong(rowCount);
            List<String> fieldNames = metaInfo.getFieldNames();
            headerOut.writeInt(fieldNames.size());
            for (int i = 0; i < fieldNames.size(); i++) {
                DataType dataType = metaInfo.getFieldDataType(i);
                writeValue(headerOut, fieldNames.get(i));
                writeValue(headerOut, metaInfo.getFieldDisplayNames().get(i));
                writeValue(headerOut, dataType == null ? null : dataType.name());
            }
            headerOut.flush();
            in = new SequenceInputStream(new ByteArrayInputStream(header.toByteArray()), new FileInputStream(rowFile));
            // The target file is written only here; if this throws, finished stays false.
            file.write(new CopyWriteCall(in, true), true);
            finished = true;
        } catch (IOException e) {
            throw new DataSourcePersistenceException(e.getMessage(), e);
        } finally {
            // CopyWriteCall closes the stream as well; closing here also covers a failure before
            // the copy starts.
            closeQuietly(in);
        }
    }

    /**
     * Ends the writer. The rows never reach the target file unless finishWriteData succeeded, so
     * with a failure (or without finishing) the partial data is discarded.
     */
    public void close(Exception failure) {
        // Repeated close calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        closeQuietly(rowOut);
        if (rowFile != null) {
            // Deleted even after success, since its rows have already been copied into the target.
            rowFile.delete();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to save
            }
        }
    }

    /**
     * Booleans and other objects are kept as their text; dates as epoch millis.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        // Order matters: BigDecimal and BigInteger are caught before the integer types, and any
        // other Number falls through to text. Values come back as BigDecimal for BigInteger, Long
        // for Integer, Short and Byte, and Double for Float.
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof BigDecimal || value instanceof BigInteger) {
            out.writeByte(DECIMAL);
            writeString(out, value.toString());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(LONG);
            out.writeLong(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Calendar) {
            out.writeByte(DATE);
            out.writeLong(((Calendar) value).getTimeInMillis());
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else {
            out.writeByte(STRING);
            writeString(out, value.toString());
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // The length is the UTF-8 byte count, for example 2 for a single "é", which is what
        // readString expects.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
