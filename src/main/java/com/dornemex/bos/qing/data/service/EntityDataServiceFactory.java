/*
 * Picks an IEntityDataService for a design-time entity by its runtime class. A plain Entity gets
 * the simple service and a UnionEntity gets the union service. Anything else, null included, gets
 * a private stub. Callers receive only the interface, so extraction, preview and counting go
 * through whichever implementation matched.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.domain.unionsource.impl.SimpleEntityDataService;
import com.dornemex.bos.qing.data.domain.unionsource.impl.UnionEntityDataService;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;

import java.util.Map;

public class EntityDataServiceFactory {
    /**
     * The casts are safe because each one follows its own instanceof test, and a null entity fails
     * both tests.
     */
    public static IEntityDataService newDataService(AbstractEntity entity){
        if(entity instanceof Entity){
            return new SimpleEntityDataService((Entity)entity);
        }
        else if(entity instanceof UnionEntity){
            return new UnionEntityDataService((UnionEntity)entity);
        }
        else {
            // A new stub is created on every call, and it holds no state.
            return new UnkownEntityDataService();
        }
    }

    /**
     * This stub does no work: extraction and preview return null and the count is 0, so callers
     * must accept those results for unrecognized entity types.
     */
    private static class UnkownEntityDataService implements IEntityDataService {
        @Override
        public String extractEntityData(EntityExtractContext context) throws AbstractSourceException, DataSourcePersistenceException, AbstractQingIntegratedException, InterruptedException {
            return null;
        }

        @Override
        public PreviewDataModel getPreviewData(QingContext qingContext, int maxRows, Entites designtimeEntites, Sources designtimeSources, Map<Entity,IQingFileVisitor> fileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException {
            return null;
        }

        @Override
        public long getDataCount(QingContext qingContext, Entites entites, Sources sources, Map<Entity,IQingFileVisitor> fileVisitorMap) throws AbstractSourceException, AbstractQingIntegratedException{
            return 0;
        }

    }
}
