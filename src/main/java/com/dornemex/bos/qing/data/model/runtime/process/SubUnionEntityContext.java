/*
 * Holds the working state for one union entity while it is being fixed. Until prepare() runs, the
 * maps are empty and lookups return null, false or an empty map. prepare() copies the union's own
 * properties into a name-keyed map and builds a prepared EntityFixContext for each child entity.
 * Callers then look up child contexts by name, gather each child's mapping for a base property,
 * and add or remove local properties. Names are the map keys, so a later property or child with
 * the same name replaces an earlier one.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubUnionEntityContext {
    private UnionEntity unionEntity;
    /**
     * Keyed by child entity name; filled only by prepare().
     */
    private Map<String, EntityFixContext> childrenEntityContext = new HashMap<String, EntityFixContext>();
    private Map<String, Property> localPropMap = new HashMap<String, Property>();
    /**
     * Used only to answer containsEntity().
     */
    private Map<String, Entity> entityMap = new HashMap<String, Entity>();

    public SubUnionEntityContext(UnionEntity unionEntity) {
        this.unionEntity = unionEntity;
    }

    private boolean isAllCalPropFixed = false;

    public EntityFixContext getEntityFixContext(String entityName) {
        return childrenEntityContext.get(entityName);
    }

    public boolean isAllCalPropFixed() {
        return isAllCalPropFixed;
    }

    /**
     * Reads the union's children directly rather than the maps, so it works before prepare().
     * Children with a null parent name are skipped, the first match wins, and null means no child
     * has that parent.
     */
    public Entity findEntityByParentName(String parentEntityName) {
        for (Entity entity : unionEntity.getChildren()) {
            String parentName = entity.getParentName();
            if (null != parentName && parentName.equals(parentEntityName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Each child context is asked for its mapping of the base property, and children without one
     * are left out. The result is keyed by the name of each context's local entity and is empty if
     * no child maps it.
     */
    public Map<String, Property> findMappingProperty(String basePropName) {
        Map<String, Property> mappingProperties = new HashMap<String, Property>();
        for (EntityFixContext entityFixContext : childrenEntityContext.values()) {
            Property property = entityFixContext.findMappingProperty(basePropName);
            if (null != property) {
                mappingProperties.put(entityFixContext.getLocal().getName(), property);
            }
        }
        return mappingProperties;
    }

    public void setAllCalPropFixed(boolean allCalPropFixed) {
        isAllCalPropFixed = allCalPropFixed;
    }

    /**
     * Removal is by name, so any stored property with the same name goes, not only the same
     * object; unknown names are ignored.
     */
    public void removeProps(List<Property> propRemoved) {
        for (Property property : propRemoved) {
            localPropMap.remove(property.getName());
        }
    }

    /**
     * Replaces any stored property that has the same name.
     */
    public void addNewProp(Property property) {
        localPropMap.put(property.getName(), property);
    }

    /**
     * Returns the live map, so caller changes alter this context's state.
     */
    public Map<String, Property> getLocalPropMap() {
        return localPropMap;
    }

    /**
     * A second call re-adds every union property, including ones removed since, and replaces each
     * child context with a newly prepared one.
     */
    public void prepare() {
        List<Property> properties = unionEntity.getProperties();
        for (Property property : properties) {
            localPropMap.put(property.getName(), property);
        }
        List<Entity> children = unionEntity.getChildren();
        for (Entity entity : children) {
            EntityFixContext entityFixContext = new EntityFixContext(entity);
            entityFixContext.prepare();
            childrenEntityContext.put(entity.getName(), entityFixContext);
            entityMap.put(entity.getName(), entity);
        }
    }

	public boolean containsEntity(String entityName) {
		return entityMap.containsKey(entityName);
	}
}
