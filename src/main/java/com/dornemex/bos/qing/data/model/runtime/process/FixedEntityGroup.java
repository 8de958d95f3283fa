package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.List;

/**
 * Entities at the same union location across a chain of business unions, root union first,
 * fixed against one loaded live object.
 */
public class FixedEntityGroup {

    private List<Entity> entities;
    private DesigntimeDataObject designtimeDataObject;

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    /**
     * The first entity without a parent, or the first entity.
     */
    public Entity getRootEntity() {
        // When every entity has a parent, this falls back to the first one. An empty list throws
        // from get(0).
        for (Entity entity : entities) {
            if (entity.getParentName() == null) {
                return entity;
            }
        }
        return entities.get(0);
    }

    /**
     * Sets the object that getLiveEntity and getDesigntimeDataObject use.
     */
    public void setLiveEntityMeta(DesigntimeDataObject designtimeDataObject) {
        this.designtimeDataObject = designtimeDataObject;
    }

    public DesigntimeDataObject getDesigntimeDataObject() {
        return designtimeDataObject;
    }

    /**
     * Exact match on name; returns null when no entity has it.
     */
    public Entity getEntityByName(String name) {
        for (Entity entity : entities) {
            if (entity.getName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    public Entity getLiveEntity(String associateName) {
        // Looks up by associate name in the live object, not by name. Returns null while no live
        // object is set.
        return designtimeDataObject == null ? null : designtimeDataObject.getEntityByAssosiateName(associateName);
    }
}
