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
 * UNION ALL of several visitors of the same entity: rows, scopes and collected values of all of
 * them.
 */
public class ListSingleDataSourceVisitor extends AbstractSingleDataSourceVisitor {
    private List<AbstractSingleDataSourceVisitor> visitors;

    public ListSingleDataSourceVisitor(List<AbstractSingleDataSourceVisitor> visitors) {
        this.visitors = visitors;
    }

    @Override
    public IDataIterator iterator() {
        return new ListDataIterator(getMetaInfo());
    }

    @Override
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException,
            InterruptedException {
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            // each child may remove the filters it cannot push down, so each gets its own set
            visitor.doCollectDistinctValue(valueCollecter, fields, exsitField,
                    filters == null ? null : new HashSet<IPushdownFilter>(filters));
        }
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        Calendar min = null;
        Calendar max = null;
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            Calendar[] scope = visitor.getDateScope(field);
            if (scope == null) {
                continue;
            }
            if (scope[0] != null && (min == null || scope[0].compareTo(min) < 0)) {
                min = scope[0];
            }
            if (scope[1] != null && (max == null || scope[1].compareTo(max) > 0)) {
                max = scope[1];
            }
        }
        return new Calendar[] { min, max };
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        BigDecimal min = null;
        BigDecimal max = null;
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            BigDecimal[] scope = visitor.getNumberScope(field);
            if (scope == null) {
                continue;
            }
            if (scope[0] != null && (min == null || scope[0].compareTo(min) < 0)) {
                min = scope[0];
            }
            if (scope[1] != null && (max == null || scope[1].compareTo(max) > 0)) {
                max = scope[1];
            }
        }
        if (min == null && max == null) {
            return null;
        }
        return new BigDecimal[] { min, max };
    }

    @Override
    public boolean hasData() {
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            if (visitor.hasData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first visitor's meta; the list is wrapped by a visitor that gives the entity's meta.
     */
    @Override
    public MetaInfo getMetaInfo() {
        return visitors.isEmpty() ? new MetaInfo() : visitors.get(0).getMetaInfo();
    }

    /**
     * Reads the visitors one after another, each with the same fields and filters.
     */
    private class ListDataIterator extends AbstractDataIterator {
        private Set<DSFieldKey> selectFields;
        private Set<IPushdownFilter> filters;
        private boolean allFieldsNeeded;
        private int nextVisitorIndex;
        private IDataIterator current;

        ListDataIterator(MetaInfo metaInfo) {
            super(metaInfo);
        }

        @Override
        protected void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> filters) {
            this.selectFields = selectFields;
            this.filters = filters;
        }

        @Override
        protected boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException {
            while (current == null || !current.hasNextRow()) {
                if (current != null) {
                    current.close();
                    current = null;
                }
                if (nextVisitorIndex >= visitors.size()) {
                    return false;
                }
                IDataIterator iterator = visitors.get(nextVisitorIndex++).iterator();
                current = iterator;
                iterator.setAllFieldsNeeded(allFieldsNeeded);
                iterator.init(selectFields == null ? null : new HashSet<DSFieldKey>(selectFields),
                        filters == null ? null : new HashSet<IPushdownFilter>(filters), null);
            }
            return true;
        }

        @Override
        protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException {
            return current.nextRow();
        }

        @Override
        protected void closeImpl() {
            if (current != null) {
                current.close();
                current = null;
            }
        }

        @Override
        public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            this.allFieldsNeeded = isAllFieldsNeeded;
        }
    }
}
