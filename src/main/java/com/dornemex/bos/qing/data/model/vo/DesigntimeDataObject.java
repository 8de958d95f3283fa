package com.dornemex.bos.qing.data.model.vo;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Relation;

import java.util.ArrayList;
import java.util.List;

/**
 * The structure of one source object as its source reports it now: the root entity, its related
 * or child entities and the relations between them.
 */
public class DesigntimeDataObject {

    private String name;
    private List<Entity> entities = new ArrayList<Entity>();
    /**
     * Starts null, unlike entities; only setRelations gives it a value.
     */
    private List<Relation> relations;

    /**
     * The name is taken from the entity's associate name, and that entity is the only one in the
     * list.
     */
    public static DesigntimeDataObject createSingleDataObject(Entity entity) {
        DesigntimeDataObject dataObject = new DesigntimeDataObject();
        dataObject.setName(entity.getAssociateName());
        dataObject.addEntity(entity);
        return dataObject;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /**
     * Replaces the list outright; after setting null, addEntity and getEntityByAssosiateName throw
     * NullPointerException.
     */
    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /**
     * Null when no entity has this associate name.
     */
    public Entity getEntityByAssosiateName(String associateName) {
        // The first match wins when two entities share a name. A null argument never matches,
        // since equals(null) is false.
        for (Entity entity : entities) {
            if (entity.getAssociateName() != null && entity.getAssociateName().equals(associateName)) {
                return entity;
            }
        }
        return null;
    }
}
