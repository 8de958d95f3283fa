package com.dornemex.bos.qing.datasource.spec.mult;

import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.meta.DSMetaRelation;
import com.dornemex.bos.qing.datasource.model.MultiDataSourceWrap;

import java.util.List;

/**
 * The ER-model visitor handed to the server's analysis engine: the wrap that gives the visitors of
 * single entities or joined entity sets, the entities and the relations to join them along.
 */
public class MultiDataSourceVisitor {
    private MultiDataSourceWrap dataSourceWrap;
    private List<DSMetaEntity> entities;
    private List<DSMetaRelation> relations;

    /**
     * Keeps the given lists as they are; they are not copied.
     */
    public MultiDataSourceVisitor(MultiDataSourceWrap dataSourceWrap, List<DSMetaEntity> entities,
            List<DSMetaRelation> relations) {
        this.dataSourceWrap = dataSourceWrap;
        this.entities = entities;
        this.relations = relations;
    }
}
