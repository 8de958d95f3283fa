/*
 * Represents a hierarchy as an ordered list of levels and turns it into design-time properties on
 * an Entity. Dimension.toDM calls toDM with either a shared sub-view or null. Every property toDM
 * adds is also listed as a view item, in that sub-view or, when it is null, in the entity's
 * top-level view items. Hierarchies with several levels also get three synthetic string properties
 * and a Parild that links them.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.DMGroupItemView;
import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Hierarchy implements IHierarchy {

	private final String name;
	private final String displayName;
	private List<Level> levels = new ArrayList<Level>();

	public Hierarchy(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}

	public List<Level> getLevels() {
		return Collections.unmodifiableList(levels);
	}

	public void addLevel(Level level) {
		levels.add(level);
	}
	
	public void addAllLevel(List<Level> levels) {
        this.levels.addAll(levels);
    }

    @Override
    public void toDM(Entity entity, EntitySubView entitySubView) {
        List<Property> properties = entity.getProperties();
        if(!levels.isEmpty()) {
            Parild parild = null;
            String pcdName = NameUtil.getPureName(name, new HashMap<String, Integer>());
            // Only multi-level hierarchies get the synthetic _PCDID, _PCDPID and _PCDNAME
            // properties, all grouped under pcdName, plus a Parild of necessity RootRepresented
            // whose id, parent-id and default display fields point at those properties. For
            // example, a three-level hierarchy adds 3 synthetic and 3 level properties, six in
            // all, each grouped under pcdName. A one-level hierarchy adds a single ungrouped
            // property and no Parild.
            if(levels.size() > 1)
            {
                Property pcdIdProperty = createPCDProperty(name + "_PCDID", displayName + "_PCDID");
                pcdIdProperty.setGroup(pcdName);
                properties.add(pcdIdProperty);
                
                Property pcdPIdProperty = createPCDProperty(name + "_PCDPID", displayName + "_PCDPID");
                pcdPIdProperty.setGroup(pcdName);
                properties.add(pcdPIdProperty);
                
                Property pcdNameProperty = createPCDProperty(name + "_PCDNAME", displayName + "_PCDNAME");
                pcdNameProperty.setGroup(pcdName);
                properties.add(pcdNameProperty);
                
                parild = new Parild();
                parild.setNecessary(Parild.Necessary.RootRepresented);
                parild.setName(pcdName);
                parild.setAssociateName(name);
                parild.setAlias(displayName);
                
                // Field references use getName(), the NameUtil-converted names rather than the raw
                // associate names, so they match the properties added above.
                parild.setIdField(pcdIdProperty.getName());
                parild.setParentIdField(pcdPIdProperty.getName());
                parild.setDefaultDisplayField(pcdNameProperty.getName());
                // The parild list is created lazily because the entity may not have one yet; the
                // same check guards the view-item lists below.
                if(entity.getParilds() == null)
                {
                    entity.setParilds(new ArrayList<Parild>());
                }
                entity.getParilds().add(parild);
                
                if (entitySubView != null)
                {
                    entitySubView.getViewItems().add(new DMGroupItemView(pcdIdProperty.getName()));
                    entitySubView.getViewItems().add(new DMGroupItemView(pcdPIdProperty.getName()));
                    entitySubView.getViewItems().add(new DMGroupItemView(pcdNameProperty.getName()));
                }
                else
                {
                    if(entity.getViewItems() == null)
                    {
                        entity.setViewItems(new ArrayList<>());
                    }
                    entity.getViewItems().add(new DMGroupItemView(pcdIdProperty.getName()));
                    entity.getViewItems().add(new DMGroupItemView(pcdPIdProperty.getName()));
                    entity.getViewItems().add(new DMGroupItemView(pcdNameProperty.getName()));
                }
            }
            
            for (Level level : levels) {
                Property property = level.toDM();
                properties.add(property);
                // parild is non-null only when there are two or more levels, so level properties
                // join the synthetic group only in that case.
                if(parild != null)
                {
                    property.setGroup(pcdName);
                }
                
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
    }

    /**
     * Builds a string-typed property whose name is the NameUtil form of the given name and whose
     * associate name keeps the raw text, the same shape Level.toDM produces.
     */
    private static Property createPCDProperty(String name, String displayName) {
        Property property = new Property();
        property.setName(NameUtil.getPureName(name, new HashMap<String, Integer>()));
        property.setAssociateName(name);
        property.setAlias(displayName);
        property.setDataType(DesigningDataType.STRING);
        property.setAppointedDataType(DesigningDataType.STRING);
        return property;
    }
}
