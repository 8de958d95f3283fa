package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.util.JsonUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * For IN and NOT IN: the compared value is a JSON array of texts (or a collection), and the
 * runtime value the set of its elements, each converted by the delegate.
 */
public class SetValueHandler extends ValueHandlerAdapter {

    private PrimaryDataValueHandlerDelegate delegate;

    public SetValueHandler(PrimaryDataValueHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        if (null == originalValue) {
            return null;
        }
        Collection<?> values;
        // A collection is used as given. Anything else is read in its string form as a JSON array
        // of texts, such as ["a","b"].
        if (originalValue instanceof Collection) {
            values = (Collection<?>) originalValue;
        } else {
            values = Arrays.asList((String[]) JsonUtil.decodeFromString(String.valueOf(originalValue), String[].class));
        }
        // Keeps first-seen order and drops values that convert to equal results, so the set may be
        // smaller than the input.
        Set<Object> result = new LinkedHashSet<Object>(values.size());
        for (Object value : values) {
            result.add(delegate.toRuntimeValue(value));
        }
        return result;
    }
}
