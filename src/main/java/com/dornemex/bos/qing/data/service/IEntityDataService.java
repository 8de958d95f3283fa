/*
 * Contract for pulling data out of a design-time entity: a full extraction that returns a String,
 * a preview capped at maxRows, and a row count. EntityDataServiceFactory returns an implementation
 * chosen by entity type, and its fallback stub returns null and 0.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;

import java.util.Map;

public interface IEntityDataService {
    String extractEntityData(EntityExtractContext context) throws AbstractSourceException, AbstractDataSourceException, AbstractQingIntegratedException, InterruptedException, QingLockRequireException;
    /**
     * Preview and count both take the design-time entities and sources, plus a map of file
     * visitors keyed by the Entity objects themselves.
     */
    PreviewDataModel getPreviewData(QingContext qingContext, int maxRows, Entites designtimeEntites, Sources designtimeSources, Map<Entity,IQingFileVisitor> fileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException;
    long getDataCount(QingContext qingContext, Entites entites, Sources sources, Map<Entity,IQingFileVisitor> fileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException;
}
