/*
 * Template for repairing the child entities of a UnionEntity. fixUnionEntityChild is the public
 * entry point: it checks the scene given at construction and only then delegates to the subclass's
 * doFixEntityChild. Subclasses can use the shared filterProcessor to choose which children to
 * treat.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.UnionEntity;

/**
 * 
 * 功能简述：对UnionEntity下CommonEntity的修复
 */
public abstract class AbstractFixUnionEntityChildProcessor {

	private BoxFixScene fixScene;
	
	/**
	 * 子实体过滤逻辑
	 */
	protected FixUnionChildEntityFilter filterProcessor = new FixUnionChildEntityFilter();
	
	public AbstractFixUnionEntityChildProcessor(BoxFixScene boxFixScene){
		this.fixScene = boxFixScene;
	}
	
	public void fixUnionEntityChild(UnionEntity unionEntity) {
    	// In the datamodeling scene this returns at once and doFixEntityChild never runs. In every
    	// other scene it runs.
    	if(fixScene == BoxFixScene.datamodeling) {
			// 数据建模场景下不对子实体进行修复
			return;
		}    							
		doFixEntityChild(unionEntity);   	
	}

	/**
	 * 对节点下CommonUnionEntity的子实体（SingleEntity或CommonUnionEntity）进行修复
	 * @param unionEntity
	 */
	protected abstract void doFixEntityChild(UnionEntity unionEntity);
	
}
