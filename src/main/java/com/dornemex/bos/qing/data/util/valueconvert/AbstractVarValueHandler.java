package com.dornemex.bos.qing.data.util.valueconvert;

/**
 * The compared value names a variable whose value the delegate converts; the value bound in SQL
 * or used in an entity filter is the delegate's.
 */
public abstract class AbstractVarValueHandler implements IValueHandler {

    protected PrimaryDataValueHandlerDelegate delegate;

    protected AbstractVarValueHandler(PrimaryDataValueHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only toRuntimeValue resolves the variable. After that, the value converts exactly as a plain
     * value of the field's type.
     */
    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        return delegate.toDbFilterValue(runtimeValue);
    }

    @Override
    public Object toCloudEntityFilterValue(Object runtimeValue) {
        return delegate.toCloudEntityFilterValue(runtimeValue);
    }
}
