/*
 * Keeps lookup indexes over one entity's properties while a fixer edits them. It holds a name map,
 * a map keyed by related base property and a list of calculated properties. prepare fills all
 * three from the entity and must run before any lookup; otherwise every lookup finds nothing.
 * addProperty, removeProp and removeEntityProps keep the indexes in step with later edits, but
 * they do not change the entity's own property list.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 功能简述：
 * 1.单实体Fixer内的Fix上下文,提供各种需要的属性及公用方法
 */
public class EntityFixContext {
	
	/**
	 * The entity whose properties are indexed. Only its property list is read, and only in
	 * prepare.
	 */
	private Entity local ;
	
	//local的属性以名称作为key,方便判断使用
	private Map<String,Property> localPropMap = new HashMap<String,Property>();
	
	//可计算属性列表
	private List<Property> calcProperties = new ArrayList<Property>();
	
	//以关联的basePropName作为key的map,用来缓存关联属性的集合
	private Map<String,Property> localRelatedBaseProp = new HashMap<String,Property>();
	
	public EntityFixContext(Entity local){
		this.local = local;		
	}
	
	/**
	 * Returns the live key set. It reflects later adds and removes, but after updateRelatedPropMap
	 * it still views the old, cleared map.
	 */
	public Set<String> getRelatedBasePropNames(){
		return localRelatedBaseProp.keySet();
	}
	
	/**
	 * The result is built from the values, so it holds the same names as the keys minus those of
	 * properties marked as not existing. A new set is returned on each call.
	 */
	public Set<String> getRelatedBasePropExcludeUnExisted() {
		Set<String> relatedBasePropNameSet = new HashSet<String>(localRelatedBaseProp.size());		
		for (Property property : localRelatedBaseProp.values()) {
			//已经被更新并且在baseTable中不存在的属性不参与判定
			if (property.isNotExisted()) {
				continue;
			}
			relatedBasePropNameSet.add(property.getRelatedBaseProperty());
		}
		return relatedBasePropNameSet;		
	}
	
	public List<Property> getCalcProperties(){
		return this.calcProperties;
	}
	
	public void prepare(){
		
		List<Property> properties = local.getProperties();
		
		for(Property property:properties){
			// With duplicate property names the later property replaces the earlier one in this
			// map.
			localPropMap.put(property.getName(), property);
			String relatedBaseProp = property.getRelatedBaseProperty();
			if(StringUtils.isNotEmpty(relatedBaseProp)){
				// When two properties point at the same base property, only the last one in list
				// order is indexed.
				localRelatedBaseProp.put(relatedBaseProp, property);
			}
			if(property.isCalculation()){
				this.calcProperties.add(property);
			}
		}
	}
	
	public Property findMappingProperty(String basePropName){
		return localRelatedBaseProp.get(basePropName);
	}
	
	/**
	 * The old map is cleared before it is swapped out. Any key set obtained earlier from
	 * getRelatedBasePropNames is therefore empty afterwards. The caller's map becomes the live
	 * index, so later adds and removes change that map.
	 */
	public void updateRelatedPropMap(Map<String, Property> newBaseRelatedPropMap){
	
		//remove old properties
		localRelatedBaseProp.clear();
		localRelatedBaseProp = newBaseRelatedPropMap;
		
	}
	
	/**
	 * As with the related map, the earlier map is emptied. A map obtained earlier from
	 * getLocalPropMap becomes empty, and the passed map is used directly from then on.
	 */
	public void updateLocalPropMap(Map<String, Property> newPropMap){
		localPropMap.clear();	
		localPropMap = newPropMap;
	}
	
	public Map<String, Property> getLocalPropMap() {
		return localPropMap;
	}

	/**
	 * Updates only the two maps. Unlike prepare, it does not add a calculated property to
	 * calcProperties.
	 */
	public void addProperty(Property newProperty) {
		localPropMap.put(newProperty.getName(), newProperty);
		String basePropName = newProperty.getRelatedBaseProperty();
		if(StringUtils.isNotEmpty(basePropName)){
			localRelatedBaseProp.put(basePropName, newProperty);
		}
	}

	public void removeProp(Property propToRemove) {
		
		localPropMap.remove(propToRemove.getName());
		String baseRelatedProp = propToRemove.getRelatedBaseProperty();
		if(StringUtils.isNotEmpty(baseRelatedProp)){
			localRelatedBaseProp.remove(baseRelatedProp);	
		}
		if(propToRemove.isCalculation()){
			// Removal from the list relies on Property equality and removes only the first match.
			calcProperties.remove(propToRemove);
		} 
	}
	
	/**
	 * 清除本地属性,包括本地属性Map,关联属性Map,本地可计算属性列表
	 * @param propToRemoves
	 */
	public void removeEntityProps(List<Property> propToRemoves) {
		if(null == propToRemoves) {
			return;
		}
		for(Property property :propToRemoves) {
			removeProp(property);
		}
	}
	
	public Entity getLocal() {
		return this.local;		
	}	
}
