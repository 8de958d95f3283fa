/*
 * Repairs a design-time entity from its live object: the data source domain first fixes the
 * entity's extension content, then an optional tree property processor from the same domain fixes
 * tree properties for the scene. The scene is fixed when the instance is built. Nothing is done
 * when the live object is null or the scene is analysis.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.Map;

/**
 * 修补当前表的扩展
 */
public class FixEntityExtensionProcess {
	
	private BoxFixScene boxFixScene;
	
	public FixEntityExtensionProcess(BoxFixScene boxFixScene) {
		this.boxFixScene = boxFixScene;
	}
	
	/**
	 * 处理
	 * @param qingContext
	 * @param sourceDomain
	 * @param source
	 * @param dmEntity 数据建模表对象
	 * @param entitysMap
	 * @param designtimeDataObject live的表对象 
	 */
	public void process(QingContext qingContext, 
			AbstractDataSourceDomain sourceDomain,
			AbstractSource source, 
			Entity dmEntity,
			Map<String, ? extends AbstractEntity> entitysMap,
			DesigntimeDataObject designtimeDataObject) {
		
		// Without a live object there is nothing to repair from, so the entity is left as it is.
		if (designtimeDataObject == null) {
			return;
		}
		
		//分析地方不修补
		if ( boxFixScene == BoxFixScene.analysis ) {
			return;
		}
		
		//修补业务扩展内容
		sourceDomain.fixEntityExtension(qingContext, dmEntity, designtimeDataObject);
		
		//修补一些树结构的信息
		ITreePropertyProcessor treePropertyProcessor = sourceDomain.createTreePropertyProcessor();
		
		// The domain may return no tree processor, and then only the extension fix applies.
		if ( null != treePropertyProcessor ) {
			treePropertyProcessor.fixTreeProperty(boxFixScene, dmEntity);
		}
	}

}
