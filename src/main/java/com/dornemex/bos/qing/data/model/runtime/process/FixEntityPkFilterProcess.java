/*
 * Adds a primary-key filter to an entity through the data source domain, only when the scene given
 * at construction is preview or extract; every other scene leaves the entity unchanged.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.Entity;

/**
 * 添加主键过滤的处理类, 仅处理preview和数据抽取场景
 */
public class FixEntityPkFilterProcess {
	
	private BoxFixScene fixScene;
	public FixEntityPkFilterProcess(BoxFixScene fixScene) {
		this.fixScene = fixScene;
	}
	
	public void process(Entity entity, AbstractDataSourceDomain sourceDomain) {
		/**
		 * 主键过滤修补, 只在preview和数据抽取场景进行
		 */
		if (fixScene == BoxFixScene.preview || fixScene == BoxFixScene.extract) {
			sourceDomain.fixEntityPkFilterItem(entity);
		}
	}

}
