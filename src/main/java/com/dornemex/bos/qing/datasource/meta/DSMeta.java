package com.dornemex.bos.qing.datasource.meta;

import java.util.List;

/**
 * Meta of a data model: its entities.
 */
public class DSMeta {
    private List<DSMetaEntity> entities;

    /**
     * Null until setEntities is called. The list is stored as given.
     */
    public List<DSMetaEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<DSMetaEntity> entities) {
        this.entities = entities;
    }
}
