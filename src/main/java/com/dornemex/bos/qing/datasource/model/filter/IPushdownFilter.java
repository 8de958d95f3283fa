package com.dornemex.bos.qing.datasource.model.filter;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;

import java.util.Collection;

/**
 * A filter the engine asks a data source to apply; the source may push it down or evaluate it in
 * memory.
 */
public interface IPushdownFilter {

    /**
     * Filters on one field return exactly that field.
     */
    Collection<DSFieldKey> getAssociatedFields();
}
