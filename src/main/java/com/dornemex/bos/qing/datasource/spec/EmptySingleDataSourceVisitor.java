/*
 * A data source with no rows and an empty column header. Every query gives an empty answer:
 * iterators end at once, scopes are unbounded or absent, and no distinct values are collected.
 */
package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A visitor without data.
 */
public class EmptySingleDataSourceVisitor extends AbstractSingleDataSourceVisitor {
    /**
     * One empty MetaInfo is shared by getMetaInfo and by every iterator this visitor creates.
     */
    private MetaInfo metaInfo = new MetaInfo();

    @Override
    public IDataIterator iterator() {
        // Each call builds a new iterator whose hooks do nothing. hasNextRow is always false, so a
        // proper read loop never calls nextRow.
        return new AbstractDataIterator(metaInfo) {
            @Override
            protected void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> filters) {
            }

            @Override
            protected boolean hasNextRowImpl() {
                return false;
            }

            @Override
            protected Map<String, Object> nextRowImpl() {
                return null;
            }

            @Override
            protected void closeImpl() {
            }

            // Ignored, since there are no fields to return.
            @Override
            public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            }
        };
    }

    /**
     * Collects nothing: the collecter is never called.
     */
    @Override
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) {
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) {
        // Both bounds are null, meaning no minimum and no maximum, a form the base contract allows
        // for a date field.
        return new Calendar[] { null, null };
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) {
        // Null rather than an array, which the base contract gives for a number field that has no
        // range.
        return null;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public MetaInfo getMetaInfo() {
        return metaInfo;
    }
}
