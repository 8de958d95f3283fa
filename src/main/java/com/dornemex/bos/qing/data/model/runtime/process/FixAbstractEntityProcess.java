/*
 * Sends each design-time entity to the fixer registered for its entity type. It also remembers per
 * entity name whether that entity is to be deleted. The five-argument process is the shared entry
 * point. The fixers get this instance back, so they can fix referenced entities through it and
 * reuse the same memo map. Only SINGLE and COMMON_UNION entities have a fixer.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.EntityType;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 功能简述：
 * 1. Fix过程的处理封装:按实体类型注册各种处理器
 *    {@link EntityFixProcessable}
 * 
 * 
 * @see EntityFixProcessable
 */
public class FixAbstractEntityProcess {
	
	/**
	 * One fixer per entity type, all built from the same context, box and scene.
	 */
	private Map<EntityType, EntityFixProcessable> entityFixerMap = new HashMap<EntityType, EntityFixProcessable>();

	public FixAbstractEntityProcess(QingContext qingContext, Box box, BoxFixScene scene){
		//单实体处理
		entityFixerMap.put(
				EntityType.SINGLE, 
				new FixEntityProcess(
						qingContext, box, scene));
		
		//普通的业务联合实体处理
		entityFixerMap.put(
				EntityType.COMMON_UNION, 
				new FixUnionEntityProcess(qingContext, box, scene));		
	}
	
	/**
	 * 单个实体Fix入口函数
	 * @param entity
	 */
	public boolean process(AbstractEntity entity, 
			Map<String, AbstractSource> sourcesMap,
			Map<String, AbstractEntity> entitysMap
			) {
		// The short overload starts with empty maps, so its memo covers only this one call and
		// what it reaches.
		Map<String, DesigntimeDataObject> designtimeDataObjectMap = new HashMap<>();
		Map<String, Boolean> hasFixEntity = new HashMap<>();
		return process(entity, sourcesMap, designtimeDataObjectMap,entitysMap,hasFixEntity);
	}
			
	/**
	 * 单个实体Fix入口函数,将实体分发给对应的Fixer进行处理
	 * @param sourcesMap 
	 */
	public boolean process(
			AbstractEntity abstractEntity,
			Map<String, AbstractSource> sourcesMap,
			Map<String, DesigntimeDataObject> designtimeDataObjectMap,
			Map<String, AbstractEntity> entitysMap,
			Map<String, Boolean> hasFixEntity 
			) {
		// A missing entity counts as one to delete.
		if (abstractEntity == null){
			return true;
		}
		
		String entityName = abstractEntity.getName();
		
		//已经处理过的实体
		Boolean fixEntity = hasFixEntity.get(entityName);
		if (fixEntity != null) {
			return fixEntity.booleanValue();
		}
		
		// Any entity type other than the two registered ones finds no fixer here.
		EntityFixProcessable entityFixer = entityFixerMap.get(abstractEntity.getEntityType());

		boolean isDeleteEntity = entityFixer.process(this, abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap,hasFixEntity);
			
		// The result is stored only after the fixer returns. An entity reached again while its own
		// fix is still running is therefore not yet in the memo.
		hasFixEntity.put(entityName, isDeleteEntity);
		
		return isDeleteEntity;
	}
}
