/*
 * Models a cube as ordered lists of dimensions and measures and converts it into a design-time
 * Entity. Callers fill the lists through the add methods and then call toDM. toDM first lets each
 * Dimension write its own properties, sub-views and view items into the entity, and afterwards
 * appends one Property per Measure, so dimension output always comes before measure output.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.DMGroupItemView;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Cube {
    
	private final String name;
    private final String displayName;
	private List<Dimension> dimensions = new ArrayList<Dimension>();
	private List<Measure> measures = new ArrayList<Measure>();
	
	public Cube(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}
	
	public String getName() {
		return name;
	}
	
	public final String getDisplayName() {
        return displayName;
    }

    /**
     * Returns a read-only view of the backing list, so later addDimension calls still show through
     * it.
     */
    public final List<Dimension> getDimensions() {
		return Collections.unmodifiableList(dimensions);
	}
	
	public final void addDimension(Dimension dimension) {
		dimensions.add(dimension);
	}
	
	public final void addAllDimension(List<Dimension> dimensions) {
		this.dimensions.addAll(dimensions);
	}
	
	public final List<Measure> getMeasures() {
		return Collections.unmodifiableList(measures);
	}
	
	public final void addMeasure(Measure measure) {
		measures.add(measure);
	}
	
	public final void addAllMeasure(List<Measure> measures) {
	    this.measures.addAll(measures);
    }

    /**
     * Scans dimensions in insertion order and returns the name of the first one that owns a
     * hierarchy with exactly this name, or null when none does.
     */
    public String getDimensionNameByHierarchyName(String hierarchyName) {
		for (Dimension dimension : dimensions) {
			if (dimension.hasHierarchy(hierarchyName)) {
				return dimension.getName();
			}
		}
		return null;
	}
	
	public Entity toDM() {
	    Entity entity = new Entity();
	    entity.setDirectModel(true);
	    // Each NameUtil call gets a fresh empty map, so no map state carries over between calls.
	    entity.setName(NameUtil.getPureName(getName(), new HashMap<String, Integer>()));
	    entity.setAssociateName(getName());
	    entity.setAlias(getDisplayName());
	    List<Property> properties = entity.getProperties();
	    
	    if (!dimensions.isEmpty()) {
	        for (Dimension dimension : dimensions) {
	            dimension.toDM(entity);
	        }
	    }
	    
	    if (!measures.isEmpty()) {
	        EntitySubView entitySubView = null;
	        // With two or more measures they are grouped under one shared sub-view named
	        // "measures". With exactly one, entitySubView stays null and the measure goes straight
	        // into the entity's top-level view items. For example, three measures give one
	        // sub-view holding three items, while a single measure adds one top-level item.
	        if (measures.size() > 1)
	        {
                entitySubView = new EntitySubView();
                entitySubView.setName("measures");
                entitySubView.setAlias("Measures");
                entitySubView.setViewItems(new ArrayList<>());
                if(entity.getSubViews() == null)
                {
                    entity.setSubViews(new ArrayList<EntitySubView>());
                }
                entity.getSubViews().add(entitySubView);
	        }
	        
	        for (Measure measure : measures) {
	            Property property = measure.toDM();
	            properties.add(property);
	            
	            if (entitySubView != null)
	            {
	                entitySubView.getViewItems().add(new DMGroupItemView(property.getName()));
                }
	            else 
	            {
	                if(entity.getViewItems() == null)
	                {
	                    entity.setViewItems(new ArrayList<>());
	                }
	                entity.getViewItems().add(new DMGroupItemView(property.getName()));
                }
            }
	    }
	    
	    return entity;
	}
	
}
