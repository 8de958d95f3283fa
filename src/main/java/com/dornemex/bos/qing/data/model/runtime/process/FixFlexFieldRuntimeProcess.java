/*
 * Expands flex properties of a data-modeling entity, and only when the object was built with the
 * extract scene; in every other scene process leaves the entity as it is.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;

public class FixFlexFieldRuntimeProcess {

	private BoxFixScene fixScene;

	public FixFlexFieldRuntimeProcess(BoxFixScene boxFixScene) {
		this.fixScene = boxFixScene;
	}

	/**
	 * 弹性字段的处理流程，仅适用于提取场景
	 * 
	 * @param qingContext
	 *            上下文对象
	 * @param sourceDomain
	 *            数据源领域对象
	 * @param source
	 *            数据源对象
	 * @param dmEntity
	 *            数据建模表对象
	 */
	public void process(QingContext qingContext,
			AbstractDataSourceDomain sourceDomain, AbstractSource source,
			Entity dmEntity) {
		if (fixScene == BoxFixScene.extract) {
			// 展开可能存在的弹性字段
			ExpandFlexPropertyRuntimeProcess expandFlexPropertyRuntimeProcess = new ExpandFlexPropertyRuntimeProcess();
			expandFlexPropertyRuntimeProcess.process(dmEntity);
		}
	}
}
