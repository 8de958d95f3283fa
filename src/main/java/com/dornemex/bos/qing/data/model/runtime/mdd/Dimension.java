/*
 * Represents a dimension that holds an ordered list of hierarchies plus a type and an ordinal, and
 * writes itself into a design-time Entity through toDM. Cube.toDM calls toDM for every dimension
 * in turn. This method decides whether a sub-view is needed and then hands each hierarchy's output
 * to IHierarchy.toDM, passing either that sub-view or null.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.DMGroupItemView;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Dimension {

	private final String name;
	private final String displayName;
	private final Type type;
	private final String defaultHierarchyUniqueName;
	private final int ordinal;
	private List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();

	public Dimension(String name, String displayName, Type type, String defaultHierarchyUniqueName, int ordinal ) {
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.defaultHierarchyUniqueName = defaultHierarchyUniqueName;
		this.ordinal = ordinal;
	}

	/**
	 * Compares by calling equals on the argument, so hierarchyName must be non-null whenever at
	 * least one hierarchy exists; an empty list returns false.
	 */
	public boolean hasHierarchy(String hierarchyName) {
		for (IHierarchy hierarchy : hierarchies) {
			if (hierarchyName.equals(hierarchy.getName())) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getDefaultHierarchyUniqueName() {
		return defaultHierarchyUniqueName;
	}
	
	public int getOrdinal() {
	    return ordinal;
	}

	public Type getType() {
		return type;
	}

	public List<IHierarchy> getHierarchies() {
		return Collections.unmodifiableList(hierarchies);
	}

	public void addHierarchy(IHierarchy hierarchy) {
		hierarchies.add(hierarchy);
	}
	
	public void addAllHierarchy(List<IHierarchy> hierarchies) {
        this.hierarchies.addAll(hierarchies);
    }

	/**
	 * Does nothing when there are no hierarchies. Two or more hierarchies share one new sub-view
	 * named from this dimension's name and titled with its display name; the entity's sub-view
	 * list is created first if needed. A single hierarchy gets null and so writes into the
	 * entity's own view items. For example, two hierarchies yield one sub-view holding both
	 * hierarchies' items.
	 */
	public void toDM(Entity entity) {
	    if(!hierarchies.isEmpty()) {
            EntitySubView entitySubView = null;
            if(hierarchies.size() > 1)
            {
                entitySubView = new EntitySubView();
                entitySubView.setName(NameUtil.getPureName(name, new HashMap<String, Integer>()));
                entitySubView.setAlias(displayName);
                entitySubView.setViewItems(new ArrayList<>());
                if(entity.getSubViews() == null)
                {
                    entity.setSubViews(new ArrayList<EntitySubView>());
                }
                entity.getSubViews().add(entitySubView);
            }
            
            for (IHierarchy hierarchy : hierarchies) {
                hierarchy.toDM(entity, entitySubView);
            }
	    }
    }

    public static enum Type {
		UNKNOWN(0), 
		TIME(1), 
		MEASURE(2), 
		OTHER(3), 
		QUANTITATIVE(5), 
		ACCOUNTS(6), 
		CUSTOMERS(7), 
		PRODUCTS(8), 
		SCENARIO(9), 
		UTILITY(10), 
		CURRENCY(11), 
		RATES(12), 
		CHANNEL(13), 
		PROMOTION(14), 
		ORGANIZATION(15), 
		BILL_OF_MATERIALS(16), 
		GEOGRAPHY(17);

		private final int xmlaOrdinal;

		Type(int xmlaOrdinal) {
			this.xmlaOrdinal = xmlaOrdinal;
		}

		/**
		 * Prefixes the constant name, so TIME gives MD_DIMTYPE_TIME; getDescription always returns
		 * an empty string.
		 */
		public String xmlaName() {
			return "MD_DIMTYPE_" + name();
		}

		public String getDescription() {
			return "";
		}

		public int xmlaOrdinal() {
			return xmlaOrdinal;
		}
	}
}
