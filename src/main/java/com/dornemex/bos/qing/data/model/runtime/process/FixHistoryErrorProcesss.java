/*
 * Forwards history-error repair of a data-modeling entity to the source domain. proccess skips the
 * preview and analysis scenes and passes the held box along with the metadata map, while process
 * runs in every scene and passes the data source instead.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.Map;

public class FixHistoryErrorProcesss {

	private Box box;
	private BoxFixScene fixScene;

	public FixHistoryErrorProcesss(Box box, BoxFixScene fixScene) {
		this.box = box;
		this.fixScene = fixScene;
	}

	/**
	 * <pre>
	 *     修复历史存在的错误，预览和分析场景下跳过
	 * </pre>
	 * 
	 * @param qingContext
	 *            上下文对象
	 * @param sourceDomain
	 *            数据源领域
	 * @param dmEntity
	 *            数据建模表
	 * @param designtimeDataObjectMap
	 *            数据源元信息集合
	 */
	public void proccess(QingContext qingContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
						 Map<String, DesigntimeDataObject> designtimeDataObjectMap) {
		// The two early returns mean every other scene, including datamodeling and extract,
		// reaches the repair.
		if (fixScene == BoxFixScene.preview) {
			return;
		}

		if (fixScene == BoxFixScene.analysis) {
			return;
		}
		// The box supplied at construction is reused for every entity repaired through this
		// object.
		sourceDomain.fixHistoryErrorEntity(qingContext, box, dmEntity, designtimeDataObjectMap);
	}

	/**
	 * 修复历史存在的错误
	 * 
	 * @param qingContext
	 *            上下文对象
	 * @param sourceDomain
	 *            数据源领域
	 * @param dmEntity
	 *            数据建模表对象
	 * @param source
	 *            数据源对象
	 */
	public void process(QingContext qingContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
			AbstractSource source) {
		// fixScene is not consulted here, so this overload also repairs entities in the preview
		// and analysis scenes.
		sourceDomain.fixHistoryErrorEntity(qingContext, sourceDomain, dmEntity, source);
	}
}
