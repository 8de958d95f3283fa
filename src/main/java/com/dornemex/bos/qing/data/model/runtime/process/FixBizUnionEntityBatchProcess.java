/*
 * Groups business union entities into trees and fixes each tree as one unit. Roots are the
 * entities with no parent name. Each root's descendants are gathered by matching parent names.
 * Every tree then gets its own UnionEntityFixContext, which must be prepared before
 * FixBizUnionEntityProcess runs on it. Every element of the input list must be a UnionEntity.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用来批量处理业务联合实体
 * list中的entity都为业务联合实体
 */
public class FixBizUnionEntityBatchProcess {
	
	private QingContext qingContext;

	private BoxFixScene fixScene;
	
	public FixBizUnionEntityBatchProcess(QingContext qingContext, BoxFixScene boxFixScene){
		this.qingContext = qingContext;
		this.fixScene = boxFixScene;
	}
			
	//bizUnionEntities 为集合当前所有属于业务联合实体的树形结构
	//儿子节点只记录父亲节点,因此需要每个都遍历
	public void fixBizUnionEntity(List<AbstractEntity> bizUnionEntities, Map<String, DesigntimeDataObject> designtimeDataObjectMap,Map<String, AbstractSource> sourcesMap) {
		
		// Returning here leaves every entity unchanged when no entity lacks a parent name.
		List<UnionEntity> rootUnionEntities = selectRoot(bizUnionEntities);
		if (rootUnionEntities.isEmpty()){
			return;
		}
		
		// The data source is read once from the first child of the first root and then used for
		// every tree. That root must have at least one child.
		Entity anyRootEntity = rootUnionEntities.get(0).getChildren().get(0);
		AbstractSource source = sourcesMap.get(anyRootEntity.getSource());
		
		for(UnionEntity root : rootUnionEntities){
		
			List<UnionEntity> unionEntityInSameTree = new ArrayList<UnionEntity>();
			unionEntityInSameTree.add(root);
			
			// Searches depth first. Example: with A as root, B with parent A and C with parent B,
			// the tree list becomes [A, B, C]. An entity whose parent is neither a root nor a
			// member of a tree is never fixed.
			findEntityInSameTree(root, bizUnionEntities, unionEntityInSameTree);
			
			UnionEntityFixContext unionEntityFixContext = new UnionEntityFixContext(unionEntityInSameTree, fixScene);
			// prepare must run before the process is built, so the context is filled when
			// fixUnionEntity reads it.
			unionEntityFixContext.prepare(qingContext, designtimeDataObjectMap, source);	
			
			FixBizUnionEntityProcess unionEntityProcess = new FixBizUnionEntityProcess(qingContext, unionEntityFixContext);
			unionEntityProcess.fixUnionEntity();
			
		}
	}
	
	private List<UnionEntity> selectRoot(List<AbstractEntity> bizUnionEntities) {
		
		List<UnionEntity> rootUnions = new ArrayList<UnionEntity>();
		
		for(AbstractEntity unionEntity : bizUnionEntities){
			// Only a null parent name marks a root; an empty string does not.
			if (unionEntity.getParentName() == null){
				rootUnions.add((UnionEntity)unionEntity);
			}
		}
		
		return rootUnions;		
	}
	
	private void findEntityInSameTree(UnionEntity parentUnionEntity, List<AbstractEntity> bizUnionEntities, List<UnionEntity> unionEntityInSameTree){
		for(AbstractEntity entity : bizUnionEntities){
			
			UnionEntity currentUnion = (UnionEntity) entity;
			String parentName = currentUnion.getParentName();
			
			// Every entity is cast before its parent is checked, so any entity in the list that is
			// not a UnionEntity stops the search.
			if (null != parentName && parentName.equals(parentUnionEntity.getName())) {
				unionEntityInSameTree.add(currentUnion);		
				findEntityInSameTree(currentUnion, bizUnionEntities, unionEntityInSameTree);
			}
		}		
	}	
}
