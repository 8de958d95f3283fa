/*
 * Reads back the files that QSDataSourceWriter produces and serves one as a single source with a
 * known row count. The constructor reads the header once to learn the row count and field layout,
 * then closes the stream. Each iterator opens the file again, rereads the header and streams rows
 * in file order, decoding each value by its tag byte. Range queries and distinct-value collection
 * run as full scans through such an iterator. openAndReadHeader writes rowCount and metaInfo on
 * the visitor itself, so every reopening refreshes them from the file.
 */
package com.dornemex.bos.qing.datasource.spec.qs;

import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourceAccessException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;
import com.dornemex.bos.qing.datasource.spec.AbstractDataIterator;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.IDataSourceCountable;
import com.dornemex.bos.qing.datasource.spec.IDistinctValueCollecter;
import com.dornemex.bos.qing.datasource.util.FilterUtil;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a QS file written by QSDataSourceWriter. The header is read at construction; rows are
 * read one at a time. Values come back as String (booleans too), BigDecimal, Long, Double or
 * Calendar.
 */
public class QSDataSourceVisitor extends AbstractSingleDataSourceVisitor implements IDataSourceCountable {
    /**
     * Opened afresh for each scan; the visitor keeps no stream open between scans.
     */
    private IQingFileVisitor file;
    private MetaInfo metaInfo;
    /**
     * Row count from the header; an iterator stops after this many rows rather than at the end of
     * the stream.
     */
    private long rowCount;

    public QSDataSourceVisitor(IQingFileVisitor file) throws DataSourceAccessException {
        this.file = file;
        try {
            // Only the header matters here, so the stream is closed at once; each iterator opens
            // its own.
            openAndReadHeader().close();
        } catch (IOException e) {
            throw new DataSourceAccessException("Failed to read QS file: " + e.getMessage(), e);
        }
    }

    /**
     * Opens the file and reads its header, leaving the stream at the first row.
     */
    private DataInputStream openAndReadHeader() throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.getInputStream()));
        try {
            // A wrong first int means the stream is not a QS file, and nothing further is read.
            if (in.readInt() != QSDataSourceWriter.MAGIC) {
                throw new IOException("Not a QS file.");
            }
            rowCount = in.readLong();
            int fieldCount = in.readInt();
            MetaInfo meta = new MetaInfo();
            for (int i = 0; i < fieldCount; i++) {
                // Header entries use the same tag encoding as rows, so a null display name or type
                // comes back as null, and a null type name leaves the field's DataType null.
                String name = (String) readValue(in);
                String displayName = (String) readValue(in);
                String dataType = (String) readValue(in);
                meta.addField(name, displayName, dataType == null ? null : DataType.valueOf(dataType));
            }
            metaInfo = meta;
            return in;
        } catch (IOException e) {
            // Closed on failure only; on success the caller owns the stream and must close it.
            in.close();
            throw e;
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        // Tags mirror QSDataSourceWriter's constants; any other tag ends the read with an
        // IOException.
        byte tag = in.readByte();
        switch (tag) {
        case QSDataSourceWriter.NULL:
            return null;
        case QSDataSourceWriter.STRING:
            return readString(in);
        case QSDataSourceWriter.DECIMAL:
            return new BigDecimal(readString(in));
        case QSDataSourceWriter.LONG:
            // Integer, Short and Byte were widened to long on write, so all of them come back as
            // Long.
            return in.readLong();
        case QSDataSourceWriter.DOUBLE:
            return in.readDouble();
        case QSDataSourceWriter.DATE:
            // Only epoch millis are stored, so the Calendar takes this JVM's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(in.readLong());
            return calendar;
        default:
            throw new IOException("Unknown QS value tag " + tag);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters; readFully throws EOFException if
        // the file ends early.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    @Override
    public boolean hasData() {
        // Based on the header count, so a file whose rows all fail later filters still reports
        // data.
        return rowCount > 0;
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    @Override
    public IDataIterator iterator() {
        return new QSDataIterator();
    }

    @Override
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException,
            InterruptedException {
        collectDistinctValueWithIterator(iterator(), valueCollecter, fields, exsitField, filters);
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        // When the field has no date values both ends are null, and the array is still returned
        // rather than null.
        Comparable<?>[] scope = getScope(field, true);
        return new Calendar[] { (Calendar) scope[0], (Calendar) scope[1] };
    }

    /**
     * Only INT and NUMBER fields have a range; null when there is none.
     */
    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        // The type comes from the header, so fields of other types get no range even when their
        // values look numeric.
        DataType dataType = metaInfo.getFieldDataType(metaInfo.getFieldNameIndex(field.getPropertyName()));
        if (dataType != DataType.INT && dataType != DataType.NUMBER) {
            return null;
        }
        Comparable<?>[] scope = getScope(field, false);
        // min and max are set together, so a null min means no non-null value was seen.
        if (scope[0] == null) {
            return null;
        }
        return new BigDecimal[] { (BigDecimal) scope[0], (BigDecimal) scope[1] };
    }

    /**
     * {min, max} of a field over all rows: Calendar values for a date scope, else numbers as
     * BigDecimal. Nulls and, for a date scope, non-date values are skipped.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Comparable<?>[] getScope(DSFieldKey field, boolean isDate) throws AbstractDataSourceException,
            InterruptedException {
        Comparable min = null;
        Comparable max = null;
        IDataIterator iterator = iterator();
        try {
            // Only this field is selected on a fresh iterator, so each row map holds it under its
            // full name, the key read below.
            Set<DSFieldKey> fields = new HashSet<DSFieldKey>();
            fields.add(field);
            iterator.init(fields, null, null);
            while (iterator.hasNextRow()) {
                Object value = iterator.nextRow().get(field.toFullName());
                Comparable comparing = null;
                if (isDate) {
                    if (value instanceof Calendar) {
                        comparing = (Calendar) value;
                    }
                } else if (value != null) {
                    // Numbers go through their text form, so Long 5 and Double 5.0 both become
                    // BigDecimal values that compare as equal.
                    comparing = new BigDecimal(value.toString());
                }
                if (comparing == null) {
                    continue;
                }
                // For example, values 4, 9 and 2 give min 2 and max 9 after three rows.
                if (min == null || comparing.compareTo(min) < 0) {
                    min = comparing;
                }
                if (max == null || comparing.compareTo(max) > 0) {
                    max = comparing;
                }
            }
        } finally {
            // Closed in finally, so an exception in the middle of a scan does not leave the file
            // open.
            iterator.close();
        }
        return new Comparable<?>[] { min, max };
    }

    /**
     * Streams the rows of the file. A row map holds the selected fields under their full names,
     * or every field under its name when all fields are needed or none is selected. Filters on
     * single fields are applied to each row.
     */
    private class QSDataIterator extends AbstractDataIterator {
        private boolean allFieldsNeeded;
        /**
         * Maps each output key to a column position; insertion order puts all fields first, then
         * the selected ones.
         */
        private Map<String, Integer> columns;
        private List<AbstractUnderDSFilter> filters;
        private DataInputStream in;
        /**
         * Rows still unread in the file, whether or not they will match.
         */
        private long remaining;
        /**
         * Row built by the last successful hasNextRowImpl and handed out by nextRowImpl.
         */
        private Map<String, Object> row;

        QSDataIterator() {
            super(QSDataSourceVisitor.this.metaInfo);
        }

        @Override
        public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            this.allFieldsNeeded = isAllFieldsNeeded;
        }

        @Override
        protected void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> pushdownFilters)
                throws AbstractDataSourceException {
            columns = new LinkedHashMap<String, Integer>();
            List<String> fieldNames = metaInfo.getFieldNames();
            // When all fields are needed or nothing is selected, every field goes in under its
            // plain name. The selected fields are then added under their full names too, so one
            // value can appear under both keys.
            if (allFieldsNeeded || selectFields == null || selectFields.isEmpty()) {
                for (int i = 0; i < fieldNames.size(); i++) {
                    columns.put(fieldNames.get(i), i);
                }
            }
            if (selectFields != null) {
                for (DSFieldKey field : selectFields) {
                    int index = metaInfo.getFieldNameIndex(field.getPropertyName());
                    // A selected field missing from the header is left out of the row rather than
                    // failing.
                    if (index >= 0) {
                        columns.put(field.toFullName(), index);
                    }
                }
            }
            filters = new ArrayList<AbstractUnderDSFilter>();
            if (pushdownFilters != null) {
                for (IPushdownFilter filter : pushdownFilters) {
                    // Only single-field filters are applied here; filters of other kinds are
                    // ignored by this iterator.
                    if (filter instanceof AbstractUnderDSFilter) {
                        filters.add((AbstractUnderDSFilter) filter);
                    }
                }
            }
            // Opens a new stream positioned at the first row; rereading the header also refreshes
            // the visitor's row count and meta.
            try {
                in = openAndReadHeader();
            } catch (IOException e) {
                throw new DataSourceAccessException("Failed to read QS file: " + e.getMessage(), e);
            }
            remaining = rowCount;
        }

        @Override
        protected boolean hasNextRowImpl() throws AbstractDataSourceException {
            Object[] values = new Object[metaInfo.getFieldNames().size()];
            try {
                // Every field of a row is read even when only some are selected, because values
                // have variable length and must be read to reach the next row. remaining drops
                // before the read, so a row that fails to read is not retried.
                while (remaining > 0) {
                    remaining--;
                    for (int i = 0; i < values.length; i++) {
                        values[i] = readValue(in);
                    }
                    if (isMatch(values)) {
                        // A new map for each row, so a row handed out earlier is not changed by
                        // later reads; a capacity of twice the column count keeps the map from
                        // resizing.
                        row = new HashMap<String, Object>(columns.size() * 2);
                        for (Map.Entry<String, Integer> column : columns.entrySet()) {
                            row.put(column.getKey(), values[column.getValue()]);
                        }
                        return true;
                    }
                }
            } catch (IOException e) {
                throw new DataSourceAccessException("Failed to read QS file: " + e.getMessage(), e);
            }
            return false;
        }

        private boolean isMatch(Object[] values) {
            for (AbstractUnderDSFilter filter : filters) {
                // A filter on a field not in the header sees null, so it matches only as a filter
                // that accepts null would.
                int index = metaInfo.getFieldNameIndex(filter.getField().getPropertyName());
                if (!FilterUtil.isMatchFilter(filter, index < 0 ? null : values[index])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected Map<String, Object> nextRowImpl() {
            // Returns the row prepared by hasNextRowImpl; without that call first, this is null or
            // the previous row.
            return row;
        }

        @Override
        protected void closeImpl() {
            if (in != null) {
                try {
                    // Errors on close are ignored because nothing is written through this stream.
                    in.close();
                } catch (IOException e) {
                    // reading is over
                }
            }
        }
    }
}
