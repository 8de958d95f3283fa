package com.dornemex.bos.qing.datasource.model;

import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;

import java.util.Map;
import java.util.Set;

/**
 * Registry of the visitors of single entities or of already joined entity sets, keyed by the set
 * of entity names each covers.
 */
public class MultiDataSourceWrap {
    private Map<Set<String>, AbstractSingleDataSourceVisitor> dataSourceMap;

    /**
     * The map is held without copying, so later changes to it are visible here.
     */
    public MultiDataSourceWrap(Map<Set<String>, AbstractSingleDataSourceVisitor> dataSourceMap) {
        this.dataSourceMap = dataSourceMap;
    }

    /**
     * The visitor registered for exactly this set of entity names, or null.
     */
    public AbstractSingleDataSourceVisitor get(Set<String> entityNames) throws AbstractDataSourceException {
        // Lookup uses Set equality, so the order of names does not matter. A subset or superset of
        // a registered key finds nothing.
        return dataSourceMap.get(entityNames);
    }
}
