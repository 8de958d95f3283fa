package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.Map;

/**
 * 
 * 功能简述：
 * 1.定义实体修复的能力,实现对不同种类实体的修复
 *
 */
public interface EntityFixProcessable<T extends AbstractEntity>{
	
	/**
	 * 对单个实体进行修复
	 * @param entityFixer  修复处理的包装主Fixer类
	 * @param entity   实体本身
	 * @param sourcesMap  数据源
	 * @param designtimeDataObjectMap  数据集
	 * @param entitysMap 所有参与修复的实体
	 * @param hasFixEntity 已修复实体的处理结果
	 * @return 是否删除该实体
	 */
	boolean process(FixAbstractEntityProcess entityFixer, T entity, Map<String, AbstractSource> sourcesMap, 
			Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity);

}
