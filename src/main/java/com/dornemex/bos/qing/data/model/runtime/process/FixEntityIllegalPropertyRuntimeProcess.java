/*
 * Prunes a design-time entity after completing its fields from the live entity. Calculated fields
 * whose formulas become invalid are removed, and filters on fields that no longer exist get a
 * fixed prediction. process builds one name-to-property map and one list of calculated fields;
 * both helpers use the map, and the first also removes entries from it, so their order matters.
 * The boolean result reports that no fields are left, in which case filters are not touched.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FixEntityIllegalPropertyRuntimeProcess {

	/**
	 * 确认设计时表中是否有字段列
	 * @param sourceDomain
	 * @param dmEntity
	 * @param liveEntity
	 * @return true-设计时已经没有可用字段字段
	 */
	public boolean process(AbstractDataSourceDomain sourceDomain, Entity dmEntity, Entity liveEntity) {

		//使用live中字段,补齐live挂接字段信息
		sourceDomain.fixLocalEntityPropertyFromLive(dmEntity, liveEntity, true);

		// Calculated fields are collected into a separate list so invalid ones can later be
		// removed from the property list while that separate list is iterated.
		List<Property> dmEntityCalculationProperties = new ArrayList<Property>();
		List<Property> dmEntityProperties = dmEntity.getProperties();
		Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<String, Property>(dmEntityProperties.size());
		
		Iterator<Property> dmEntityPropertyIterator = dmEntityProperties.iterator();
		while (dmEntityPropertyIterator.hasNext()) {
			Property dmEntityProperty = dmEntityPropertyIterator.next();
			
			if (dmEntityProperty.isCalculation()) {
				dmEntityCalculationProperties.add(dmEntityProperty);
			}
			
			dmPropertyNameWithPropertyMap.put(dmEntityProperty.getName(), dmEntityProperty);
		}
		
		// Must run before the filter step: a removed calculated field also leaves the map, so
		// filters on it are then handled as referring to a missing field.
		fixEntityIllegalCalculationProperties(dmEntityProperties, 
				dmEntityCalculationProperties, 
				dmPropertyNameWithPropertyMap);
		
		// The emptiness check comes after pruning, so an entity whose only fields were invalid
		// formulas also returns true.
		if (dmEntityProperties.isEmpty()) {
			return true;
		}
		
		fixEntityFilterItems(dmEntity.getFilters(), 
				dmPropertyNameWithPropertyMap);
		
		return false;
	}
	
	/**
	 * 1.移除在设计时表中依然存在, 但在引用的字段丢失的导致的失效的设计时表的计算字段
	 * @param dmEntityProperties
	 * @param dmEntityCalculationProperties
	 * @param dmPropertyNameWithPropertyMap
	 */
	private void fixEntityIllegalCalculationProperties(List<Property> dmEntityProperties, 
			List<Property> dmEntityCalculationProperties, Map<String, Property> dmPropertyNameWithPropertyMap) {
		
		// Formula validation runs only when there is at least one calculated field; with none,
		// nothing here can become invalid.
		if (null != dmEntityProperties && !dmEntityProperties.isEmpty()
				&& null != dmEntityCalculationProperties && !dmEntityCalculationProperties.isEmpty()
				) {
			
			//1.计算公式有效性
			FormulaHelper.handleAll(dmEntityProperties);
			
			//2.查看计算字段是否有效
			for (Property dmEntityProperty : dmEntityCalculationProperties) {
				// The loop walks the separate calculation list, so removing from
				// dmEntityProperties here does not disturb the iteration.
				if ( dmEntityProperty.isFormulaInvalid() ) {
					//2.1.从字段列表刨掉无效的计算字段
					dmEntityProperties.remove(dmEntityProperty);
					
					//2.2.将字段map中移除对应的键值对
					dmPropertyNameWithPropertyMap.remove(dmEntityProperty.getName());
				}
			}
		}
	}
	
	/**
	 * 1.引用的字段不存在的过滤项, 按比较符设置prediction: 否定类比较符为true, 其余为false
	 * @param dmFilterItems
	 * @param dmPropertyNameWithPropertyMap
	 */
	private void fixEntityFilterItems(List<FilterItem> dmFilterItems, 
			Map<String, Property> dmPropertyNameWithPropertyMap) {
		
		if (null != dmFilterItems && !dmFilterItems.isEmpty() 
				) {
			
			for (FilterItem dmFilterItem : dmFilterItems) {
				//1.得到过滤字段
				String dmFilterItemPropertyName = dmFilterItem.getProprety();
				// Filters whose field is still in the map keep their prediction unchanged.
				Property dmProperty = dmPropertyNameWithPropertyMap.get(dmFilterItemPropertyName);
				
				//2.如果不存在, 设置prediction
				if (dmProperty == null) {
					Boolean prediction = Boolean.FALSE;
					
					// Example: an IN filter on a dropped field gets false, a NOT_IN filter on it
					// gets true; any operator not listed falls to the default false.
					switch (dmFilterItem.getCompareOp()) {
					case NOT_EQUAL:
					case NOT_INCLUDE:
					case NOT_IN:
					case NULL:
						prediction = Boolean.TRUE;
						break;
					default:
							break;
					}
					
					dmFilterItem.setPrediction(prediction);
				}
			}
		}
	}
}
