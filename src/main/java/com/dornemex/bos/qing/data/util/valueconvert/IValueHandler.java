package com.dornemex.bos.qing.data.util.valueconvert;

/**
 * Converts a filter's compared value: from its stored form to the runtime value compared in
 * memory, and from the runtime value to the value bound in SQL (null binds nothing) or used in an
 * entity filter.
 */
public interface IValueHandler {

    Object toRuntimeValue(Object originalValue);

    Object toDbFilterValue(Object runtimeValue);

    /**
     * Takes the result of toRuntimeValue, not the stored value.
     */
    Object toCloudEntityFilterValue(Object runtimeValue);
}
