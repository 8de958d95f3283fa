package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.systemvar.SystemVarType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The compared value names a system variable; the runtime value is that variable's value in the
 * context, converted by the delegate: a set for a collection variable (its items are joined by
 * commas), otherwise one value. Null when the variable has no value.
 */
public class SystemVarValueHandler extends AbstractVarValueHandler {

    private QingContext qingContext;

    public SystemVarValueHandler(QingContext qingContext, PrimaryDataValueHandlerDelegate delegate) {
        super(delegate);
        this.qingContext = qingContext;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        // The text must match a SystemVarType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        SystemVarType varType = SystemVarType.valueOf((String) originalValue);
        String value = qingContext.getSystemVarStringValue(varType);
        // A null or blank value gives null for both collection and single variables.
        if (null == value || value.trim().isEmpty()) {
            return null;
        }
        if (!varType.isCollectionType()) {
            return delegate.toRuntimeValue(value);
        }
        Set<Object> values = new LinkedHashSet<Object>();
        // "a, ,b,a" becomes {a, b}: items are trimmed, blank ones are skipped, and a repeated item
        // is kept once, in first-seen order.
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(delegate.toRuntimeValue(item.trim()));
            }
        }
        return values;
    }
}
