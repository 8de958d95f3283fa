/*
 * Wraps a list of entities and derives a name-keyed lookup from it on demand.
 */
package com.dornemex.bos.qing.data.model.vo;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Entites {
    private List<AbstractEntity> entities = new ArrayList<AbstractEntity>();

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        this.entities = entities;
    }

    /**
     * Computed from the current list on every call, so it reflects later changes to the list; the
     * entity name is the key.
     */
    public Map<String, AbstractEntity> getEntityMap() {
        return MapUtils.collectionToMap(this.entities,
                new MapUtils.IMapKeySelector<AbstractEntity>() {
                    @Override
                    public String getKey(AbstractEntity abstractEntity) {
                        return abstractEntity.getName();
                    }
                });
    }

}
