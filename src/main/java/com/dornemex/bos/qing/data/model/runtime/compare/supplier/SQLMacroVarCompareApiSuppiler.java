/*
 * Supplies a comparison against a SQL macro variable, named by the compare filter's compared
 * value. A single IMacroVarProvider, held in a static field and registered by outer code, decides
 * per query context whether the variable is multi-valued. That answer picks IN or equals alike in
 * the comparator, SQL builder, parameter collection and entity filter. A multi-valued variable's
 * runtime value is a Set, a single-valued one's is one object. The provider must be registered
 * before these methods are called.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.domain.macro.IMacroVarProvider;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.MacroVarValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;

import java.util.List;
import java.util.Set;

/**
 * SQL宏变量比较
 * 
 */
public class SQLMacroVarCompareApiSuppiler extends AbstractComparatorRuntimeApiSupplier {

    //由上层注入值替换器，做前向依赖
    private static IMacroVarProvider macroVarComparator;

    /**
     * Replaces the provider for every instance at once because the field is static; the last
     * registration wins.
     */
    public static void registMacroVarComparator(IMacroVarProvider comparator) {
        macroVarComparator = comparator;
    }

    public static IMacroVarProvider getMacroVarComparator() {
        return macroVarComparator;
    }

    @Override
    public IComparator getComparator() {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getQingContext())) {
            return new IComparator.InComparator();
        } else {
            return new IComparator.EqualComparator();
        }
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
        // A null runtime value yields an unsupported condition, and collectDbFilterValue adds no
        // parameter in the same case, so placeholders and parameters stay in step.
        if (null == runtimeCompareValue) {
            return new UnsupportSqlCondtionBuilder(false);
        }
        String comparedValue = (String) getCompareFilter().getComparedValue();
        if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getQingContext())) {
            //多值变量的运行时值是集合
            Set<?> filterValues = (Set<?>) runtimeCompareValue;
            int size = filterValues.size();
            // An empty set also goes to the unsupported builder; for a set of 3 the IN builder
            // gets size 3 and collectDbFilterValue adds those same 3 elements.
            if (size > 0) {
                return new InSqlConditionBuilder(size);
            } else {
                return new UnsupportSqlCondtionBuilder(false);
            }
        } else {
            return new SqlConditionBuilder("=");
        }
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
        if (null == runtimeValue) {
            return;
        }
        String comparedValue = (String) getCompareFilter().getComparedValue();
        if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getQingContext())) {
            @SuppressWarnings("unchecked")
            Set<Object> filterValues = (Set<Object>) runtimeValue;
            // Adds every element of the set, so the parameter count equals the size passed to
            // InSqlConditionBuilder.
            filterParams.addAll(filterValues);
        } else {
            filterParams.add(runtimeValue);
        }
    }

    @Override
    public IValueHandler getValueHandler() {
        // The handler gets the same provider, the primary data value handler and the query
        // context, so it resolves the variable through the provider that decides multi-valuedness
        // here.
        return new MacroVarValueHandler(macroVarComparator, getCompareFilter().getPrimaryDataValueHandler(), getCompareFilter().getQingContext());
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        String comparedValue = (String) getCompareFilter().getComparedValue();
        if (macroVarComparator.isMultiValue(comparedValue, getCompareFilter().getQingContext())) {
            // Multi-valued variables reuse the shared IN entity filter built by
            // InComparaApiSupplier.
            return InComparaApiSupplier.getInFilterConstructor(getCompareFilter());
        } else {
            Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
            if (null == runtimeValue) {
                return new SimpleEntityFilter("1", "!=", 1);//拼成1!=1，强制不返回数据
            }

            // A non-null single value is converted through the primary data value handler so it
            // matches the field's form before the = comparison.
            PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
            return new SimpleEntityFilter(getCompareFilter().getFilterName(), "=", primaryDataValueHandler.toCloudEntityFilterValue(runtimeValue));
        }
    }
}
