/*
 * Supplies a starts-with comparison: a start-with comparator and like as the database operator,
 * with other behavior inherited from the base supplier.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

/**
 * 开头是比较
 * 
 */
public class StartWithCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.StartWithComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "like";
    }
}
