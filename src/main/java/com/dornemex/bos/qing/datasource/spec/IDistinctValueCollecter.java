package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;

/**
 * Receives the values of fields, for example to fill filter pick-lists; it keeps the distinct
 * ones.
 */
public interface IDistinctValueCollecter {

    /**
     * Called once for every value seen, repeats included; keeping only distinct ones is up to the
     * collecter.
     */
    void collect(DSFieldKey field, Object value);
}
