/*
 * Repairs one data-model entity against its data source and decides whether the entity should be
 * removed, with true meaning remove. The caller passes in shared maps of sources, loaded
 * design-time objects and entities, and each entity's parent chain is repaired first through the
 * caller's process. Permission and structure checks record their failures on the entity as error
 * info rather than throwing. When the source allows online changes, the live entity is fetched
 * from a design-time object that is cached per source and top ancestor. It is then reconciled
 * through a fixed sequence of sub-processes, all built from the same scene.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.bos.qing.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSPExecuteException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSQLExcuseException;
import com.dornemex.bos.qing.data.exception.entity.EntityNotSupportQingAnalysisException;
import com.dornemex.bos.qing.data.exception.entity.NoEntityPermissionException;
import com.dornemex.bos.qing.data.exception.macro.MacroDBUnsetException;
import com.dornemex.bos.qing.data.exception.macro.MacroNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.util.DesignTimeDataObjectUtil;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.Map;

/**
 * 修复数据模型中的实体
 */
public class FixEntityProcess implements EntityFixProcessable<Entity>{

	/**
	 * Context passed to every sub-process and permission check, and used to localize error
	 * descriptions.
	 */
	private QingContext qingContext;

	private FixHistoryErrorProcesss historyErrorProcesss;

	private FixIllegalEntityRuntimeProcess fixIllegalEntityRuntimeProcess;

	private FixEntityWithLiveRuntimeProcess fixEntityWithLiveRuntimeProcess;

	private FixEntityExtensionProcess extensionProcess;

	private FixEntityColumnToRowProcess columnToRowProcess;
	
	private FixEntityPkFilterProcess pkFilterProcess;
	
	private FixDuplicateAliasProcess duplicateAliasProcess;

	/**
	 * Scene the sub-processes were built with, kept for the parent-filter fix and the design-time
	 * load.
	 */
	private BoxFixScene fixScene;

	/**
	 * The history-error step is the only one that also receives the box; the alias step takes no
	 * scene.
	 */
	public FixEntityProcess(QingContext qingContext, Box box, BoxFixScene scene) {
		this.qingContext = qingContext;
		this.historyErrorProcesss = new FixHistoryErrorProcesss(box, scene);
		this.fixIllegalEntityRuntimeProcess = new FixIllegalEntityRuntimeProcess(scene);
		this.fixEntityWithLiveRuntimeProcess = new FixEntityWithLiveRuntimeProcess(scene);
		this.extensionProcess = new FixEntityExtensionProcess(scene);
		this.columnToRowProcess = new FixEntityColumnToRowProcess(scene);
		this.pkFilterProcess = new FixEntityPkFilterProcess(scene);
		this.duplicateAliasProcess = new FixDuplicateAliasProcess();
		this.fixScene = scene;
	}

	/**
	 * The order of the steps below matters: history fixes, then the ancestors, then title and
	 * permissions, then the live-structure reconciliation, and then the later fix-ups, which run
	 * only if the entity survived.
	 */
	@Override
	public boolean process(FixAbstractEntityProcess abstractEntityProcess, Entity dmEntity,
			Map<String, AbstractSource> sourcesMap, Map<String, DesigntimeDataObject> designtimeDataObjectMap,
			Map<String, AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity) {
		if(dmEntity == null){
			return true;
		}
		String entityName = dmEntity.getName();
		// The caller's memo of earlier results short-circuits repeated visits; this method only
		// reads the map and never writes it.
		if (hasFixEntity.containsKey(entityName)) {
			return hasFixEntity.get(entityName);
		}

		AbstractSource source = sourcesMap.get(dmEntity.getSource());
		AbstractDataSourceDomain sourceDomain = null;
		// An unsupported source should already have been rejected before this point, so it is only
		// logged, and the entity is reported for removal.
		try {
			sourceDomain = SourceDomainFactory.getSourceDomain(source);
		} catch (UnSupportDataSourceException e) {
			LogUtil.error("fixSoruce已经验证过不支持的数据源,检查方法调用顺序", e);
			return true;
		}
		this.historyErrorProcesss.process(this.qingContext, sourceDomain, dmEntity, source);

		// Climbs the parent chain so each ancestor is repaired first and the top ancestor's
		// associate name is found. For example, C→B→A with A parentless processes B and then A,
		// and ends with A's associate name. A missing parent or a removed ancestor makes this
		// entity removable too.
		String topEntityAssociateName = null;
		String parentEntityName = null;
		AbstractEntity parentEntity = dmEntity;
		while (parentEntity != null) {
			topEntityAssociateName = parentEntity.getAssociateName();
			parentEntityName = parentEntity.getParentName();
			if (parentEntityName == null) {
				parentEntity = null;
				continue;
			}
			parentEntity = entitysMap.get(parentEntityName);
			if (parentEntity != null) {
				boolean isDeleteEntrty = abstractEntityProcess.process(parentEntity, sourcesMap, designtimeDataObjectMap, entitysMap,
						hasFixEntity);
				if (isDeleteEntrty) {
					return true;
				}
			} else {
				return true;
			}
		}

		// Title initialization and the permission checks run only after the ancestors have been
		// confirmed to still exist.
		sourceDomain.initEntityTitle(this.qingContext, dmEntity, source);

		checkDBCenterPermission(dmEntity, sourceDomain);
		checkEntityPermission(dmEntity, sourceDomain, source);
		// Sources whose entity structure cannot change online only get the first column-to-row
		// fix, and the entity is kept.
		if (!sourceDomain.canEntityChangeOnline()) {
			this.columnToRowProcess.process(dmEntity);// 第一次修正列转行
			return false;
		}

		this.historyErrorProcesss.proccess(this.qingContext, sourceDomain, dmEntity, designtimeDataObjectMap);
		DesigntimeDataObject designtimeDataObject = null;
		Entity liveEntity = null;
		if (sourceDomain.canEntityChangeOnline()) {
			// Any of the data-source failures below is recorded on the entity instead of
			// propagating, and liveEntity stays null. The later steps then run without a live
			// structure.
			try {
				designtimeDataObject = getDesigntimeDataObject(designtimeDataObjectMap, topEntityAssociateName, source, sourceDomain);
				if (designtimeDataObject != null) {
					liveEntity = designtimeDataObject.getEntityByAssosiateName(dmEntity.getAssociateName());
					if (liveEntity != null) {
						// Column-to-row settings from the model are pushed onto the live entity
						// and fixed there. With none, the live entity's property is re-fixed first
						// and then set to the model's empty value.
						if (CollectionUtils.isNotEmpty(dmEntity.getColumnToRowProperties())) {
							liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
							this.columnToRowProcess.process(liveEntity);
						} else {
							this.columnToRowProcess.reFixColumnToRowProperty(liveEntity);
							liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
						}
					}
				}
			} catch (AbstractMacroException e) {
				// Only the two known macro subtypes set error info; any other macro exception
				// leaves the entity unchanged.
				setEntityMacroErrorState(e,dmEntity);
			} catch (DBKSQLNotSupportException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_NOT_SUPPORT));
			} catch (DBSPNotSupportException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.STORED_PROCEDURE_NOT_SUPPORT));
			} catch (DBSQLExcuseException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SQL_EXECUTE_EXCEPTION));
			} catch (DBKSQLExcuseException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_EXECUTE_EXCEPTION));
			} catch (DBSPExecuteException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
			} catch (DBSPNotFoundResultSetException e) {
				dmEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
			}
		}

		// Runs again because the live-structure reconciliation above may have changed the columns.
		this.columnToRowProcess.process(dmEntity); // 结构变化之后再次修正列转行

		// Either reconciliation step can decide the entity is removable, and that skips all later
		// fix-ups.
		if (this.fixIllegalEntityRuntimeProcess.process(this.qingContext, sourceDomain, dmEntity, liveEntity)) {
			return true;
		}
		if (this.fixEntityWithLiveRuntimeProcess.process(sourceDomain, dmEntity, liveEntity)) {
			return true;
		}
		
		this.extensionProcess.process(this.qingContext, sourceDomain, source, dmEntity, entitysMap, designtimeDataObject);

		this.pkFilterProcess.process(dmEntity, sourceDomain);

		// The parent-filter processor comes from the source domain, so each source type supplies
		// its own rule for inheriting parent filters.
		IParentEntityFilterProcessor parentEntityFilterProcessor = sourceDomain.createParentFilterProcessor();
		parentEntityFilterProcessor.fixFilterItemWithParentFilter(this.fixScene, dmEntity, entitysMap);

		this.duplicateAliasProcess.process(dmEntity);
		
		return false;
	}

	/**
	 * Fills placeholder "#1" in the localized text with the exception message, which is the macro
	 * name for an unset database. For a missing macro, "#1" gets the sqlType from the exception's
	 * map and "#2" gets the macro id, and the raw value is also kept as custom info.
	 */
	private void setEntityMacroErrorState(AbstractMacroException e,Entity dmEntity){
		if (e instanceof MacroDBUnsetException) {
			EntityErrorInfo dbUnsetErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_DBUNSET);
			String dbUnsetDesc = EntityErrorState.MACROERROR_DBUNSET.getI18n(this.qingContext);
			dbUnsetErrInfo.setErrorDesc(dbUnsetDesc.replace("#1", e.getMessage()));
			dbUnsetErrInfo.addCustomInfo("MacroName",e.getMessage());
			dmEntity.setErrorInfo(dbUnsetErrInfo);
		} else if (e instanceof MacroNotFoundException) {
			String sqlType = (String) e.getExceptionMassageMap().get("sqlType");
			String macroId = e.getMessage();
			EntityErrorInfo macroNotFoundErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_NOTFOUND);
			String notFoundDesc = EntityErrorState.MACROERROR_NOTFOUND.getI18n(this.qingContext);
			macroNotFoundErrInfo.setErrorDesc(notFoundDesc.replace("#1", sqlType).replace("#2", macroId));
			macroNotFoundErrInfo.addCustomInfo("MacroId",e.getMessage());
			dmEntity.setErrorInfo(macroNotFoundErrInfo);
		}

	}

	/**
	 * Both exception types map to the same no-DB-center-permission state; any other outcome leaves
	 * the entity untouched.
	 */
	private void checkDBCenterPermission(Entity entity,AbstractDataSourceDomain sourceDomain){
		try {
			sourceDomain.checkDBCenterPermission(this.qingContext,entity);

		} catch (DBCenterNoPermissionException e) {
			setEntityErrorInfo(EntityErrorState.NO_DBCENTER_PERMISSION,entity);
		} catch (DBCenterOwnerNoPermissionException e) {
			setEntityErrorInfo(EntityErrorState.NO_DBCENTER_PERMISSION,entity);
		}
	}

	/**
	 * Builds the no-DB-center-permission error with its localized description and the entity's
	 * name attached.
	 */
	private void setEntityErrorInfo(EntityErrorState errorState,Entity entity){
		EntityErrorInfo entityErrorInfo = new EntityErrorInfo(EntityErrorState.NO_DBCENTER_PERMISSION);
		String msg = EntityErrorState.NO_DBCENTER_PERMISSION.getI18n(this.qingContext);
		entityErrorInfo.setErrorDesc(msg);
		entityErrorInfo.setEntityName(entity.getName());
		entity.setErrorInfo(entityErrorInfo);
	}

	/**
	 * The three checks run in order, and the first failure stops the rest. A permission failure
	 * keeps the exception message as the description, so a missing permission also skips the
	 * Qing-analysis support check.
	 */
	private void checkEntityPermission(Entity dmEntity, AbstractDataSourceDomain sourceDomain, AbstractSource source){
		// 检测实体权限
		try {
			sourceDomain.checkEntityPermission(this.qingContext, dmEntity);
			sourceDomain.checkEntityPermission(this.qingContext, dmEntity, source);
			sourceDomain.checkSupportQingAnalysis(this.qingContext, dmEntity);
		} catch (NoEntityPermissionException e) {
			EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.NOTEXISTUSERAUTHORITY);
			errorInfo.setErrorDesc(e.getMessage());
			dmEntity.setErrorInfo(errorInfo);
		} catch (EntityNotSupportQingAnalysisException e) {
			EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.BIZMETANOTSUPPORT);
			errorInfo.setErrorDesc(e.getMessage());
			dmEntity.setErrorInfo(errorInfo);
		}
	}
	
	/**
	* 从缓存中取设计时数据对象，没有则加载并放入缓存
	* @param designtimeDataObjectMap
	* @param topEntityAssociateName
	* @param source
	* @param sourceDomain
	* @throws AbstractMacroException
	* @throws DBKSQLNotSupportException
	* @throws DBSPNotSupportException
	* @throws DBSQLExcuseException
	* @throws DBSPExecuteException
	* @throws DBKSQLExcuseException
	* @throws DBSPNotFoundResultSetException
	 */
	private DesigntimeDataObject getDesigntimeDataObject(Map<String,DesigntimeDataObject> designtimeDataObjectMap,String topEntityAssociateName,AbstractSource source,AbstractDataSourceDomain sourceDomain)
			throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException, DBSQLExcuseException, DBSPExecuteException, DBKSQLExcuseException,
			DBSPNotFoundResultSetException{
		
		// The key is the plain concatenation of the source name and the top associate name, e.g.
		// "src1" + "orders" → "src1orders". A null associate name is appended as the text "null".
		String designtimeDataObjectCacheKey = source.getName()+topEntityAssociateName;
		DesigntimeDataObject designtimeDataObject = null;
		designtimeDataObject = designtimeDataObjectMap.get(designtimeDataObjectCacheKey);
		if(designtimeDataObject == null){
			// Only non-null results are cached, so a load that returns null is retried on the next
			// call with the same key.
			designtimeDataObject = DesignTimeDataObjectUtil.loadAndCache(qingContext, topEntityAssociateName, source,sourceDomain,fixScene);
			if (null != designtimeDataObject){
				designtimeDataObjectMap.put(designtimeDataObjectCacheKey, designtimeDataObject);
			}
		}
		return designtimeDataObject;
		
	}
}
