/*
 * Reconciles one data-modeling entity with its live table according to the fix scene, holding one
 * instance of each step process it needs. It returns true only in the extract scene, when the
 * illegal-property step reports the table as deleted or beyond repair.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.Entity;

public class FixEntityWithLiveRuntimeProcess {

	private BoxFixScene scene;
	private FixEntityIllegalPropertyRuntimeProcess fixEntityIllegalPropertyProcess;
	private FixEntityParildRuntimeProcess fixEntityParildProcess;
	private FixEntitySubViewRuntimeProcess fixEntitySubViewProcess;

	public FixEntityWithLiveRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;

		this.fixEntityIllegalPropertyProcess = new FixEntityIllegalPropertyRuntimeProcess();
		this.fixEntityParildProcess = new FixEntityParildRuntimeProcess();
		this.fixEntitySubViewProcess = new FixEntitySubViewRuntimeProcess();
	}

	/**
	 * 数据表与实时表的同步修正
	 * 
	 * @param sourceDomain
	 *            数据源领域
	 * @param dmEntity
	 *            数据建模表对象
	 * @param liveEntity
	 *            实时表信息对象
	 * @return true:表在数据源中已删除或者由于其他潜在的无法修复的错误而无法继续后续的操作 false:表还能正常提取
	 */
	public boolean process(AbstractDataSourceDomain sourceDomain, Entity dmEntity, Entity liveEntity) {
		// With no live entity nothing is fixed, and false tells callers to carry on as if the
		// table could be extracted.
		if (liveEntity == null) {
			return false;
		}
		// Modeling and preview hand the whole fix to the source domain and never report the table
		// as deleted.
		if (scene == BoxFixScene.datamodeling || scene == BoxFixScene.preview) {
			// 数据建模或者预览场景，按实时表修正本地表字段
			sourceDomain.fixLocalEntityPropertyFromLive(dmEntity, liveEntity, false);
			return false;
		} else if (scene == BoxFixScene.extract) {
			// 提取场景
			boolean isDeleteEntity = fixEntityIllegalPropertyProcess.process(sourceDomain, dmEntity, liveEntity);
			// The parent-field fix runs before the sub-view fix; both are skipped when the
			// illegal-property step reports the table as deleted.
			if (!isDeleteEntity) {
				// 如果表没有被删除，则修复父字段和子视图
				fixEntityParildProcess.process(dmEntity, liveEntity);
				fixEntitySubViewProcess.process(dmEntity, liveEntity);
			}
			return isDeleteEntity;
		} else {
			// Any other scene does nothing.
			return false;
		}
	}
}
