/*
 * Chooses, on first use, the macro-variable supplier or the system-variable supplier from the
 * compare filter's value mode, then forwards each comparison call to it. The choice is cached in a
 * field, so the value mode is read once per instance. The compare filter must be set before the
 * first call, because the delegate copies it when it is created.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.designtime.ValueMode;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;

import java.util.List;

/**
 * 变量比较，按取值方式委托给宏变量或系统变量的实现
 * 
 */
public class VariateCompareApiSuppiler extends AbstractComparatorRuntimeApiSupplier {

    /**
     * Delegate created lazily; null until getComparatorApiSupplier first runs.
     */
    private AbstractComparatorRuntimeApiSupplier comparatorRuntimeApiSupplier;

    private AbstractComparatorRuntimeApiSupplier getComparatorApiSupplier() {
        if (comparatorRuntimeApiSupplier == null) {
            ValueMode valueMode = getCompareFilter().getValueMode();
            // Only MacroVar goes to the macro supplier; every other value mode, null included,
            // falls to the system-variable supplier.
            if (valueMode == ValueMode.MacroVar) {
                comparatorRuntimeApiSupplier = new SQLMacroVarCompareApiSuppiler();
            } else {
                comparatorRuntimeApiSupplier = new SystemVarCompareApiSupplier();
            }
            // The delegate gets this instance's current compare filter; a filter set on this
            // instance after the delegate exists does not reach the cached delegate.
            comparatorRuntimeApiSupplier.setCompareFilter(getCompareFilter());
        }
        return comparatorRuntimeApiSupplier;
    }

    @Override
    public IComparator getComparator() {
        return getComparatorApiSupplier().getComparator();
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        return getComparatorApiSupplier().getSqlCondition();
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        getComparatorApiSupplier().collectDbFilterValue(filterParams);
    }

    @Override
    public IValueHandler getValueHandler() {
        return getComparatorApiSupplier().getValueHandler();
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        return getComparatorApiSupplier().getFilterConstructor();
    }
}
