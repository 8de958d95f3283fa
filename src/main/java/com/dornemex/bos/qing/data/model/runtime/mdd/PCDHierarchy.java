/*
 * Describes a parent-child hierarchy through three column properties: the node id, the parent id
 * and the display value. toDM writes it into a design-time Entity in three steps. First each
 * column becomes a string Property grouped under the hierarchy's pure name. Then a Parild records
 * which field plays which role. Last, the added field names are registered as view items, either
 * on the given sub-view or on the entity itself. The PCDProperty instances are only read, so one
 * hierarchy can be converted into several entities.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * parent child dimension
 * 父子维度层次
 */
public class PCDHierarchy implements IHierarchy {
	
	private final String name;// 原始层次名称
	private final String displayName;// 原始层次别名
	private final boolean isNecessary;
	private final PCDProperty idProperty;
	private final PCDProperty parentIdProperty;
	private final PCDProperty displayProperty;
	
	public PCDHierarchy(String name, String displayName,
            PCDProperty idProperty, PCDProperty parentIdProperty, 
            PCDProperty displayProperty, boolean isNecessary) {
		this.name = name;
		this.displayName = displayName;
		this.idProperty = idProperty;
		this.parentIdProperty = parentIdProperty;
		this.displayProperty = displayProperty;
		this.isNecessary = isNecessary;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}

	public PCDProperty getIdProperty() {
		return idProperty;
	}

	public PCDProperty getParentIdProperty() {
		return parentIdProperty;
	}

	public PCDProperty getDisplayProperty() {
		return displayProperty;
	}

	public boolean isNecessary() {
		return isNecessary;
	}

	@Override
	public void toDM(Entity entity, EntitySubView entitySubView) {	
		// The group name, the Parild name and every field reference below share this derived name,
		// so all pieces of the hierarchy stay linked. A fresh map is passed, so no other
		// hierarchy's names are taken into account.
		String pcdName = NameUtil.getPureName(name, new HashMap<String, Integer>());
		Set<String> fieldKeys = new HashSet<String>();
		
		// 添加一个PCDId字段
		Property pcdIdProperty = idProperty.toDM();
		pcdIdProperty.setGroup(pcdName);
		entity.getProperties().add(pcdIdProperty);
		fieldKeys.add(pcdIdProperty.getName());
		// 添加一个PCDParentId字段
		Property pcdPIdProperty = parentIdProperty.toDM();
		pcdPIdProperty.setGroup(pcdName);
		entity.getProperties().add(pcdPIdProperty);
		fieldKeys.add(pcdPIdProperty.getName());
		// 添加一个PCDName字段
		Property pcdNameProperty = displayProperty.toDM();
		pcdNameProperty.setGroup(pcdName);
		// The display column may be the same field as the id or the parent id column. Skipping it
		// when its name was already added avoids a duplicate property. The Parild below still
		// points at that name, so nothing is lost. The id and parent-id properties are added
		// without this check.
		if(!fieldKeys.contains(pcdNameProperty.getName())) {
			entity.getProperties().add(pcdNameProperty);
			fieldKeys.add(pcdNameProperty.getName());
		}
		// 添加对应的层次
		Parild parild = new Parild();
		// A required hierarchy maps to Indispensable; an optional one maps to RootRepresented.
		parild.setNecessary(isNecessary 
				? Parild.Necessary.Indispensable 
				: Parild.Necessary.RootRepresented);
		parild.setName(pcdName);
		parild.setAssociateName(name);
		parild.setAlias(displayName);
		parild.setIdField(pcdIdProperty.getName());
		parild.setParentIdField(pcdPIdProperty.getName());
		parild.setDefaultDisplayField(pcdNameProperty.getName());
		// Members are ordered by their display text, not by their id.
		parild.setSortAccordingField(pcdNameProperty.getName());
		// Lazily created, so an entity with no earlier hierarchies gets a list before the add.
		if(entity.getParilds() == null){
			entity.setParilds(new ArrayList<Parild>());
		}
		entity.getParilds().add(parild);
		// 添加字段到视图
		if(entitySubView != null) {
			for(String fieldKey: fieldKeys) {
				entitySubView.getViewItems().add(new DMGroupItemView(fieldKey));
			}
		} else {
			if(entity.getViewItems() == null){
				entity.setViewItems(new ArrayList<>());
			}
			for(String fieldKey: fieldKeys) {
				entity.getViewItems().add(new DMGroupItemView(fieldKey));
			}
		}
	}
	
	public static class PCDProperty {
		private String name;
		private String displayName;
		
		public PCDProperty(String name, String displayName) {
			this.name = name;
			this.displayName = displayName;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Both the data type and the appointed type are fixed to STRING, whatever the underlying
		 * column holds. The name is passed through getPureName with a fresh map, while
		 * associateName keeps the raw name so the property can still be traced back to its column.
		 */
		public Property toDM() {
			Property property = new Property();
			property.setName(NameUtil.getPureName(name, new HashMap<String, Integer>()));
			property.setAssociateName(name);
			property.setAlias(displayName);
			property.setDataType(DesigningDataType.STRING);
			property.setAppointedDataType(DesigningDataType.STRING);
			return property;
		}
	}
}
