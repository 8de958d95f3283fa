/*
 * Copies a parent entity's filters onto a child entity, along with the parent properties those
 * filters need, so the child can carry the same restrictions. The scene and the parent lookup pick
 * the path: datamodeling skips everything, a missing parent only revalidates the child's formulas,
 * and a parent without filters changes nothing. Otherwise each parent filter is copied and the
 * names it depends on are gathered. Those come from formula dependencies or from a non-ORM
 * property's origin name. Copies of those properties are appended where the child has no property
 * of that name, and the copied filters are AND-appended to the child's filters.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;
import com.dornemex.bos.qing.data.util.PropertyNameKeySelector;
import com.dornemex.bos.qing.util.MapUtils;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FixEntityFilterItemWithParentRuntimeProcess implements IParentEntityFilterProcessor {
	
	private AbstractDataSourceDomain sourceDomain;
	
	public FixEntityFilterItemWithParentRuntimeProcess(AbstractDataSourceDomain sourceDomain) {
		this.sourceDomain = sourceDomain;
	}
	
	/**
	 * 处理当前表存在父过滤时的属性处理
	 * 目标：
	 * 1.将父表上的过滤复制到当前表
	 * 2.将过滤所依赖的父表属性(包括公式属性的依赖)，复制到当前表上
	 * 3.处理直接依赖于父表字段的来源字段，复制到当前表上。
	 * 4.复制到当前表上的属性标记为父表失效
	 * @param fixScene 修补场景
	 * @param dmEntity 数据建模上创建的子表对象
	 * @param entitysMap 数据模型中全量的表对象
	 */
	@Override
	public void fixFilterItemWithParentFilter(BoxFixScene fixScene, Entity dmEntity, 
			Map<String, AbstractEntity> entitysMap) {
		
		/**
		 * 数据建模场景不修补
		 */
		if (fixScene == BoxFixScene.datamodeling) {
			return;
		}
		
		// The parent is found by the child's parent name among all model entities; an unknown name
		// takes the no-parent branch below.
		AbstractEntity parentEntity = entitysMap.get(dmEntity.getParentName());
		
		if (null == parentEntity) {
			/**
			 * 无父表时, 仅计算当前表公式字段的有效性
			 */
			FormulaHelper.handleAll(dmEntity.getProperties());
			return ;
		}
		
		List<FilterItem> parentEntityFilters = parentEntity.getFilters();
		
		if (null == parentEntityFilters || parentEntityFilters.isEmpty()) {
			//无过滤条件
			return;
		} else {
			// Parent properties indexed by name, so every filter and dependency name below
			// resolves to its Property.
			Map<String, Property> parentEntityPropertyMap = MapUtils.collectionToMap(parentEntity.getProperties(), 
					new PropertyNameKeySelector());
			Set<String> filterItemDependencePropertyNameSet = new HashSet<String>(parentEntityFilters.size());
			List<FilterItem> newFilterItems = new ArrayList<FilterItem>(parentEntityFilters.size());
			
			for ( FilterItem parentEntityFilter : parentEntityFilters ) {
				
				FilterItem newFilterItem = parentEntityFilter.createCopy();
				// Setting the prediction here makes the copy's prediction match the parent
				// filter's, whatever createCopy carries over.
				newFilterItem.setPrediction(parentEntityFilter.getPrediction());
				
				newFilterItems.add(newFilterItem);
				
				String newFilterItemPropertyName = newFilterItem.getProprety();
				Property parentEntityProperty = parentEntityPropertyMap.get(newFilterItemPropertyName);
				
				// A calculated filter property needs every property its formula depends on, so
				// those names are collected for copying as well.
				if ( parentEntityProperty.isCalculation() ) {
					Set<String> parentEntityPropertyDependences = parentEntityProperty.getDependences();
					
					if ( null != parentEntityPropertyDependences && !parentEntityPropertyDependences.isEmpty() ) {
						filterItemDependencePropertyNameSet.addAll(parentEntityPropertyDependences);
					}
				} else if ( !parentEntityProperty.isSupportOrm() ) {
					/**
					 * 如果当前表上含有非离散和非公式的属性, 比如跨源的不同库表的连接, 将子字段融入到本表
					 */
					@SuppressWarnings("deprecation")
					String dependencyPropName = parentEntityProperty.getExtensionValue("fromOriginPropName", 
							String.class);
					
					// When the origin property exists on the parent it is copied like any other
					// dependency; otherwise the domain appends the parent's meta field for this
					// property to the child instead.
					if (null != dependencyPropName) {
						Property parentDependencyProperty = parentEntityPropertyMap.get(dependencyPropName);
						if (null != parentDependencyProperty) {
							filterItemDependencePropertyNameSet.add(dependencyPropName);
						}
						else {
							sourceDomain.appendParentEntityMetaField(parentEntityProperty, dmEntity, (Entity)parentEntity);
						}
					}
				}
				
				// The filter's own property is added in every case; since this is a set, a name
				// used by several filters or also listed as a dependency is copied once.
				filterItemDependencePropertyNameSet.add(newFilterItemPropertyName);
			}
			
			// getPureName is called with each existing child property name to fill this map, and
			// below only its keys are consulted, to skip names the child already has.
			Map<String, Integer> propertyNameRepeatTime = new HashMap<String, Integer>();
			for (Property property : dmEntity.getProperties()) {
				NameUtil.getPureName(property.getName(), propertyNameRepeatTime);
			}
			
			for (String filterItemDependencePropertyName : filterItemDependencePropertyNameSet) {
				Property parentEntityProperty = parentEntityPropertyMap.get(filterItemDependencePropertyName);
				
				// Each copy is flagged invalid for the parent before it is added.
				Property newProperty = parentEntityProperty.createCopy();
				
				newProperty.setInvalidForParent(true);

				String oldPropertyName = newProperty.getName();
				
				//当前表上已有同名属性时不再添加
				if (!propertyNameRepeatTime.containsKey(oldPropertyName)) {
					// A child property with the same name wins and the copy is dropped; e.g. a
					// parent filter on amount adds nothing when the child already has amount.
					dmEntity.getProperties().add(newProperty);
				}
			}
			
			List<FilterItem> oldFilterItems = dmEntity.getFilters();
			// The parent's filters are joined to the child's existing ones with AND, so a row must
			// satisfy both; the returned list replaces the child's filters.
			oldFilterItems = FilterItem.appendFilterItem(oldFilterItems, newFilterItems, FilterItem.LogicOp.AND);
			
			dmEntity.setFilters(oldFilterItems);
		}
	}

}
