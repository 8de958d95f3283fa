/*
 * Supplies the pieces of an is-null comparison: an in-memory null comparator, a SQL condition
 * builder, a value handler and an entity filter. The SQL builder and the value handler both take
 * the raw data type and database type from the compare filter. The entity filter starts from a
 * plain null test and widens it with an OR when the compare filter offers an empty-or-not-exist
 * filter or an empty-string filter.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.NullSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.NullValueHandler;

/**
 * Null 比较
 * 
 */
public class NullComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NullComparator();
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        // A handler is built here only to ask whether empty strings need handling for this data
        // type and database, and that flag is passed on to the SQL builder.
        NullValueHandler valueHandler = new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
        return new NullSqlConditionBuilder(valueHandler.isNeedHandleEmptyString());
    }

    @Override
    protected String getDbConditionString() {
        // Also used below as the entity filter operator, with a null operand since an is-null test
        // takes no value.
        return "is null";
    }

    @Override
    public IValueHandler getValueHandler() {
        return new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        String filterName = getCompareFilter().getFilterName();
        SimpleEntityFilter left = new SimpleEntityFilter(filterName, getDbConditionString(), null);
        // The empty-or-not-exist filter takes precedence, so when both are supported only it is
        // ORed in; with neither, the bare null filter is returned.
        if (getCompareFilter().supportEmptyOrNotExistFilter()) {
            return new EntityFilterPair(left, "OR", getCompareFilter().getEmptyOrNotExistFilter());
        } else if (getCompareFilter().supportEmptyStrFilter()) {
            return new EntityFilterPair(left, "OR", getCompareFilter().getEmptyStrFilter());
        } else {
            return left;
        }
    }
}
