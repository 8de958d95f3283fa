/*
 * Extracts, previews and counts rows for a merged table whose child tables are read one at a time
 * and combined into a single result. Each public entry point branches on the merged table's type.
 * Business merges tie each child to the same position in the top merged table reached through
 * parent names. Common merges share one set of needed properties and any column-to-row settings
 * across all children. During extraction every child writes into one shared QS writer that is
 * started once and finished after the last child. Preview and count build a runtime entity per
 * child through the domain chosen for that child's source, then add up the per-child results.
 */
package com.dornemex.bos.qing.data.domain.unionsource.impl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.runtime.process.FixProcesser;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.data.util.EntityErrorHelper;
import com.dornemex.bos.qing.data.util.EntityNameKeySelector;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnionEntityDataService extends AbstractEntityDataService {
	private UnionEntity unionEntity;//设计时合并Entity of 聚合表
	
	public UnionEntityDataService(UnionEntity unionEntity) {
		this.unionEntity = unionEntity;
	}
	
	/**
	 * Opens a trace span, dispatches on the merged table's type, and returns the warnings gathered
	 * from all children; SINGLE or any other type is rejected before anything is written.
	 */
	@Override
    public String extractEntityData(EntityExtractContext context)
    		throws AbstractSourceException,
    		AbstractDataSourceException, AbstractQingIntegratedException, InterruptedException, QingLockRequireException 
	{
		TraceSpan traceSpan = null;
		// Holds the failure, if any, so that the writer can be closed knowing whether extraction
		// ended normally (null) or with an error.
		Exception exception = null;
		// Created before the try block so the finally block can always close it, even when
		// creating the trace span fails.
		QSDataSourceWriter dataSourceWriter = new QSDataSourceWriter(context.getDataFile());
		try{
			traceSpan = createDataExtractTrace();
			switch(unionEntity.getEntityType()){
			case BIZ_UNION:{
				extractBizUnionEntity(context, dataSourceWriter);
				break;
			}
			case COMMON_UNION:{
				extractCommonUnionEntity(context, dataSourceWriter);
				break;
			}
			
			default:
				throw new UnSupportDataSourceException("union entity type can not be Single");
			}
			// The returned text is the sum of each child's warnings, added to the context one
			// child at a time by the helper methods.
			return context.getWarmingMsg();
		}catch(AbstractSourceException e){
			exception = e;
			throw e;
		}catch(DataSourcePersistenceException e){
			exception = e;
			throw e;
		}catch(AbstractQingIntegratedException e){
			exception = e;
			throw e;
		}catch(AbstractDataSourceException e){
			exception = e;
			throw e;
		}catch(InterruptedException e){
			exception = e;
			throw e;
		}catch(QingLockRequireException e){
			exception = e;
			throw e;
		}finally{
			// The writer is closed first with the recorded exception, then the trace span, on both
			// the success and the failure path.
			dataSourceWriter.close(exception);
			TracerUtil.close(traceSpan);
		}
	}

	/**
	 * Builds one runtime entity for the whole merged table to open the writer, then carves a sub
	 * runtime entity per child from it, so all children share one output schema and one progress
	 * tracker.
	 */
	private void extractBizUnionEntity(
			EntityExtractContext context, QSDataSourceWriter dataSourceWriter)
			throws AbstractDataSourceException, AbstractSourceException, AbstractQingIntegratedException, QingLockRequireException, InterruptedException {
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, context.getEntityNamesMap());
		List<Relation> entityUnitInnerRelations = 
				getBizUnionEntityInnerRelations(context, bizRootUnionEntity.getName());
		// The first child's source picks the domain that builds the merged runtime entity; an
		// empty child list fails here with an index error.
		AbstractSource source = context.getSource(unionEntity.getChildren().get(0).getSource());
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(unionEntity, 
				null, null, source, context.getQingContext(), context.getOwnerId());
		runtimeEntity.init(null);
		// The listener is registered before start so the domain can react when this writer is
		// closed.
		sourceDomain.addDataSourceCloseListener(dataSourceWriter, runtimeEntity);
		// Writing starts only once, with the merged table's column layout, before any child is
		// extracted.
		dataSourceWriter.start(runtimeEntity.getMetaInfo());
		ProgressProcessor progress = context.newProgress();
		for (Entity childEntity : unionEntity.getChildren()) {
			// Each child gets its own set of needed properties, derived from that child and the
			// inner relations of the top merged table.
			Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(
					childEntity, entityUnitInnerRelations);
			RuntimeEntity subRuntimeEntity = runtimeEntity.getSubRuntimeEntity(
					childEntity.getName(), whitePropertySet);
			extractOneBizEntityChild(context, subRuntimeEntity, 
					dataSourceWriter, progress, childEntity);
		}
		// 所有子表都抽取完成之后再结束写入
		dataSourceWriter.finishWriteData();
	}

	/**
	 * Returns the relations stored for the given top merged table name, or an empty list when the
	 * context has none or no entry matches; when several entries share the name, the first one
	 * wins.
	 */
	private List<Relation> getBizUnionEntityInnerRelations(
			EntityExtractContext context, String rootUnionEntityName) {
		List<BizUnionInnerEntityRelations> innerRelations = 
				context.getBizUnionInnerEntityRelations();
		if(null == innerRelations){
			return Collections.emptyList();
		}
		for (BizUnionInnerEntityRelations br : innerRelations) {
			if(br.getRootUnionEntityName().equals(rootUnionEntityName)){
				return br.getRelations();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Extracts one child of a business merge into the shared writer, linking it to the child at
	 * the same position in the top merged table.
	 */
	private void extractOneBizEntityChild(EntityExtractContext context,
			RuntimeEntity unitRuntimeEntity, QSDataSourceWriter dataSourceWriter, 
			ProgressProcessor progress, Entity unionUnit) 
					throws AbstractSourceException, DataSourcePersistenceException, AbstractQingIntegratedException, QingLockRequireException, InterruptedException {
		// The top merged table is looked up again for each child, using the same name map as the
		// caller.
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, context.getEntityNamesMap());
		int unionLocation = unionUnit.getUnionLocation();
		// The child's union location is used as an index into the top table's children, so it must
		// lie inside that list or an index error is thrown.
		Entity rootEntityUnit = bizRootUnionEntity.getChildren().get(unionLocation);
		AbstractSource source = context.getSource(unionUnit.getSource());
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		unitRuntimeEntity.init(null);
		unitRuntimeEntity.setRootEntity(rootEntityUnit);
		// The context is shared by all children, so the current child is set just before
		// extraction and is overwritten by the next child.
		context.setQsEntity(unionUnit);
		unitRuntimeEntity.setEntityExtractContext(context);
		String warmingMsg = sourceDomain.extractData(context.getQingContext(), dataSourceWriter, unitRuntimeEntity, progress);
		context.addWarmingMsg(warmingMsg);
	}

	/**
	 * Extracts a common merge: one set of needed properties, computed from the merged table and
	 * its relations, is applied to every child in order.
	 */
	private void extractCommonUnionEntity(
			EntityExtractContext context,
			QSDataSourceWriter dataSourceWriter) throws AbstractQingIntegratedException, AbstractDataSourceException, AbstractSourceException, InterruptedException, QingLockRequireException
	{
		Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(
				unionEntity, context.getRelations(unionEntity.getName()));
		// Built here only to give the writer its column layout; each child later gets its own
		// runtime entity from its source's domain.
		RuntimeEntity runtimeEntity = new RuntimeEntity(unionEntity, 
				null, null, context.getQingContext(), context.getOwnerId());
		runtimeEntity.init(null);
		dataSourceWriter.start(runtimeEntity.getMetaInfo());
		ProgressProcessor progress = context.newProgress();
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		// Column-to-row settings are placed on the shared context for the duration of the child
		// loop.
		context.setColumnToRowProperties(columnToRowProperties);
		for(Entity childEntity : unionEntity.getChildren()){
			extractOneChildEntityData(context, whitePropertySet, 
					dataSourceWriter, progress, childEntity);
		}
        // Cleared after the loop so that later users of the context do not inherit these settings;
        // this line is not reached when a child throws.
        context.setColumnToRowProperties(null);
		// 所有子表都抽取完成之后再结束写入
		dataSourceWriter.finishWriteData();
	}

	/**
	 * The span name is the localized prefix, then the table alias, then the localized suffix; name
	 * and alias are also attached as attributes.
	 */
	private TraceSpan createDataExtractTrace() {
		TraceSpan traceSpan = TracerUtil.create(Messages.getMLS("mergeDataTable","合并数据表[", Messages.ProjectName.QING_DATA) + unionEntity.getAlias() + 
				Messages.getMLS("getData","]取数", Messages.ProjectName.QING_DATA));
		traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
		traceSpan.addAttribute(Messages.getMLS("tableName","数据表名", Messages.ProjectName.QING_DATA), unionEntity.getName()); //$NON-NLS-1$
		traceSpan.addAttribute( Messages.getMLS("tableAlias","数据表别名", Messages.ProjectName.QING_DATA), unionEntity.getAlias()); //$NON-NLS-1$
		return traceSpan;
	}
	
	/**
	 * Creates a runtime entity for one child of a common merge, restricted to the shared property
	 * set, and streams its rows into the shared writer.
	 */
	private void extractOneChildEntityData(EntityExtractContext context, 
			Set<String> whitePropertySet, QSDataSourceWriter dataSourceWriter, 
			ProgressProcessor progress, Entity unionUnit) 
			throws AbstractQingIntegratedException, AbstractDataSourceException, AbstractSourceException, InterruptedException, QingLockRequireException {
		AbstractSource source = context.getSource(unionUnit.getSource());
		QingContext qingContext = context.getQingContext();
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(unionUnit, 
				null, whitePropertySet, source, qingContext, context.getOwnerId());
		unitRuntimeEntity.init(null);
		// The property set is also stored on the context so the source domain can read it during
		// extraction.
		context.setWhitePropertySet(whitePropertySet);
		context.setQsEntity(unionUnit);
		unitRuntimeEntity.setEntityExtractContext(context);
		String warmingMsg = sourceDomain.extractData(context.getQingContext(), dataSourceWriter, unitRuntimeEntity, progress);
		context.addWarmingMsg(warmingMsg);
	}

	/*
	 * 找出业务统一合并Entity
	 */
	private UnionEntity findBizRootUnionEntity(UnionEntity current, 
			Map<String, AbstractEntity> entityMap) 
	{
		// Walks parent names upward and returns the highest merged table found in the map; for
		// C→B→A with A having no parent it returns A, and if B's parent name is missing from the
		// map it returns B.
		String parentName = current.getParentName();
		UnionEntity parent = current;
		while(null != parentName){
			UnionEntity temp = (UnionEntity)entityMap.get(parentName);
			// A parent name that is not in the map ends the walk, so the last table found is
			// treated as the top.
			if(null == temp){
				break;
			}
			parentName = temp.getParentName();
			parent = temp;
		}
		return parent;
	}

	/**
	 * Fixes the design-time model, rejects a merged table with no children, and reports child
	 * errors instead of data when any child has one; otherwise it dispatches on the merge type.
	 */
	@Override
	public PreviewDataModel getPreviewData(QingContext qingContext, int previewRows, 
			Entites entities, Sources sources, 
			Map<Entity, IQingFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException {
		// Starts as the full row limit and shrinks as children contribute rows.
		int reservedRows = previewRows;
		FixProcesser.fixEntityForPreview(qingContext, unionEntity, sources.getSources(), entities.getEntities());
		if (unionEntity.getChildren().isEmpty()) {
			throw new UnSupportDataSourceException("table not exist");
		}
		List<Entity> errorExistEntity = getErrorExistEntity();
		if (errorExistEntity.size() != 0) {
			String errorDescInfo = "";
			for (int i = 0 ; i < errorExistEntity.size() ; i++) {
				Entity errorEntity = errorExistEntity.get(i);
				errorEntity.getErrorInfo().setEntityName(errorEntity.getName());
				EntityErrorInfo entityErrorInfo = errorEntity.getErrorInfo();
				String errorDesc = errorEntity.getName() + "：" + entityErrorInfo.getErrorDesc();
				// Errors are joined as "name：desc" with "；" between items and none after the last,
				// so children X and Y give "X：d1；Y：d2".
				errorDescInfo += (i != errorExistEntity.size() - 1) ? errorDesc + "；" : errorDesc; 
			}
			unionEntity.getErrorInfo().setEntityName(unionEntity.getName());
			unionEntity.getErrorInfo().setErrorDesc(errorDescInfo);
			PreviewDataModel previewDataModel = new PreviewDataModel();
			previewDataModel.setEntityErrorInfo(unionEntity.getErrorInfo());
			// The returned model carries only the merged table's error info and no rows.
			return previewDataModel; 
		}
		switch (unionEntity.getEntityType()) {
			case BIZ_UNION:{
				return getBizUnionPreviewData(qingContext, previewRows, entities, sources, qingFileVisitorMap, reservedRows);
			}
			case COMMON_UNION:{
				return getCommonUnionPreviewData(qingContext, previewRows, sources, qingFileVisitorMap, reservedRows);
			}
			default:{
				throw new UnSupportDataSourceException("union entity type can not be Single");
			}

		}
	}
	
	/**
	 * Collects, in child order, the children that the error helper flags as having an error; the
	 * result is empty when none do.
	 */
	private List<Entity> getErrorExistEntity() {
		List<Entity> errorEntityList = new ArrayList<Entity>(unionEntity.getChildren().size());
		for (Entity entity : unionEntity.getChildren()) {
			if (EntityErrorHelper.isErrorExist(entity)) {
				errorEntityList.add(entity);
			}
		}
		return errorEntityList;
	}

	/**
	 * Previews a business merge child by child, asking each child only for the rows still missing,
	 * and stops once the row limit is reached.
	 */
	private PreviewDataModel getBizUnionPreviewData(QingContext qingContext,
			int previewRows, Entites entities, Sources sources,
			Map<Entity, IQingFileVisitor> qingFileVisitorMap, int reservedRows)
			throws AbstractSourceException, AbstractQingIntegratedException {
		PreviewDataModel unionEntityPreviewData = new PreviewDataModel(new ArrayList());
		List<Entity> children = unionEntity.getChildren();
		// Entities are keyed by name so the parent chain can be resolved for the lookup below.
		Map<String, AbstractEntity> entityMap = MapUtils.collectionToMap(entities.getEntities(), new EntityNameKeySelector());
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, entityMap);
		EntityExtractContext context = new EntityExtractContext();
		context.setQingContext(qingContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		for(Entity entity : children){
			AbstractSource source = sources.getSource(entity.getSource()); // 根据设计时系统表ID获取运行时表对应Source
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source); // 根据Source类型生成一个领域模块类
			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, qingContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			int unionLocation = entity.getUnionLocation();
			Entity rootEntity = bizRootUnionEntity.getChildren().get(unionLocation);
			unitRuntimeEntity.setRootEntity(rootEntity);
			unitRuntimeEntity.setEntityExtractContext(context);
			// Children whose filters use a field marked as not existing are skipped entirely and
			// contribute no rows.
			if (containNotExistedFieldFilter(unitRuntimeEntity)) {
				continue;
			}
			PreviewDataModel result = sourceDomain.getPreviewData(qingContext, unitRuntimeEntity, reservedRows);
			unionEntityPreviewData.getData().addAll(result.getData());
			// With 100 preview rows, a first child returning 60 leaves 40; a second child
			// returning 40 brings the value to 0 and ends the loop.
			reservedRows = previewRows - unionEntityPreviewData.getData().size();
			if (reservedRows <= 0) {
				break;
			}
		}
		// Extra preview details are filled from the merged table after all rows are gathered,
		// including when the loop stopped early.
		fillOtherPreviewInfo(unionEntity, qingContext, unionEntityPreviewData);
		return unionEntityPreviewData;
	}

	/**
	 * Same row-limited loop as the business preview, but with no link to a top merged table and no
	 * filter check; column-to-row settings are set on the context for the loop.
	 */
	private PreviewDataModel getCommonUnionPreviewData(QingContext qingContext,
			int previewRows, Sources sources,
			Map<Entity, IQingFileVisitor> qingFileVisitorMap, int reservedRows)
			throws AbstractSourceException, AbstractQingIntegratedException {
		PreviewDataModel unionEntityPreviewData = new PreviewDataModel(new ArrayList());
		List<Entity> children = unionEntity.getChildren();
		EntityExtractContext context = new EntityExtractContext();
		context.setQingContext(qingContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		context.setColumnToRowProperties(columnToRowProperties);
		for(Entity entity : children){
			AbstractSource source = sources.getSource(entity.getSource()); // 根据设计时系统表ID获取运行时表对应Source
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source); // 根据Source类型生成一个领域模块类
			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, qingContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			unitRuntimeEntity.setEntityExtractContext(context);
			PreviewDataModel result = sourceDomain.getPreviewData(qingContext, unitRuntimeEntity, reservedRows);
			unionEntityPreviewData.getData().addAll(result.getData());
			reservedRows = previewRows - unionEntityPreviewData.getData().size();
			if (reservedRows <= 0) {
				break;
			}
		}
		fillOtherPreviewInfo(unionEntity, qingContext, unionEntityPreviewData);
		// Cleared only after the extra preview details are filled, so that step still sees the
		// settings.
		context.setColumnToRowProperties(null);
		return unionEntityPreviewData;
	}
	
	/**
	 * 获取数据行数
	 */
	@Override
	public long getDataCount(QingContext qingContext, Entites entities,
			Sources sources, Map<Entity, IQingFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException {
		// The model is fixed just as it is for preview; the row counts from the children are
		// summed, and -1 is returned for a type that is not a merge.
		FixProcesser.fixEntityForPreview(qingContext, unionEntity, sources.getSources(), entities.getEntities());
		switch (unionEntity.getEntityType()) {
			case BIZ_UNION:
				return getBizUnionEntityDataCount(qingContext, entities, sources, qingFileVisitorMap);
			case COMMON_UNION:
				return getCommonUnionDataCount(qingContext, sources, qingFileVisitorMap);
			case SINGLE:
				// SINGLE is not expected here, so a warning is logged before returning the -1
				// sentinel.
				LogUtil.warn("union entity type can not be single ,there must be logical error in somewhere code ");  //$NON-NLS-1$
				return -1;
			default:
				return -1;
		}
	}
	
	/**
	 * Adds up the count of every child, each linked to its root child by union location; unlike
	 * preview, no child is skipped for its filters and there is no row limit.
	 */
	private long getBizUnionEntityDataCount(
			QingContext qingContext, Entites entities,
			Sources sources, Map<Entity, IQingFileVisitor> qingFileVisitorMap) 
					throws AbstractSourceException, AbstractQingIntegratedException {
		List<Entity> children = unionEntity.getChildren();
		long totalCount = 0L;
		Map<String, AbstractEntity> entityMap = MapUtils.collectionToMap(entities.getEntities(), new EntityNameKeySelector());
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, entityMap);
		EntityExtractContext context = new EntityExtractContext();
		context.setQingContext(qingContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		for(Entity entity : children){
			AbstractSource source = sources.getSource(entity.getSource()); 
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source); 
			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, qingContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			int unionLocation = entity.getUnionLocation();
			Entity rootEntity = bizRootUnionEntity.getChildren().get(unionLocation);
			unitRuntimeEntity.setRootEntity(rootEntity);
			unitRuntimeEntity.setEntityExtractContext(context);
			totalCount += sourceDomain.getDataCount(qingContext, unitRuntimeEntity);
		}
		return totalCount;
	}
	

	/**
	 * Adds up the count of every child, with the merged table's column-to-row settings on the
	 * shared context for the loop and cleared afterwards.
	 */
	private long getCommonUnionDataCount(
			QingContext qingContext, Sources sources,
			Map<Entity, IQingFileVisitor> qingFileVisitorMap)
			throws AbstractSourceException, AbstractQingIntegratedException {
		List<Entity> children = unionEntity.getChildren();
		long totalCount = 0L;
		EntityExtractContext context = new EntityExtractContext();
		context.setQingContext(qingContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		context.setColumnToRowProperties(columnToRowProperties);
		for(Entity entity : children){
			AbstractSource source = sources.getSource(entity.getSource()); // 根据设计时系统表ID获取运行时表对应Source
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source); // 根据Source类型生成一个领域模块类
			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, qingContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			unitRuntimeEntity.setEntityExtractContext(context);
			totalCount += sourceDomain.getDataCount(qingContext, unitRuntimeEntity);
		}
		context.setColumnToRowProperties(null);
		return totalCount;
	}

	/**
	 * Returns true at the first filter that points to a property marked as not existing; filters
	 * naming a property absent from the runtime map are ignored.
	 */
	private boolean containNotExistedFieldFilter(RuntimeEntity runtimeEntity) {
		boolean hasInvalidFilter=false;
		List<FilterItem> filters = runtimeEntity.getFilters();
		Map<String, RuntimeProperty> propertyMap = runtimeEntity.getAllPropertiesMap();
		for (int i=0; i<filters.size(); i++) {
			String propertyName = filters.get(i).getProprety();
			RuntimeProperty runtimeProperty = propertyMap.get(propertyName);
			if (runtimeProperty != null) {
				Property property = runtimeProperty.getProperty();
				// The property named custom_biz_entity_name is exempt, so a filter on it never
				// causes the child to be skipped even when that property is marked as not
				// existing.
				if (property.isNotExisted() && !"custom_biz_entity_name".equals(property.getName())) {
					hasInvalidFilter=true;
					break;
				}
			}
		}
		return hasInvalidFilter;
	}
}
