/*
 * Checks whether a data-modeling entity can still rely on its live table. In modeling and preview
 * it marks a missing or erroneous live table with a table-not-exist error and carries on; in other
 * scenes it returns true to tell the caller to stop extraction.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.util.EntityErrorHelper;

public class FixIllegalEntityRuntimeProcess {

	private BoxFixScene scene;

	public FixIllegalEntityRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;
	}

	/**
	 * 检查处理数据建模维度表或者事实表对数据源或者live表的字段、表的依赖问题，如果存在的话打上错误标
	 * 
	 * @param qingContext
	 *            上下文对象
	 * @param sourceDomain
	 *            数据源领域对象
	 * @param dmEntity
	 *            当前数据建模表实体
	 * @param liveEntity
	 *            实时表
	 * @return true表示已处理完...，通知外部方法立即退出提取
	 */
	public boolean process(QingContext qingContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
							Entity liveEntity) {
		if (scene != BoxFixScene.datamodeling && scene != BoxFixScene.preview) {
			// 非直连且无需检测的表，或实时表存在且无错误时，可以继续
			if (!dmEntity.hasDirectModel()
					&& (!sourceDomain.canEntityChangeOnline() || scene != BoxFixScene.extract)
					|| liveEntity != null && !EntityErrorHelper.isErrorExist(liveEntity)) {
				// && binds tighter than ||, so the test reads (no direct model and (cannot change
				// online or not extracting)) or (live table present without error). E.g.
				// extracting a direct-model entity with no live table falls through to true.
				return false;
			}
			return true;
		} else {
			// 数据建模和预览下，如果实时表不存在，或者存在错误，打上表不存在标
			if (null == liveEntity || EntityErrorHelper.isErrorExist(liveEntity)) {
				// The message is the localized table-not-exist text with "#1" replaced by the
				// entity alias.
				EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.TABLENOTEXIST);
				String msg = EntityErrorState.TABLENOTEXIST.getI18n(qingContext);
				String errorMsg = msg.replace("#1", dmEntity.getAlias());
				errorInfo.setErrorDesc(errorMsg);
				dmEntity.setErrorInfo(errorInfo);
			}
		}
		// Modeling and preview always return false, so even an entity marked with an error here
		// does not stop the caller.
		return false;
	}
}
