/*
 * The base of the single-field filters: it stores one field key and reports it as the only
 * associated field.
 */
package com.dornemex.bos.qing.datasource.model.filter;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;

import java.util.Collection;
import java.util.Collections;

/**
 * A filter on a single data-source field.
 */
public abstract class AbstractUnderDSFilter implements IPushdownFilter {
    private DSFieldKey field;

    protected AbstractUnderDSFilter(DSFieldKey field) {
        this.field = field;
    }

    public DSFieldKey getField() {
        return field;
    }

    @Override
    public Collection<DSFieldKey> getAssociatedFields() {
        // A one-element set that cannot be modified, so callers cannot add fields to it.
        return Collections.singleton(field);
    }
}
