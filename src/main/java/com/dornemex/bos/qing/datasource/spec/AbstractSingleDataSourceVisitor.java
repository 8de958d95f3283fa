package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access to one entity, or to one set of entities that is already joined.
 */
public abstract class AbstractSingleDataSourceVisitor {

    public abstract IDataIterator iterator() throws AbstractDataSourceException;

    public abstract void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException,
            InterruptedException;

    /**
     * {min, max} of a date field; either may be null.
     */
    public abstract Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException;

    /**
     * {min, max} of a number field, or null when there is no range.
     */
    public abstract BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException,
            InterruptedException;

    public abstract boolean hasData();

    public abstract MetaInfo getMetaInfo();

    /**
     * Reads the fields and the existing fields through the iterator, with the filters, and gives
     * each row's values of the fields to the collecter. The iterator is closed at the end.
     */
    protected void collectDistinctValueWithIterator(IDataIterator iterator, IDistinctValueCollecter valueCollecter,
            List<DSFieldKey> fields, List<DSFieldKey> exsitField, Set<IPushdownFilter> filters)
            throws AbstractDataSourceException, InterruptedException {
        try {
            // A field listed in both lists is selected once. Existing fields are read but not
            // collected.
            Set<DSFieldKey> selectFields = new HashSet<DSFieldKey>(fields);
            if (exsitField != null) {
                selectFields.addAll(exsitField);
            }
            // The filters are copied because init may remove the ones it cannot push down, and the
            // caller's set must stay intact. A null set stays null.
            iterator.init(selectFields, filters == null ? null : new HashSet<IPushdownFilter>(filters), null);
            while (iterator.hasNextRow()) {
                Map<String, Object> row = iterator.nextRow();
                for (DSFieldKey field : fields) {
                    // Rows are keyed by full name. A field absent from the row is collected as
                    // null.
                    valueCollecter.collect(field, row.get(field.toFullName()));
                }
            }
        } finally {
            // Runs even when init or reading a row throws, including InterruptedException.
            iterator.close();
        }
    }
}
