/*
 * Turns a design-time Box of sources, entities and relations into runtime metadata: one
 * DSMetaEntity per entity and one DSMetaRelation per relation, which createDataSourceVistor hands
 * to a MultiDataSourceVisitor. The constructor does all the work in a fixed order. Sources come
 * first, since fixDsMetaEntity resolves source names through sourceMap. Entities come next, and
 * each one registers its own name-to-property map in erEntitiyPropertyMap. Relations come last,
 * because they resolve their entity and property names through erEntityMap and those per-entity
 * property maps.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.AbstractDMViewItem;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.DMGroupItemView;
import com.dornemex.bos.qing.data.model.designtime.DMGroupView;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.designtime.UnionEntityType;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSDimensionNecessary;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.meta.DSMetaProperty;
import com.dornemex.bos.qing.datasource.meta.DSMetaRelation;
import com.dornemex.bos.qing.datasource.meta.DSParentChildDimension;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.bos.qing.datasource.meta.view.DSMetaEntitySubView;
import com.dornemex.bos.qing.datasource.meta.view.DSMetaFieldGroup;
import com.dornemex.bos.qing.datasource.meta.view.DSMetaFieldItem;
import com.dornemex.bos.qing.datasource.model.MultiDataSourceWrap;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.mult.MultiDataSourceVisitor;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DSModelBuilder {
    private Box box = null;
    /**
     * Visitors keyed by a set of entity names; fixDsMetaEntity looks up the one-element set
     * holding just the entity's own name.
     */
    private Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps;
    private Map<String, AbstractSource> sourceMap;
    private Map<String, AbstractEntity> entityMap;
    private List<DSMetaEntity> erEntities;
    private Map<String, DSMetaEntity> erEntityMap;
    /**
     * Entity name to (property name to runtime property); buildDSMetaEntity fills one inner map
     * per entity, and buildDSMetaRelation reads it to resolve relation endpoints.
     */
    private Map<String, Map<String, DSMetaProperty>> erEntitiyPropertyMap = new HashMap<String, Map<String, DSMetaProperty>>();
    private List<DSMetaRelation> erRelations;

    /**
     * The three build calls must run in this order, because each later step reads maps filled by
     * the earlier ones.
     */
    public DSModelBuilder(Box box, Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps) throws AbstractDataSourceException {
        this.box = box;
        this.dataFileVisitorMaps = dataFileVisitorMaps;
        buildSources();
        buildDsMetaEntities();
        buildDSMetaRelations();
    }


    public List<DSMetaEntity> getErEntities() {
        return erEntities;
    }

    public List<DSMetaRelation> getErRelations() {
        return erRelations;
    }

    public Map<String, DSMetaEntity> getErEntityMap() {
        return erEntityMap;
    }

    public Map<String, AbstractEntity> getEntityMap() {
        return entityMap;
    }

    public Map<String, AbstractSource> getSourceMap() {
        return sourceMap;
    }

    /**
     * The visitor receives the same list instances this builder holds, not copies, so changes to
     * them after this call are visible to it.
     */
    public MultiDataSourceVisitor createDataSourceVistor(MultiDataSourceWrap dataSourceWrap) {
        return new MultiDataSourceVisitor(dataSourceWrap, erEntities, erRelations);
    }

    /**
     * If the box has no source list, sourceMap is left null. With a duplicate name the later
     * source replaces the earlier one. Load factor 1 with capacity equal to the list size lets
     * that many entries fit without a rehash.
     */
    private void buildSources() {
        List<AbstractSource> sources = box.getSources();
        if (sources != null) {
            sourceMap = new HashMap<String, AbstractSource>(sources.size(), 1);
            for (AbstractSource source : sources) {
                sourceMap.put(source.getName(), source);
            }
        }
    }

    /**
     * The entity list must not be null. With duplicate names, both entities stay in erEntities,
     * but each map keeps only the last one.
     */
    private void buildDsMetaEntities() throws AbstractDataSourceException {
        List<AbstractEntity> entities = box.getEntities();
        erEntities = new ArrayList<DSMetaEntity>(entities.size());
        entityMap = new HashMap<String, AbstractEntity>(entities.size());
        erEntityMap = new HashMap<String, DSMetaEntity>(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            AbstractEntity abstractEntity = entities.get(i);
            DSMetaEntity dsMetaEntity = buildDSMetaEntity(abstractEntity);
            erEntityMap.put(dsMetaEntity.getName(), dsMetaEntity);
            entityMap.put(abstractEntity.getName(), abstractEntity);
            erEntities.add(dsMetaEntity);
        }
    }

    /**
     * The property map is registered under the entity name before it is filled. Properties are
     * created first, because the parent-child dimension, sub-view and view-item steps all resolve
     * field names through erPropertyMap.
     */
    private DSMetaEntity buildDSMetaEntity(AbstractEntity modelEntity) throws AbstractDataSourceException {
        DSMetaEntity dsMetaEntity = new DSMetaEntity(modelEntity.getName(), modelEntity.getAlias());
        dsMetaEntity.setParentName(modelEntity.getParentName());
        Map<String, DSMetaProperty> erPropertyMap = new HashMap<String, DSMetaProperty>();
        erEntitiyPropertyMap.put(dsMetaEntity.getName(), erPropertyMap);
        createProperty(modelEntity, dsMetaEntity, erPropertyMap);

        // Runs before the view items are built, so each property used by a parent-child dimension
        // already has its group reset to that dimension's name.
        createParild(modelEntity, dsMetaEntity, erPropertyMap);
        createEntitySubView(modelEntity, dsMetaEntity, erPropertyMap);

        createViewItem(modelEntity, dsMetaEntity, erPropertyMap);
        fixDsMetaEntity(modelEntity, dsMetaEntity);
        return dsMetaEntity;
    }

    /**
     * Only two cases get a source domain: a union entity of BIZ type, which takes the source of
     * its first child, and a plain entity that has an extract model and names a source. In every
     * other case the runtime entity is left unchanged.
     */
    private void fixDsMetaEntity(AbstractEntity absEntity, DSMetaEntity dsMetaEntity) {
        AbstractDataSourceDomain sourceDomain = null;
        if (absEntity instanceof UnionEntity) {
            UnionEntity unionEntity = (UnionEntity) absEntity;
            if (unionEntity.getUnionType() == UnionEntityType.BIZ) {
                String sourceName = unionEntity.getChildren().get(0).getSource();
                if (sourceName != null) {
                    AbstractSource source = sourceMap.get(sourceName);
                    sourceDomain = SourceDomainFactory.getSourceDomainSilence(source);
                }
            }
        } else {
            // Any entity that is not a UnionEntity is cast to Entity here.
            Entity entity = (Entity) absEntity;
            String sourceName = entity.getSource();
            if (entity.hasExtractModel() && sourceName != null) {
                AbstractSource source = sourceMap.get(sourceName);
                sourceDomain = SourceDomainFactory.getSourceDomainSilence(source);
            }
        }
        if (null != sourceDomain) {
            // visitors are keyed by the set of entity names they cover
            Set<String> entityName = new HashSet<String>();
            entityName.add(absEntity.getName());
            // The lookup needs an exact set match: entity "A" finds only the visitor stored under
            // the key {"A"}.
            AbstractSingleDataSourceVisitor singleDataSourceVisitor = dataFileVisitorMaps.get(entityName);
            if (null == singleDataSourceVisitor) {
                // With no matching visitor, the method logs a warning and returns, leaving the
                // runtime entity unadjusted instead of failing the build.
                LogUtil.warn("fixDsMetaEntity error,data source visitor not found,entityName:" + entityName);
                return;
            }
            sourceDomain.fixRuntimeExtractModeDSMetaEntity(absEntity, dsMetaEntity, singleDataSourceVisitor.getMetaInfo());
        }
    }

    /**
     * Each property goes into both the lookup map and the entity's own list. With a duplicate name
     * the list keeps both, while the map keeps the last.
     */
    private void createProperty(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        for (Property dmProperty : modelEntity.getProperties()) {
            DSMetaProperty dsMetaProperty = createProperty(dmProperty);
            erPropertyMap.put(dsMetaProperty.getName(), dsMetaProperty);
            dsMetaEntity.getProperties().add(dsMetaProperty);
        }
    }

    /**
     * The data type is converted from its design-time form to the runtime form. The name, alias,
     * format string, hidden flag and group are copied across.
     */
    public static DSMetaProperty createProperty(Property property) {
        DataType outputDataType = DataTypeToDesigningDataType.designtimeToRuntime(property.getOutputDataType());
        String propertyName = property.getName();
        DSMetaProperty dsMetaProperty = new DSMetaProperty(propertyName, property.getAlias(), outputDataType, property.getFormatString(), property.isHide());
        dsMetaProperty.setGroup(property.getGroup());
        return dsMetaProperty;
    }

    /**
     * Builds one parent-child dimension per Parild and attaches it to the entity. Any necessity
     * other than Indispensable, including null, becomes RootRepresented.
     */
    private static void createParild(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<Parild> parilds = modelEntity.getParilds();
        if (parilds == null || parilds.isEmpty())
            return;
        for (Parild parild : modelEntity.getParilds()) {
            DSParentChildDimension dsParentChildDimension = new DSParentChildDimension();
            dsParentChildDimension.setName(parild.getName());
            dsParentChildDimension.setAlias(parild.getAlias());
            Parild.Necessary necessary = parild.getNecessary();
            if (Parild.Necessary.Indispensable == necessary) {
                dsParentChildDimension.setNecessary(DSDimensionNecessary.Indispensable);
            } else {
                dsParentChildDimension.setNecessary(DSDimensionNecessary.RootRepresented);
            }
            // The id field and the parent-id field must both resolve to properties, or the
            // dimension is skipped. If only the parent-id lookup fails, the id property has
            // already been regrouped.
            DSMetaProperty dsMetaProperty = erPropertyMap.get(parild.getIdField());
            if (dsMetaProperty == null)
                continue;
            dsMetaProperty.setGroup(parild.getName());
            dsParentChildDimension.setIdFieldName(parild.getIdField());

            dsMetaProperty = erPropertyMap.get(parild.getParentIdField());
            if (dsMetaProperty == null)
                continue;
            dsMetaProperty.setGroup(parild.getName());
            dsParentChildDimension.setParentIdFieldName(parild.getParentIdField());

            // A missing display field falls back to the id field name. A missing sort field then
            // falls back to the display name, so with neither one present, both end up as the id
            // field.
            dsMetaProperty = erPropertyMap.get(parild.getDefaultDisplayField());
            if (dsMetaProperty == null) {
                dsParentChildDimension.setDisplayFieldName(parild.getIdField());
            } else {
                dsParentChildDimension.setDisplayFieldName(parild.getDefaultDisplayField());
                dsMetaProperty.setGroup(parild.getName());
            }

            dsMetaProperty = erPropertyMap.get(parild.getSortAccordingField());
            if (dsMetaProperty == null) {
                dsParentChildDimension.setSortAccordingFieldName(dsParentChildDimension.getDisplayFieldName());
            } else {
                dsParentChildDimension.setSortAccordingFieldName(parild.getSortAccordingField());
                dsMetaProperty.setGroup(parild.getName());
            }

            // The dimension list is created lazily, on the first dimension that survives the
            // checks.
            if (dsMetaEntity.getParentChildDimensions() == null)
                dsMetaEntity.setParentChildDimensions(new ArrayList<DSParentChildDimension>());
            dsMetaEntity.getParentChildDimensions().add(dsParentChildDimension);
        }
    }

    /**
     * A null sub-view list means nothing is added. Each sub-view is converted recursively,
     * together with its nested sub-views and view items.
     */
    private static void createEntitySubView(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<EntitySubView> entitySubViews = modelEntity.getSubViews();
        if (entitySubViews == null)
            return;
        String entityAlias = modelEntity.getAlias();
        for (EntitySubView entitySubView2 : entitySubViews) {
            DSMetaEntitySubView subView2 = createEntitySubView(entityAlias, entitySubView2, erPropertyMap);
            dsMetaEntity.getSubViews().add(subView2);
        }
    }

    /**
     * View items whose field is missing from the property map convert to null and are dropped.
     */
    private static void createViewItem(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<AbstractDMViewItem> viewItems = modelEntity.getViewItems();
        if (viewItems == null)
            return;
        for (AbstractDMViewItem viewItem : viewItems) {
            AbstractDSViewItem viewItem2 = createViewItem(viewItem, erPropertyMap);
            if (viewItem2 != null)
                dsMetaEntity.getViewItems().add(viewItem2);
        }
    }

    /**
     * Recursion goes depth-first: nested sub-views are attached before this sub-view's own view
     * items are added.
     */
    private static DSMetaEntitySubView createEntitySubView(String parentEntityAlias, EntitySubView entitySubView, Map<String, DSMetaProperty> erPropertyMap) {

        String entitySubViewAlias = entitySubView.getAlias();
        DSMetaEntitySubView subView = new DSMetaEntitySubView(entitySubView.getName(), entitySubViewAlias, entitySubView.getDSSubViewType());

        List<EntitySubView> entitySubViews = entitySubView.getSubViews();
        if (entitySubViews != null) {
            for (EntitySubView entitySubView2 : entitySubViews) {
                // Children receive this sub-view's alias as their parent alias.
                DSMetaEntitySubView subView2 = createEntitySubView(entitySubViewAlias, entitySubView2, erPropertyMap);
                subView.addSubView(subView2);
            }
        }

        List<AbstractDMViewItem> viewItems = entitySubView.getViewItems();

        if (viewItems != null) {
            for (AbstractDMViewItem viewItem : viewItems) {
                AbstractDSViewItem viewItem2 = createViewItem(viewItem, erPropertyMap);
                // 找不到对应的viewitem
                if (viewItem2 != null)
                    subView.addViewItem(viewItem2);
            }
        }

        return subView;
    }

    /**
     * A group view is always returned, and its member items are built from their names without
     * checking the property map. Any other item is cast to DMGroupItemView and kept only when its
     * name matches an existing property; otherwise null is returned.
     */
    private static AbstractDSViewItem createViewItem(AbstractDMViewItem viewItem, Map<String, DSMetaProperty> erPropertyMap) {

        if (viewItem instanceof DMGroupView) {
            DMGroupView dmGroupView = (DMGroupView) viewItem;

            DSMetaFieldGroup dsMetaFieldGroup = new DSMetaFieldGroup(dmGroupView.getName(), dmGroupView.getAlias());
            List<DMGroupItemView> itemViews = dmGroupView.getItems();
            if (itemViews != null) {
                for (DMGroupItemView dmGroupItemView : itemViews) {
                    DSMetaFieldItem dsMetaFieldItem = new DSMetaFieldItem(dmGroupItemView.getName());
                    dsMetaFieldGroup.addField(dsMetaFieldItem);
                }
            }
            return dsMetaFieldGroup;

        } else {
            DMGroupItemView dmGroupItemView = (DMGroupItemView) viewItem;

            DSMetaProperty dsMetaProperty = erPropertyMap.get(viewItem.getName());
            if (dsMetaProperty == null)
                return null;

            return new DSMetaFieldItem(dmGroupItemView.getName());
        }
    }

    /**
     * The relation list must not be null. Each relation's position in the list becomes its index
     * in DSMetaRelation.
     */
    private void buildDSMetaRelations() {
        List<Relation> relations = box.getRelations();
        erRelations = new ArrayList<DSMetaRelation>(relations.size());
        for (int i = 0; i < relations.size(); i++) {
            Relation modelRelation = relations.get(i);
            erRelations.add(buildDSMetaRelation(i, modelRelation));
        }
    }

    /**
     * Entities and properties are resolved by name through the maps that buildDsMetaEntities
     * fills, so this must run after it.
     */
    private DSMetaRelation buildDSMetaRelation(int index, Relation modelRelation) {
        String fromEntityName = modelRelation.getFromEntity();
        String toEntityName = modelRelation.getToEntity();
        String fromPropertyName = modelRelation.getFromProperty();
        String toPropertyName = modelRelation.getToProperty();
        DSMetaEntity fromEntity = erEntityMap.get(fromEntityName);
        DSMetaEntity toEntity = erEntityMap.get(toEntityName);
        DSMetaProperty frmoProperty = erEntitiyPropertyMap.get(fromEntityName).get(fromPropertyName);
        DSMetaProperty toProperty = erEntitiyPropertyMap.get(toEntityName).get(toPropertyName);
        return new DSMetaRelation(fromEntity, toEntity, frmoProperty, toProperty, selectRelationType(modelRelation), selectJoinType(modelRelation), index);
    }

    /**
     * The two keep flags form a truth table. Both set gives FullJoin. Only the from side set gives
     * LeftJoin, so rows from the from side are kept. Only the to side set gives RightJoin. Neither
     * set gives InnerJoin.
     */
    private static com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType selectJoinType(Relation modelRelation) {
        com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType joinType = null;
        if (modelRelation.isFromPointKeepFifthWheel() && modelRelation.isToPointKeepFifthWheel()) {
            joinType = com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType.FullJoin;
        } else if (modelRelation.isFromPointKeepFifthWheel() && !modelRelation.isToPointKeepFifthWheel()) {
            joinType = com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType.LeftJoin;
        } else if (!modelRelation.isFromPointKeepFifthWheel() && modelRelation.isToPointKeepFifthWheel()) {
            joinType = com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType.RightJoin;
        } else {
            joinType = com.dornemex.bos.qing.datasource.meta.DSMetaRelation.DSMetaJoinType.InnerJoin;
        }
        return joinType;
    }

    /**
     * Maps the design-time cardinality onto the runtime relation type. Any value not listed in the
     * switch yields null.
     */
    private static DSMetaRelation.DSMetaRelationType selectRelationType(Relation modelRelation) {
        switch (modelRelation.getRelated()) {
            case From1To1:
                return DSMetaRelation.DSMetaRelationType.oneToOne;
            case From1ToN:
                return DSMetaRelation.DSMetaRelationType.oneToN;
            case FromNTo1:
                return DSMetaRelation.DSMetaRelationType.nToOne;
        }
        return null;
    }
}
