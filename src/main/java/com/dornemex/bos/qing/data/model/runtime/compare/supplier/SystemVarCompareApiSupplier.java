/*
 * Supplies a comparison against a system variable whose SystemVarType constant name is the compare
 * filter's compared value. Each method resolves that name with valueOf and uses the type's
 * collection flag to choose between IN and equals, so the comparator, SQL builder, parameters and
 * entity filter agree. A collection type carries a Set as its runtime value, others a single
 * object. A compared value that names no constant makes valueOf throw IllegalArgumentException.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.valueconvert.SystemVarValueHandler;

import java.util.List;
import java.util.Set;

/**
 * 系统变量比较
 * 
 */
public class SystemVarCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        SystemVarType varType = SystemVarType.valueOf(comparedValue);
        if (varType.isCollectionType()) {
            return new IComparator.InComparator();
        } else {
            return new IComparator.EqualComparator();
        }
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        SystemVarType varType = SystemVarType.valueOf(comparedValue);
        Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
        // A null runtime value gives an unsupported condition, and collectDbFilterValue then adds
        // nothing, so the parameter list matches the condition.
        if (null == runtimeCompareValue) {
            return new UnsupportSqlCondtionBuilder(false);
        }
        if (varType.isCollectionType()) {
            Set<?> listValue = (Set<?>) runtimeCompareValue;
            // An empty set also falls back to the unsupported builder; a set of two yields an IN
            // builder for two values, which collectDbFilterValue fills with the same two elements.
            if (!listValue.isEmpty()) {
                return new InSqlConditionBuilder(listValue.size());
            } else {
                return new UnsupportSqlCondtionBuilder(false);
            }
        } else {
            return new SqlConditionBuilder("=");
        }
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        // valueOf runs before the null check, so a name that matches no SystemVarType constant
        // throws here even when the runtime value is null.
        SystemVarType varType = SystemVarType.valueOf(comparedValue);
        Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
        if (null == runtimeValue) {
            return;
        }
        if (varType.isCollectionType()) {
            @SuppressWarnings("unchecked")
            Set<Object> objs = (Set<Object>) runtimeValue;
            filterParams.addAll(objs);
        } else {
            filterParams.add(runtimeValue);
        }
    }

    @Override
    public IValueHandler getValueHandler() {
        // No variable provider is passed; the handler is built only from the query context and the
        // primary data value handler.
        return new SystemVarValueHandler(getCompareFilter().getQingContext(), getCompareFilter().getPrimaryDataValueHandler());
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        SystemVarType varType = SystemVarType.valueOf(comparedValue);
        if (varType.isCollectionType()) {
            // Collection variables reuse the IN entity filter built by InComparaApiSupplier.
            return InComparaApiSupplier.getInFilterConstructor(getCompareFilter());
        } else {
            Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
            if (null == runtimeValue) {
                return new SimpleEntityFilter("1", "!=", 1);//拼成1!=1，强制不返回数据
            }
            // A non-null single value is converted to the field's entity filter form and compared
            // with =.
            PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
            return new SimpleEntityFilter(getCompareFilter().getFilterName(), "=", primaryDataValueHandler.toCloudEntityFilterValue(runtimeValue));
        }
    }
}
