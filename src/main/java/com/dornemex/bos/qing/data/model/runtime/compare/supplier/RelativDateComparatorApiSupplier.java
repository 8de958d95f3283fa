/*
 * Supplies a relative-date comparison whose runtime compared value is a RuntimeRelativeDateRange.
 * It yields a comparator, a SQL condition builder, a value handler chosen by the kind of source,
 * the database parameters, and an entity filter. The entity filter turns the range into two bounds
 * on the same field joined with AND: the start compared with >= and the end compared with <.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.RelativDateSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.valueconvert.KylinRelativeDateValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.valueconvert.RelativeDateValueHandler;

import java.util.List;

/**
 * 相对时间比较
 * 
 */
public class RelativDateComparatorApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.RelativeDateRangeComparator();
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        return new RelativDateSqlConditionBuilder();
    }

    @Override
    public IValueHandler getValueHandler() {
        // Only a DBSource whose type is KYLIN gets the Kylin handler, which also receives the
        // runtime property; any other source, including sources that are not DBSource, uses the
        // generic relative-date handler.
        AbstractSource source = getCompareFilter().getRuntimeEntity().getSource();
        if (source instanceof DBSource) {
            DBSource.DBType dbType = ((DBSource) source).getDbType();
            if (DBSource.DBType.KYLIN == dbType) {
                return new KylinRelativeDateValueHandler(getCompareFilter().getDataType(), getCompareFilter().getRuntimeProperty().getProperty());
            }
        }
        return new RelativeDateValueHandler(getCompareFilter().getDataType());
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) getValueHandler().toDbFilterValue(runtimeValue);
        filterParams.addAll(values);
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        CompareFilter compareFilter = getCompareFilter();
        // The cast relies on the runtime value having been resolved to a RuntimeRelativeDateRange
        // before this is called.
        RuntimeRelativeDateRange r = (RuntimeRelativeDateRange) compareFilter.getRuntimeComparedValue();
        PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
        String filterName = compareFilter.getFilterName();
        SimpleEntityFilter left = new SimpleEntityFilter(filterName, ">=", primaryDataValueHandler.toCloudEntityFilterValue(r.getCalendarStart()));
        // The end bound comes from the open-interval end and is compared with <, so rows match
        // when start <= value < end; both bounds pass through the primary data value handler to
        // match the field's entity filter form.
        SimpleEntityFilter right = new SimpleEntityFilter(filterName, "<", primaryDataValueHandler.toCloudEntityFilterValue(r.getCalendarEndOpenInterval()));
        return new EntityFilterPair(left, "AND", right);
    }
}
