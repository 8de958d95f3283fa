/*
 * Chains several child visitors into one source. Rows come from each child in list order, and date
 * and number ranges are the union of the children's ranges. Distinct values from every child go
 * into the same collector. The iterator opens one child iterator at a time and closes it before
 * opening the next, handing each child its own copies of the selected fields and filters. Meta
 * information comes from the first child alone, so the children are read as if they share its
 * field layout.
 */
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
    /**
     * The order of this list is the order in which rows are returned; the list is held as given.
     */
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
        // Starts as {null, null} and is returned even when no child has a date range, unlike
        // getNumberScope, which returns null in that case.
        Calendar[] scope = new Calendar[2];
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            widen(scope, visitor.getDateScope(field));
        }
        return scope;
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        BigDecimal[] scope = new BigDecimal[2];
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            // For example, child ranges {3, 7} and {1, 5} widen the scope to {1, 7}.
            widen(scope, visitor.getNumberScope(field));
        }
        if (scope[0] == null && scope[1] == null) {
            return null;
        }
        return scope;
    }

    /**
     * Widens the scope {min, max} to take in a visitor's scope; a null scope or end changes nothing.
     */
    private static <T extends Comparable<T>> void widen(T[] scope, T[] visitorScope) {
        // A child with no range adds nothing; a child range with only one end set widens only that
        // end.
        if (visitorScope == null) {
            return;
        }
        if (visitorScope[0] != null && (scope[0] == null || visitorScope[0].compareTo(scope[0]) < 0)) {
            scope[0] = visitorScope[0];
        }
        if (visitorScope[1] != null && (scope[1] == null || visitorScope[1].compareTo(scope[1]) > 0)) {
            scope[1] = visitorScope[1];
        }
    }

    @Override
    public boolean hasData() {
        // Stops at the first child with data; an empty list, or children that all report no data,
        // give false.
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
        // With no children an empty MetaInfo is returned, so callers see no fields rather than an
        // exception.
        return visitors.isEmpty() ? new MetaInfo() : visitors.get(0).getMetaInfo();
    }

    /**
     * Reads the visitors one after another, each with the same fields and filters.
     */
    private class ListDataIterator extends AbstractDataIterator {
        private Set<DSFieldKey> selectFields;
        private Set<IPushdownFilter> filters;
        private boolean allFieldsNeeded;
        /**
         * Index of the next child to open, while current is the open child iterator, or null
         * before the first child and after the last.
         */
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
            // Loops rather than testing once, so children with no matching rows are skipped: each
            // exhausted iterator is closed and the next one is opened until one has a row or the
            // list runs out.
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
                // Set before init because QSDataIterator, for one, uses it in init to choose its
                // columns; a later setAllFieldsNeeded on this iterator reaches only children
                // opened after it.
                iterator.setAllFieldsNeeded(allFieldsNeeded);
                // Fresh copies for each child, so a change one child makes to these sets does not
                // reach the next child.
                iterator.init(selectFields == null ? null : new HashSet<DSFieldKey>(selectFields),
                        filters == null ? null : new HashSet<IPushdownFilter>(filters), null);
            }
            return true;
        }

        @Override
        protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException {
            // Valid only after hasNextRowImpl returned true, which leaves current on a child that
            // has a row.
            return current.nextRow();
        }

        @Override
        protected void closeImpl() {
            // Closes only the open child; children not yet reached were never opened.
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
