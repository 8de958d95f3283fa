/*
 * Serves the data of one entity. Extraction streams the entity's rows from its source into a QS
 * data file, while preview and count build a runtime entity only for querying. Each path looks up
 * the entity's source, gets its domain from SourceDomainFactory, creates a RuntimeEntity, calls
 * init(null) and attaches an EntityExtractContext before the domain runs. Preview and count first
 * apply the preview fix step. When errors remain after it, preview returns only the entity's error
 * info; otherwise it adds the inherited missing-property and formula details.
 */
package com.dornemex.bos.qing.data.domain.unionsource.impl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.process.FixProcesser;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.data.util.EntityErrorHelper;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.Map;
import java.util.Set;

/**
 * 单个实体的数据服务类
 */
public class SimpleEntityDataService extends AbstractEntityDataService {
	
	/**
	 * The one entity every method works on, set only by the constructor.
	 */
	private Entity entity;

	public SimpleEntityDataService(Entity entity) {
		this.entity = entity;
	}

	@Override
	public String extractEntityData(EntityExtractContext context) throws AbstractSourceException, AbstractQingIntegratedException, DataSourcePersistenceException, InterruptedException, QingLockRequireException {		
		
		//先定义的流，放在最上面，不然finally里面close可能null
		Exception exception = null;
		QSDataSourceWriter dataSourceWriter = new QSDataSourceWriter(context.getDataFile());
		try {
			// The white property set is built from the entity and its relations looked up by name;
			// it is stored on the context and passed to the runtime entity.
			Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(entity, context.getRelations(entity.getName()));
			context.setWhitePropertySet(whitePropertySet);
			AbstractSource source = context.getSource(entity.getSource());
			AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);						
			RuntimeEntity runtimeEntity = domain.newRuntimeEntity(entity, context.getEntityNamesMap(), whitePropertySet, source, context.getQingContext(), context.getOwnerId());
			runtimeEntity.init(null);
			// The writer is registered as a close listener for the runtime entity before any data
			// is written to it.
			domain.addDataSourceCloseListener(dataSourceWriter, runtimeEntity);
			LogUtil.info("record qs file with entity name relation info,fileName:"+context.getDataFile().getName()+",entityName:"+entity.getAssociateName()+",alias:"+entity.getAlias()+",userId:"+context.getOwnerId());
			// Starting the writer needs the runtime entity's meta info, so init must have run
			// first; finishWriteData is reached only when extractData returns normally.
			dataSourceWriter.start(runtimeEntity.getMetaInfo());	
			context.setQsEntity(entity);
			runtimeEntity.setEntityExtractContext(context);
			String result = domain.extractData(context.getQingContext(), dataSourceWriter, runtimeEntity, context.newProgress());
			dataSourceWriter.finishWriteData();
			
			return result;
			
		} catch(AbstractSourceException e) {
			// Each caught exception is recorded and rethrown so the finally block can hand it to
			// close; exceptions not caught here, including unchecked ones, reach close with a null
			// cause.
			exception = e;
			throw e;
		} catch(DataSourcePersistenceException e) {
			exception = e;
			throw e;
		} catch(AbstractQingIntegratedException e) {
			exception = e;
			throw e;
		} catch (InterruptedException e) {
			exception = e;
			throw e;
		} finally {
			// Runs on success and failure alike, passing close the recorded exception or null.
			dataSourceWriter.close(exception);
		}
	}

	@Override
	public PreviewDataModel getPreviewData(QingContext qingContext, int previewRows, Entites entities, Sources sources, Map<Entity, IQingFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException {
		// A source that cannot be found ends in IllegalArgumentException rather than an empty
		// model.
		AbstractSource foundSource = sources.getSource(entity.getSource());
		if (foundSource != null) {
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
				
			// The fix step runs against the source and all entities before the error check, so
			// errors it marks are reported instead of queried.
			FixProcesser.fixEntityForPreview(qingContext, entity, foundSource, entities.getEntities());
			
			if (EntityErrorHelper.isErrorExist(entity)) {
				PreviewDataModel errorPreview = new PreviewDataModel();
				EntityErrorInfo errorInfo = entity.getErrorInfo();
				// The entity name is copied onto the error info so the returned model names the
				// failing entity.
				errorInfo.setEntityName(entity.getName());
				errorPreview.setEntityErrorInfo(errorInfo);
				return errorPreview;
			} else {
				// Preview passes a null white property set and the current user's id, where
				// extraction uses the context's set and owner id.
				RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(entity, entities.getEntityMap(), null , foundSource, qingContext, qingContext.getUserId());
				runtimeEntity.init(null);
				EntityExtractContext entityExtractContext = new EntityExtractContext();
				entityExtractContext.setQsEntity(entity);
				// A fresh context carries only the QS entity and the file visitor map, not the
				// relations or data file used in extraction.
				entityExtractContext.setReadQingFileMap(qingFileVisitorMap);
				runtimeEntity.setEntityExtractContext(entityExtractContext);
				PreviewDataModel dataModel = sourceDomain.getPreviewData(qingContext, runtimeEntity, previewRows);
				// Adds missing-property names and formula check results on top of the domain's
				// rows.
				fillOtherPreviewInfo(entity, qingContext, dataModel);
				return dataModel;
			}
		} else {
			throw new IllegalArgumentException(entity.getSource() + " source not found.");
		}
			
	}


	@Override
	public long getDataCount(QingContext qingContext, Entites entities, Sources sources, Map<Entity, IQingFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException {
		AbstractSource foundSource = sources.getSource(entity.getSource());
		if (foundSource != null) {
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
			
			// Unlike getPreviewData, no error check follows the fix step; the entity is counted
			// whatever errors it has.
			FixProcesser.fixEntityForPreview(qingContext, entity, foundSource, entities.getEntities());
			
			RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(entity, entities.getEntityMap(), null, foundSource, qingContext, qingContext.getUserId());
			runtimeEntity.init(null);
			EntityExtractContext entityExtractContext = new EntityExtractContext();
			entityExtractContext.setQsEntity(entity);
			entityExtractContext.setReadQingFileMap(qingFileVisitorMap);	
			runtimeEntity.setEntityExtractContext(entityExtractContext);
			return sourceDomain.getDataCount(qingContext, runtimeEntity);
		} else {
			throw new IllegalArgumentException(entity.getSource() + " source not found.");
		}
	}
	
}
