/*
 * Defines the per-source-type operations that the data modeling layer calls to list, describe,
 * preview, count and extract entities, and to turn raw source rows into output rows. Subclasses
 * must implement the abstract members. Most other members are hooks that the base class leaves
 * empty, fixes to a constant, or makes throw. For rows, getRowDataAfterCalculateAndFilter converts
 * primitive column values to their output types, evaluates calculated properties, and applies the
 * filter that could not be pushed down to the source. getOutputData then lays the surviving map
 * out as an array in output-property order. For metadata, fixLocalEntityPropertyFromLive matches
 * local properties to live ones by associate name, syncs, flags or removes each one, and then
 * rebuilds the local tree properties from the live entity.
 */
package com.dornemex.bos.qing.data.domain.source;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.domain.visitor.AbstractUnionEntityDirectModelDataSourceVisitor;
import com.dornemex.bos.qing.data.domain.visitor.EntitySingleDataSourceVisitorDelegate;
import com.dornemex.bos.qing.data.domain.visitor.SingleEntityDirectModelDataSourceVisitor;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.SubjectDataModelingException;
import com.dornemex.bos.qing.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.bos.qing.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.bos.qing.data.exception.entity.EntityNotSupportQingAnalysisException;
import com.dornemex.bos.qing.data.exception.entity.NoEntityPermissionException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.CustomSystemVarValue;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.TreeProperty;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaExecuteContext;
import com.dornemex.bos.qing.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.LogicalFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.runtime.process.FixEntityFilterItemWithParentRuntimeProcess;
import com.dornemex.bos.qing.data.model.runtime.process.IParentEntityFilterProcessor;
import com.dornemex.bos.qing.data.model.runtime.process.ITreePropertyProcessor;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.util.AbstractConverter;
import com.dornemex.bos.qing.data.util.PropertyAssociateNameKeySelector;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourceAccessException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.macro.domain.DesignTimeMacroRegister;
import com.dornemex.bos.qing.macro.domain.ICollectBizMetaSourceRefMacro;
import com.dornemex.bos.qing.macro.util.MacroFormatHelper;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 针对不同数据源，提供相应的操作类定义
 *
 */
public abstract class AbstractDataSourceDomain {
	
	
	/**
	 * 获取数据源下可用的实体
	 * @return
	 */
	public abstract AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source) throws AbstractSourceException, AbstractQingIntegratedException;
	
	
	/**
	 * 检查实体的数据权限，无权限则抛异常NoEntityPermissionException
	 * @param qingContext
	 * @param e
	 * @throws NoEntityPermissionException
	 */
	public void checkEntityPermission(QingContext qingContext, Entity e) throws NoEntityPermissionException{
		
    }
	
	/**
	 * Source-aware overload of the permission check; the base body is empty and throws nothing, so
	 * no entity is rejected unless a subclass overrides this.
	 */
	public void checkEntityPermission(QingContext qingContext, Entity e, AbstractSource s)throws NoEntityPermissionException{
		
	}
	/**
	 * 检查数据中心的使用权限
	 */
	public void checkDBCenterPermission(QingContext qingContext, Entity entity) throws DBCenterNoPermissionException, DBCenterOwnerNoPermissionException{
		
	}
	
	/**
	 * 是否支持实体定时修复
	 * @return
	 */
	public boolean supportEntityFixOnSchedule(){
		// Subclasses return true to opt their entities into scheduled fixing; the base opts out.
		return false;
	}
	
	/**
	 * 检查实体是否支持轻分析
	 * @param qingContext
	 * @param entity
	 * @throws EntityNotSupportQingAnalysisException
	 */
	public void checkSupportQingAnalysis(QingContext qingContext, Entity entity) throws EntityNotSupportQingAnalysisException{
		
	}

	/**
	 * 获取实体的初始定义名称
	 * @param qingContext
	 * @param dataObject
	 * @return
	 */
	public String getEntityTitle(QingContext qingContext, AbstractEntity dataObject) {
		// The prefix is looked up under key "initialName" in the QING_DATA project, falling back
		// to the given text; with that fallback and associate name "T_ORDER" the result is
		// "初始名称:T_ORDER".
		String prefix = Messages.getMLS(qingContext.getIi18nContext(), "initialName", "初始名称", Messages.ProjectName.QING_DATA);
		return prefix + ":" + dataObject.getAssociateName();
	}

	/**
	 * Subclasses return the row count for the runtime entity, which carries the source, selected
	 * properties and filters.
	 */
	public abstract long getDataCount( QingContext qingContext, RuntimeEntity entity)throws AbstractSourceException, AbstractQingIntegratedException;

	/**
	 * 获取实体数据，返回到客户端展示
	 * @param qingContext
	 * @param runtimeEntity
	 * @param maxResults
	 * @return
	 */
	public abstract PreviewDataModel getPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int maxResults) throws AbstractSourceException, AbstractQingIntegratedException;
	
	/**
	 * 获得设计时所需的dataObject
	 * @param qingContext
	 * @param usableDataSourceSO
	 * @param fullEntityName
	 * @return
	 */
	public abstract DesigntimeDataObject getDesigntimeDataObject(
	        QingContext qingContext, AbstractSource usableDataSourceSO, String fullEntityName) throws AbstractSourceException, AbstractQingIntegratedException;

	/**
	 * 判断数据是否唯一
	 * @param qingContext
	 * @param entity
	 * @param Property
	 * @param allEntitiesMap
	 * @param source
	 * @return
	 */
	public final boolean isDataFieldUnique(QingContext qingContext, Entity entity, String Property,Map<String, AbstractEntity> allEntitiesMap,AbstractSource source) throws AbstractSourceException, AbstractQingIntegratedException{
		
		// Returns true whatever the arguments are and without touching the source; being final,
		// subclasses cannot change this, and the per-property check lives in the protected
		// abstract overload instead.
		return true;
		
	}

	/**
	 * The base builds the runtime entity from the entity, white-property set, source, context and
	 * owner only; allEntities is not passed on, so a subclass that needs it must override.
	 */
	public RuntimeEntity newRuntimeEntity(AbstractEntity entity, Map<String, AbstractEntity> allEntities,Set<String> whitePrpoertySet,AbstractSource source,QingContext qingContext,String ownerID){
		return new RuntimeEntity(entity, whitePrpoertySet, source, qingContext, ownerID);
	}
	
	
	/**
	 * 检查设计时数据源版本合法性
	 * @param qingContext
	 * @param abstractSource 检查的数据源
	 * @param myEntities 检查的数据源的实体列表
	 * @param sourceDomain
	 */
	public abstract void checkSourceLegality(
	        QingContext qingContext,
	        AbstractSource abstractSource,  
	        List<Entity> myEntities,AbstractDataSourceDomain sourceDomain);
	
	
	
	/**
	 * Each entity gets its own EntityErrorInfo carrying the same state, the localized message and
	 * that entity's name, replacing any error info it had; an empty list does nothing.
	 */
	public void setEntityErrorState(QingContext qingContext,List<Entity> myEntitiesAL,EntityErrorState errorState){
		if(!myEntitiesAL.isEmpty()){

			for(Entity brokenEntity: myEntitiesAL){
				String msg;
				EntityErrorInfo entityErrorInfo=new EntityErrorInfo(errorState);
				msg= errorState.getI18n(qingContext);
				entityErrorInfo.setErrorDesc(msg);
				entityErrorInfo.setEntityName(brokenEntity.getName());
				brokenEntity.setErrorInfo(entityErrorInfo);
			}
		}

	}

	/**
	 * Variant for macro failures: the localized message's "#1" is replaced by the exception map's
	 * "sqlType" and "#2" by the exception message, e.g. "#1 macro in #2" with "sql" and "u1" gives
	 * "sql macro in u1". Both values must be non-null when the list is non-empty, because
	 * String.replace rejects a null replacement.
	 */
	protected void setEntityErrorState(QingContext qingContext,List<Entity> myEntitiesAL,EntityErrorState errorState,AbstractMacroException e){
		if(!myEntitiesAL.isEmpty()){
			String msg;
			// Read once before the loop, so every broken entity gets the same sqlType and UId in
			// its description.
			String sqlType=(String) e.getExceptionMassageMap().get("sqlType");
			String entityUId=e.getMessage();
			for(Entity brokenEntity: myEntitiesAL){
				EntityErrorInfo entityErrorInfo=new EntityErrorInfo(errorState);
				msg= errorState.getI18n(qingContext);
				entityErrorInfo.setErrorDesc(msg.replace("#1",sqlType).replace("#2",entityUId));
				entityErrorInfo.setEntityName(brokenEntity.getName());
				brokenEntity.setErrorInfo(entityErrorInfo);
			}
		}

	}
	/**
	 * 判断单属性数据是否唯一
	 * @param qingContext
	 * @param runtimeEntity
	 * @param runtimeProperty
	 * @return
	 */

	protected abstract boolean isDataFieldUnique(QingContext qingContext,
	        RuntimeEntity runtimeEntity, RuntimeProperty runtimeProperty) throws AbstractSourceException, AbstractQingIntegratedException;

	/**
	 * 抽取数据源，将数据写入IDataSourceWriter的实现类
	 * @param qingContext
	 * @param dataAccess
	 * @param entity
	 * @param processor
	 * @return
	 * @throws DataSourcePersistenceException
	 * @throws InterruptedException 抽取过程中被中断时请抛出这个异常，不要在这个实现中catch并自己处理
	 * @throws QingLockRequireException
	 */
	public abstract String extractData(QingContext qingContext,
	        IDataSourceWriter dataAccess, RuntimeEntity entity, ProgressProcessor processor) throws DataSourcePersistenceException, AbstractSourceException, AbstractQingIntegratedException, InterruptedException,QingLockRequireException;

	/**
	 * 根据qingContext（包括i18n）重置实体名称
	 * @param qingContext
	 * @param entity
	 * @param source
	 */
    public void initEntityTitle(QingContext qingContext, Entity entity, AbstractSource source) {
        // The title is always rebuilt from getEntityTitle; the base ignores the source argument.
        entity.setTitle(getEntityTitle(qingContext, entity));
    }

    /**
     * 添加数据源关闭时的回调钩子
     *
     * @param dataSourceAccess
     * @param entity
     */
    public void addDataSourceCloseListener(IDataSourceWriter dataSourceAccess, RuntimeEntity entity) {
    	// 默认空实现
    }
    
    
	/**
	 * @param data
	 * @param entity
	 * @return
	 * 执行计算字段计算，同时按不可下推的过滤条件过滤数据，不满足条件的行返回null
	 * 
	 */
	public static final Map<String,Object> getRowDataAfterCalculateAndFilter(Map<String,Object> data,RuntimeEntity entity){
		// Conversion comes first, so formulas and the output read output-typed values; when no
		// column needs conversion this returns the same map object as data.
		Map<String, Object> calculatedRowData = convertPriDataToUserOutputType(data, entity);
		// Calculated values are written into both maps: raw results into data and converted
		// results into calculatedRowData.
		calculatePropertyValue(data, calculatedRowData, entity);
		IRuntimeFilter unPushdownableFilter = entity.getUnPushdownableFilter();
        // The filter sees both the raw and the converted row; a false result drops the row by
        // returning null, and a null filter keeps every row.
        if (null != unPushdownableFilter && !unPushdownableFilter.innerExcuteFilter(data, calculatedRowData)) {
            return null;
        }
		// A null result from this method flows into getOutputData, which returns null for it.
		return calculatedRowData;
	}


	private static void calculatePropertyValue(Map<String, Object> data,
			Map<String, Object> calculatedRowData, RuntimeEntity entity) {
		List<RuntimeProperty> calculateProperties=entity.getOutputCalculateProperties();
		// No formula context is built when the entity has no calculated output properties, so rows
		// without formulas skip this cost.
		if(calculateProperties!=null&&!calculateProperties.isEmpty()){
			FormulaExecuteContext context = new FormulaExecuteContext();

			/*
			 * 绑定实体输出字段数据
			 */
			context.bindData(calculatedRowData);

			/*
			 * 绑定计算属性
			 */
			context.setCalculatePropertiesMap(entity.getCalculatePropertiesMap());

			/*
			 * 绑定基础字段
			 */
			context.setPriPropertiesMap(entity.getSelectedPriPropertyMap());
			
			/*
			 * 绑定实体全部字段
			 */
			context.setAllPropertiesMap(entity.getAllPropertiesMap());
			// Gives the formula evaluation the entity's i18n context.
			context.setI18nContext(entity.getQingContext().getIi18nContext());
			for(RuntimeProperty calculateProperty:calculateProperties){
				String calculatePropertyName=calculateProperty.getName();


				//输出行中已存在的字段不再计算
				if(!calculatedRowData.containsKey(calculatePropertyName)){
					IExpr expr=calculateProperty.getExpr();
					Object primaryColumnValue = null;
					try{
						// On ExecuteException the value stays null and the row still goes on, with
						// the error logged only when debug is enabled.
						primaryColumnValue= expr.execute(context);
					}catch(ExecuteException e){
						if (LogUtil.isDebugEnabled()) {
	        				LogUtil.debug(calculateProperty.getName()+"字段字段错误", e);
	        			}
					}
					
					// The raw result is stored in the primitive row so the non-pushdown filter can
					// evaluate against it as well.
					data.put(calculatePropertyName, primaryColumnValue);

					DataType calculatedPropertyInputDataType=calculateProperty.getInputDataType();
					DataType calculatedPropertyOutputDataType=calculateProperty.getOutputDataType();
					// Converts from the property's input type to its output type before storing it
					// in the output row.
					Object outputColumnValue = AbstractConverter.convert(
							calculatedPropertyInputDataType,
							calculatedPropertyOutputDataType,
							primaryColumnValue);

					calculatedRowData.put(calculatePropertyName, outputColumnValue);
				}


			}
		}
	}


	private static Map<String, Object> convertPriDataToUserOutputType(
			Map<String, Object> data, RuntimeEntity entity) {
		// When this list is empty, the caller gets back the same map it passed in rather than a
		// copy.
		List<RuntimeProperty> needToChangeTypeSelectedPriProperties = entity
				.getNeedToChangeTypeSelectedPriProperties();
		if (!needToChangeTypeSelectedPriProperties.isEmpty()) {
			// The copy starts with every raw entry, and only the columns that need a type change
			// are overwritten below.
			Map<String, Object> calculatedRowData = new HashMap<String, Object>(
					16);
			calculatedRowData.putAll(data);
			for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
				DataType inputdataType = property.getInputDataType();
				DataType outputDataType = property.getOutputDataType();
				String columnName = property.getName();
				Object primaryColumnValue = data.get(columnName);
				// Properties whose input and output types match keep their copied raw value.
				if (inputdataType != outputDataType) {
                    Boolean isMulBasedataField = property.getProperty().getExtensionValue("isMulBasedataField", Boolean.class);
                    Object columnValue;

                    // A Boolean.TRUE "isMulBasedataField" extension value makes the output null
                    // instead of converting it; a missing extension counts as false.
                    if (null != isMulBasedataField && isMulBasedataField){
                        columnValue = null;
                    }else {
                        columnValue = AbstractConverter.convert(inputdataType,outputDataType,primaryColumnValue);
                    }
                    calculatedRowData.put(columnName,columnValue);
				}
			}
			return calculatedRowData;
		}
		return data;
	}


	/**
	 * @param calculatedRowData
	 * @param entity
	 * @return
	 * 获取服务器端要输出的数据结构
	 */
	public static Object[] getOutputData(Map<String, Object> calculatedRowData,
			RuntimeEntity entity, boolean isPreview) {
		// A null row, such as one dropped by the filter, yields null rather than an array.
		if(calculatedRowData!=null){
            List<RuntimeProperty> outputProperties = entity.getOutputProperties();
			// Array positions match the order of getOutputProperties, so a caller can index
			// columns by that list.
			int columnSize = outputProperties.size();
			Object[] oneRowData = new Object[columnSize];
			for (int columnIndxe = 0; columnIndxe < columnSize; columnIndxe++) {
                RuntimeProperty property = outputProperties.get(columnIndxe);
                // Properties invalid for a union leave their slot null, which keeps later columns
                // at their positions.
                if (property.isInvalid4Union()) {
                        continue;
                }
				Object value = calculatedRowData.get(property.getName());
				if (null != value) {
					// Only previews rewrite types: Calendar and Date become epoch milliseconds and
					// Long becomes its decimal string, e.g. 9007199254740993L becomes
					// "9007199254740993"; other types and non-preview rows pass through unchanged.
					if (isPreview) {
						if (value instanceof Calendar) {
							value = ((Calendar) value).getTimeInMillis();
						} else if (value instanceof Date) {
							value = ((Date) value).getTime();
						}else if(value instanceof Long){
							value = value.toString();
						}
					}
					oneRowData[columnIndxe] = value;
				}
			}
			return oneRowData;
		}
		return null;
	}


	/**
	 * 扫描所有可用的实体信息
	 *
	 * @param qingContext
	 * @param source  AbstractSource
	 * 
	 * @return
	 * @throws SubjectDataModelingException
	 */
	public String scanAllEntity(QingContext qingContext, AbstractSource source) throws SubjectDataModelingException, AbstractQingIntegratedException {
		// The base throws an unchecked exception naming the source type's persisted form; only
		// subclasses that override this support scanning.
		throw new UnsupportedOperationException("unsupport scanAllEntity:" + source.getType().toPersistance());	
	}

	public RuntimeFilterUtil.Prediction initRuntimeFilter(RuntimeEntity runtimeEntity) {
		// initFilter fills this Prediction while building filters from the CompareFilter and
		// LogicalFilter classes, and the caller gets it back to inspect the result.
		RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
		runtimeEntity.initFilter(CompareFilter.class, LogicalFilter.class, prediction);
		return prediction;
	}
	
	/**
	 * 获取抽数据遍历器
	 * @param qingContext
	 * @param runtimeEntity
	 *
	 * @return
	 */
	public IDataSourceIterator createDataSourceIterator(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		// The base throws an unchecked exception naming the source type; subclasses that support
		// iterating over extracted data override this.
		throw new UnsupportedOperationException("unsupport createDataSourceIterator :" + runtimeEntity.getSource().getType().toPersistance());
	}
	
	public AbstractUnionEntityDirectModelDataSourceVisitor createDirectDataSourceVisitor(QingContext qingContext, AbstractSource source, UnionEntity unionEntity, DSMetaEntity dsMetaEntity,
			Set<String> whitePropertySet, String ownerId) throws DataSourceAccessException{
		// Unlike the other unsupported defaults, this one throws the checked
		// DataSourceAccessException, so callers must handle it.
		throw new DataSourceAccessException("unsupport Direct Model DataSourceVisitor :" + source.getType().toPersistance());
	}

	/**
	 * 获取直连模式下单实体的数据访问类
	 *
	 * @param qingContext
	 * @param source      数据源
	 * @param entity      当前查询的实体
	 * @param dsMetaEntity
	 * @param whitePropertySet
	 * @param ownerId
	 * @return SingleEntityDirectModelDataSourceVisitor
	 */
	public SingleEntityDirectModelDataSourceVisitor createDirectModelDataSourceVisitor(QingContext qingContext, AbstractSource source, Entity entity, DSMetaEntity dsMetaEntity,
			Set<String> whitePropertySet, String ownerId) throws AbstractDataSourceException {
		// The default direct-mode visitor for one entity; subclasses override this for
		// source-specific querying.
		return new SingleEntityDirectModelDataSourceVisitor(qingContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
	}

	public AbstractSingleDataSourceVisitor createEntityExtractModelDataSourceVisitor(AbstractEntity entity, DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor unionDataSourceVisitor) {
		// Wraps the given union visitor in a delegate bound to one entity and its metadata.
		return new EntitySingleDataSourceVisitorDelegate(entity, dsMetaEntity, unionDataSourceVisitor);
	}

	/**
	 * 修正抽取模式下运行时的数据源实体元数据
	 * @param abstractEntity
	 * @param dsMetaEntity
	 * @param metaInfo
	 */
	public void fixRuntimeExtractModeDSMetaEntity(AbstractEntity abstractEntity, DSMetaEntity dsMetaEntity, MetaInfo metaInfo) {
		// empty impl
	}
	
	/**
	 * 更新本地实体的所有实体字段信息
	 * 如果本地字段在在线实体字段里找不到，认为该字段在数据源中已经不存在
	 *
	 * @param local
	 * @param live
	 * @param removeIfNotExist  设为false将不会删除已不存在的字段，只标记为不存在
	 *                          设为true将删除已不存在的字段
	 * @return 被删除的字段
	 */
	public List<Property> fixLocalEntityPropertyFromLive(Entity local, Entity live, boolean removeIfNotExist) {
		// A null live entity returns null rather than an empty list and leaves local untouched,
		// tree properties included.
		if(null == live){
			return null;
		}
		Map<String, Property> mappingliveProperties = MapUtils
				.collectionToMap(live.getProperties(),new PropertyAssociateNameKeySelector());

		Iterator<Property> localPropertyIterator = local.getProperties()
				.iterator();
		//不存在的字段数组
		List<Property> notExistedProperties = new ArrayList<Property>();
		// An explicit iterator is used so that properties can be removed during the scan without a
		// ConcurrentModificationException.
		while (localPropertyIterator.hasNext()) {
			Property localProperty = localPropertyIterator.next();
			// Calculated properties have no live counterpart, so they are never synced, flagged or
			// removed.
			if(localProperty.isCalculation()){
				continue;
			}

			Property liveProperty = mappingliveProperties.get(localProperty
					.getAssociateName());
			//在线实体中存在该字段，同步字段信息
			if (null != liveProperty) {
				// A match by associate name copies type, enum, foreign key and extensions from the
				// live property.
				syncLocalPropertyFromLiveProperty(localProperty, liveProperty);
			} else {
				//本地元数据存在源表中不存在的字段
				if (!removeIfNotExist) {
					// In keep mode the property is only flagged and is not added to the returned
					// list, so that list is always empty in this mode.
					localProperty.setNotExisted(true);
				} else if(isNeedRemoveNotExistedProperty(local, localProperty)){
					localPropertyIterator.remove(); //不需要保留
					notExistedProperties.add(localProperty);
				}
			}
		}
		// Runs after removals so tree properties whose inner property was removed find no local
		// match and are dropped.
		syncTreePropertyFromLiveEntity(local, live);
		return notExistedProperties;
	}
	
	private void syncTreePropertyFromLiveEntity(Entity local, Entity myLiveEntity){
		// The result replaces local's tree properties entirely; local-only tree properties are
		// discarded and live ones are kept only if local has the inner property.
		List<TreeProperty> treeProperties = new ArrayList<TreeProperty>();
		List<TreeProperty> liveTreeProps = myLiveEntity.getTreeNodeProperties();
		
		for (TreeProperty liveTreeProp : liveTreeProps) {
			Property localProp = local.getPropertyByAssociateName(liveTreeProp.getInnerProp().getAssociateName());
			if (null != localProp) {
				// Each rebuilt tree property points at the local property but takes copied
				// children and the tree type from the live one.
				TreeProperty localTreeProperty = new TreeProperty(
						localProp, liveTreeProp.createCopyChildren(), liveTreeProp.getTreeType());
				treeProperties.add(localTreeProperty);
			}
		}
		local.setTreeNodeProperties(treeProperties);
	}
	

	/**
	 * 在实体字段定义在本地，但是在线实体中没有找到本地字段时，是否删除本地字段
	 *
	 * @param local     本地实体
	 * @param notExistProp  只在本地实体中存在、在线实体中没有的字段
	 * @return true 本地实体字段将其删除
	 *        false 本地实体字段将保留
	 */
	protected boolean isNeedRemoveNotExistedProperty(Entity local, Property notExistProp) {
		// The base always removes missing properties; subclasses return false to keep some.
		return true;
	}

	/**
	 * 同步在线的实体字段信息到本地实体字段中
	 *
	 * @param local
	 * @param live
	 */
	protected void syncLocalPropertyFromLiveProperty(Property local, Property live) {
		// The type changes only when it differs; enum value and foreign key are always overwritten
		// with the live values, even null ones.
		if (local.getDataType() != live.getDataType()) {
			// 字段类型发生变化，更新类型
			local.setDataType(live.getDataType());
		}

		local.setEnumValue(live.getEnumValue());
		local.setForeignKey(live.getForeignKey());
		// Extension properties merge: live keys overwrite local ones, and keys only local has are
		// kept.
		local.getExtensionProps().putAll(live.getExtensionProps());
	}

	/**
	 * 修复历史错误实体
	 * @param qingContext
	 * @param designtimeBox
	 * @param dmEntity
	 * @param designtimeDataObjectMap
	 */
	public void fixHistoryErrorEntity(QingContext qingContext, Box designtimeBox, Entity dmEntity,
			Map<String, DesigntimeDataObject> designtimeDataObjectMap) {
		// The base has no history repair for this form.
		return;
	}

	/**
	 * This overload is an empty hook too; subclasses decide what to repair when moving from the
	 * old domain.
	 */
	public void fixHistoryErrorEntity(QingContext qingContext, AbstractDataSourceDomain oldDataSourceDomain, Entity dmEntity, AbstractSource abstractSource) {
		//just empty implements
	}

	/**
	 * 实现实体扩展信息补齐策略
	 *
	 * @param qingContext
	 * @param local	本地实体
	 * @param dotFromSource 从源头上获取到的数据提供对象
	 */
	public void fixEntityExtension(QingContext qingContext, Entity local, DesigntimeDataObject dotFromSource) {
		// empty impl
	}

	/**
	 * Empty hook: the base does not adjust the target's primary-key filter item.
	 */
	public void fixEntityPkFilterItem(Entity target) {
	}

	public ITreePropertyProcessor createTreePropertyProcessor() {
		// Null means the base has no tree property processor, so callers must check before use.
		return null;
	}

	public IParentEntityFilterProcessor createParentFilterProcessor() {
		// Each call returns a new processor bound to this domain, so it uses this domain's
		// overrides.
		return new FixEntityFilterItemWithParentRuntimeProcess(this);
	}

	/**
	 * 追加父实体元数据字段到当前实体
     *
	 * @param property  父实体的字段
	 * @param currentEntity 当前实体
	 * @param parentEntity 父节点实体
	 */
	public void appendParentEntityMetaField(Property property, Entity currentEntity, Entity parentEntity){
		// Empty hook: the base appends no parent fields to the current entity.
		return  ;
	}

	/**
	 * 实体是否可以在线变更
	 * @return
	 */
	public boolean canEntityChangeOnline() {
		// Subclasses return false when their entities must not change online.
		return true;
	}

	/**
	 * 判断实体的定义是否可以被缓存，默认false
	 * @return
	 */
	public boolean isDesignDataObjCachable(){
		// By default, design-time data objects are rebuilt on each request rather than cached.
		return false;
	}

	public Set<String> getCustomSystemVarValue(QingContext qingContext, AbstractSource source, RuntimeEntity entity, RuntimeProperty property,
											   CustomSystemVarValue defaultValues) throws AbstractSourceException {
		// The returned set is immutable and empty, so callers must not add to it.
		return Collections.emptySet();

	}

	/**
	 * Collects the macro references used by one entity, and never returns null: the list is empty
	 * when the source is neither a DB nor a biz-meta source, or when nothing matches.
	 */
	protected List<String> parseSqlOutMacroVals(AbstractSource source, String entityId) {
		List<String> macroIds = new ArrayList<String>(8);
		if (source instanceof DBSource) {
			DBSource dbSource = (DBSource) source;
			List<DBSource.UserSQL> userSqls = dbSource.getUserSqls();
			if (userSqls != null) {
				for(DBSource.UserSQL userSql : userSqls) {
					// Only the first user SQL whose name equals entityId is scanned; the break
					// ignores any later one with the same name.
					if (userSql.getName().equals(entityId)) {
						String content = userSql.getContent();
						Matcher m = MacroFormatHelper.matcher(content);
						List<String> parsed = new ArrayList<String>(8);
						// Each match's full text is added in order of appearance, and duplicates
						// are kept.
						while(m.find()){
							parsed.add(m.group());
						}
						macroIds.addAll(parsed);
						break;
					}
				}
			}
		} else if (source instanceof AbstractBizMetaSource) {
			AbstractBizMetaSource bizSource = (AbstractBizMetaSource) source;

			// Biz-meta sources delegate to the registered collector, which returns macro UIds for
			// that entity.
			ICollectBizMetaSourceRefMacro collector = DesignTimeMacroRegister.getBizMetaSourceMacroRefCollector();
			List<String> parsed = collector.collectMacroUId(bizSource, entityId);
			macroIds.addAll(parsed);
		}
		return macroIds;
	}

    public Map<String, String> getUsableSchemas(QingContext qingContext, AbstractSource source) throws AbstractSourceException, AbstractQingIntegratedException {
		// The base returns null rather than an empty map, so callers must check for null.
		return null;
    }

	/**
	 * 修正数据源的用户上下文
	 * @param source
	 * @param exeUserId
	 */
	public void fixUserContext(AbstractSource source, String exeUserId){
	}
}
