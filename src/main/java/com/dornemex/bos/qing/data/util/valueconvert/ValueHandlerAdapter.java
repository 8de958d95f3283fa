package com.dornemex.bos.qing.data.util.valueconvert;

/**
 * Passes every value through unchanged; subclasses override the conversions they need.
 */
public class ValueHandlerAdapter implements IValueHandler {

    /**
     * Identity by default, so a subclass that overrides only toRuntimeValue passes its result
     * through to both filter forms unchanged.
     */
    @Override
    public Object toRuntimeValue(Object originalValue) {
        return originalValue;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        return runtimeValue;
    }

    @Override
    public Object toCloudEntityFilterValue(Object runtimeValue) {
        return runtimeValue;
    }
}
