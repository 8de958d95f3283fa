package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.macro.IMacroVarProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The compared value is a macro reference; the runtime value is the macro's value from the
 * provider, converted by the delegate: a set for a multi-valued macro, otherwise one value.
 */
public class MacroVarValueHandler extends AbstractVarValueHandler {

    private IMacroVarProvider provider;
    private QingContext qingContext;

    public MacroVarValueHandler(IMacroVarProvider provider, PrimaryDataValueHandlerDelegate delegate, QingContext qingContext) {
        super(delegate);
        this.provider = provider;
        this.qingContext = qingContext;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        String macroVar = (String) originalValue;
        Object value = provider.getMacroVarValue(macroVar, qingContext);
        // A macro with no value gives null, which the delegate then binds as nothing.
        if (null == value) {
            return null;
        }
        if (!provider.isMultiValue(macroVar, qingContext)) {
            return delegate.toRuntimeValue(value);
        }
        Set<Object> values = new LinkedHashSet<Object>();
        // A multi-valued macro must return a Collection. Converted duplicates collapse in
        // first-seen order: "1" and "01" as INT give a single 1.
        for (Object item : (Collection<?>) value) {
            values.add(delegate.toRuntimeValue(item));
        }
        return values;
    }
}
