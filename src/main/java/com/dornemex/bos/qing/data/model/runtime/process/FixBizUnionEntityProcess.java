/*
 * Repairs stored union (merged-table) entities and their child entities against live metadata, in
 * the fixed order run by fixUnionEntity. It first records missing-table, permission and support
 * errors on the entities and syncs each entity's properties from its live counterpart. It then
 * handles union properties that no child backs, lifts child errors to the union, and resolves
 * calculated fields. Next it pushes parent-union filters down to child unions and maps union
 * properties onto each child entity. Last it builds flex-field trees and adds key filters. All
 * steps share and change state through fixContext: entity groups, union entities, per-union sub
 * contexts and per-entity contexts whose property maps must track every rename, addition and
 * removal.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.exception.entity.EntityNotSupportQingAnalysisException;
import com.dornemex.bos.qing.data.exception.entity.NoEntityPermissionException;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.TreeProperty;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.util.CustomPropertyWhitePaper;
import com.dornemex.bos.qing.data.util.EntityErrorHelper;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no state of its own beyond the two contexts. Each step reads and changes the entities and
 * property maps held by fixContext in place, so later steps see what earlier ones did.
 */
public class FixBizUnionEntityProcess {

    private UnionEntityFixContext fixContext;
    private QingContext qingContext;

    public FixBizUnionEntityProcess(QingContext qingContext, UnionEntityFixContext fixContext) {
        this.fixContext = fixContext;
        this.qingContext = qingContext;
    }

    /**
     * Order matters: errors are set before the sync, and the sync runs before
     * handleNotExistedProperty, which reads the per-entity contexts that the extract-scene sync
     * prunes through removeEntityProps.
     */
    public void fixUnionEntity() {
        checkEntityExisted();
        checkEntityPermission();
        syncCurrentEntityFromLiveEntityMeta();
        handleNotExistedProperty();
        // Child errors are lifted only here, after checkEntityExisted and checkEntityPermission
        // have had a chance to set them.
        List<UnionEntity> unionEntityList = fixContext.getUnionEntities();
        for(UnionEntity unionEntity : unionEntityList) {
            setUnionEntityErrorInfo(unionEntity);
        }
        // 先将计算字段这个预处理好, 后续在统一添加
        parseUnionCalcProperty();

        // Runs before the mapping step because the filter properties it appends to a child union's
        // property list are then mapped onto that union's child entities by
        // syncUnionBasePropAndFilterToInnerEntity.
        syncParentUnionFilterAndProps();
        syncUnionBasePropAndFilterToInnerEntity();
        // Flex trees are built after the mapping step, so child properties have already been
        // renamed to union names when tree sub-fields are aligned.
        handleFlexFieldIfExist();
        addEntityPkPropNotNullFilter();
    }

    /**
     * One FixEntityPkFilterProcess, built from the fix scene, is reused for every child entity of
     * every union; the union entities themselves are not passed to it.
     */
    private void addEntityPkPropNotNullFilter() {
        FixEntityPkFilterProcess pkFilterProcess = new FixEntityPkFilterProcess(fixContext.getFixScene());
        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        for(UnionEntity unionEntity : unionEntities){
            List<Entity> children = unionEntity.getChildren();
            for(Entity entity : children){
                pkFilterProcess.process(entity, fixContext.getDataSourceDomain());
            }
        }
    }

    /**
     * For each union, builds the union's flex trees from its children, aligns each child's trees
     * to them, and then, if the data source domain supplies a tree property processor, fixes every
     * child before the union itself. When createTreePropertyProcessor returns null, only the first
     * two steps run.
     */
    private void handleFlexFieldIfExist() {
        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        AbstractDataSourceDomain dataSourceDomain = fixContext.getDataSourceDomain();
        ITreePropertyProcessor treePropertyProcessor = dataSourceDomain.createTreePropertyProcessor();
        for(UnionEntity unionEntity : unionEntities) {
            createFlexTreePropInUnionEntity(unionEntity);
            makeFlexFieldAlignFromUnionToSubEntity(unionEntity);;
            if(null != treePropertyProcessor) {
                for(Entity subEntity : unionEntity.getChildren()) {
                    treePropertyProcessor.fixTreeProperty(fixContext.getFixScene(), subEntity);
                }
                treePropertyProcessor.fixTreeProperty(fixContext.getFixScene(), unionEntity);
            }
        }
    }

    /**
     * The union gets a fresh UNIONENTITY_CHILDTABLE_HAVE_PROBLEM error once for each child that
     * carries any error info. If no child has one, the union's own error info is left unchanged.
     */
    private void setUnionEntityErrorInfo(UnionEntity unionEntity) {
        for(Entity entity : unionEntity.getChildren()) {
            EntityErrorInfo entityErrorInfo = entity.getErrorInfo();
            if(entityErrorInfo != null) {
                unionEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.UNIONENTITY_CHILDTABLE_HAVE_PROBLEM));
                continue;
            }
        }
    }

    /**
     * For each flex tree on the union, finds or creates the matching tree in each child, empties
     * it, and refills it in the union tree's child order. Each union sub-field is looked up in the
     * child by the key stored under subFlexFieldKey. A match is renamed and retyped to the union's
     * sub-field; a miss gets a copy of the union sub-field. Example: union tree [A, B] and a child
     * that only has A's key gives the child tree [its A renamed, invalid copy of B].
     */
    private void makeFlexFieldAlignFromUnionToSubEntity(UnionEntity unionEntity) {
        List<TreeProperty> orderedTreeProperty = unionEntity.getTreeNodeProperties();
        for(TreeProperty treeProperty : orderedTreeProperty) {
            if(treeProperty.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD){
                continue;
            }
            //找到所有子表中和该父表字段树有关联的树
            List<TreeProperty> relatedTreeProperties = getOrCreateSubEntityRelatedTreeProp(unionEntity, treeProperty.getName());
            // Emptied first so that each child tree ends with exactly one entry per union
            // sub-field, in the union's order.
            for(TreeProperty treePropInSubEntity : relatedTreeProperties) {
                //将该树上的所有收纳盒全部清空
                treePropInSubEntity.getChildren().clear();
            }
            List<Property> baseFlexFieldChildren = treeProperty.getChildren();
            for(Property property : baseFlexFieldChildren) {
                String key = property.getExtensionValue("subFlexFieldKey", String.class);
                //遍历当前字段树所有子字段项，并在每个子表查询对应的字段
                for(TreeProperty treePropInSubEntity : relatedTreeProperties) {
                    Property p = treePropInSubEntity.getSubFlexField(key);
                    if(null != p) {
                        //Flex子字段存在，放到子表对应树中
                        p.addExtensionData("reservedName", p.getName());
                        p.setName(property.getName());                                //字段名统一
                        // The union's output type is imposed because a child sub-field can have a
                        // different type from the union field.
                        p.setAppointedDataType(property.getOutputDataType());        //数据类型不一定一致（比如flex是字符、定长是date等）
                        p.setRelatedBaseProperty(property.getName());                //设置父表字段关系
                        treePropInSubEntity.getChildren().add(p);                     //放到子表对应树中
                        continue;
                    }

                    // The child has no sub-field for this key, so a copy of the union sub-field
                    // stands in for it and is marked invalid for the union and not ORM-supported.
                    Property notExistedProp = property.createCopy();
                    // 标记为不支持ORM
                    notExistedProp.addExtensionData("isOrmSupported", false);
                    // 标记为子表失效字段
                    notExistedProp.setInvalid4Union(true);
                    // Parented to this child tree's inner property so the placeholder belongs to
                    // the child's tree rather than to the union's.
                    notExistedProp.setParent(treePropInSubEntity.getInnerProp());
                    treePropInSubEntity.getChildren().add(notExistedProp);
                }
            }
        }
    }

    /**
     * For each child, takes the first tree whose inner property relates to the given union
     * property name. If there is none, it asks the child's fix context for a mapped property and
     * wraps it in an empty flex tree that is appended to the child's own tree list. Children with
     * neither are skipped, so the returned list can be shorter than the child list and does not
     * line up with it by index.
     */
    private List<TreeProperty> getOrCreateSubEntityRelatedTreeProp(UnionEntity unionEntity, String baseTreePropName){
        List<Entity> children = unionEntity.getChildren();
        List<TreeProperty> treeProperties = new ArrayList<TreeProperty>();
        for(Entity entity : children){
            List<TreeProperty> subEntityTreeProps = entity.getTreeNodeProperties();
            TreeProperty matchedTreeProp = null;
            for(TreeProperty treeProperty : subEntityTreeProps){
                Property innerProp = treeProperty.getInnerProp();
                String relatedBaseProp = innerProp.getRelatedBaseProperty();
                if(relatedBaseProp.equals(baseTreePropName)){
                    matchedTreeProp = treeProperty;
                    break;
                }
            }
            if(null == matchedTreeProp){
                //这说明子表不存在这个树结构字段，需要看子表有没有映射的字段，有则构建一个虚拟树
                SubUnionEntityContext subUnionEntityContext = fixContext.getSubContext(unionEntity.getName());
                EntityFixContext subEntityFixContext = subUnionEntityContext.getEntityFixContext(entity.getName());
                Property dummyFlexFieldProp = subEntityFixContext.findMappingProperty(baseTreePropName);
                if(null != dummyFlexFieldProp) {
                    TreeProperty dummyTreeProp = new TreeProperty(dummyFlexFieldProp, new ArrayList<Property>(), TreeProperty.TREE_TYPE_FLEXFIELD);
                    // Appending to the child's tree list makes the dummy tree visible to the later
                    // fixTreeProperty calls on this child.
                    subEntityTreeProps.add(dummyTreeProp);
                    matchedTreeProp = dummyTreeProp;
                }
            }
            if(null != matchedTreeProp){
                treeProperties.add(matchedTreeProp);
            }
        }
        return treeProperties;
    }

    /**
     * Scans the flex trees of all children in order. The first child tree that relates to a given
     * union property creates the union tree around the union's local property of that name, flags
     * it isFlexField, and seeds it with copies of that tree's sub-fields. Later child trees that
     * relate to the same name are merged in. Example: child 1 has tree F with x, y and child 2 has
     * tree F with y, z; the union tree F starts from copies of x, y and then merges y, z.
     */
    private void createFlexTreePropInUnionEntity(UnionEntity unionEntity) {
        List<Entity> children = unionEntity.getChildren();
        List<TreeProperty> orderedTreeProperty = unionEntity.getTreeNodeProperties();
        // Local to this call, so only trees built here are merged into. Existing union trees are
        // not consulted.
        Map<String, TreeProperty> unionEntityTreePropMap = new HashMap<String, TreeProperty>();
        for(Entity entity : children) {
            List<TreeProperty> treeProperties = entity.getTreeNodeProperties();
            if(treeProperties.isEmpty()) {
                continue;
            }
            for(TreeProperty treeProperty : treeProperties) {
                if(treeProperty.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD) {
                    continue;
                }
                // 子表树结构字段找到基础字段
                Property innerProp = treeProperty.getInnerProp();
                String baseRelatedPropName = innerProp.getRelatedBaseProperty();
                TreeProperty baseUnionTreeProp = unionEntityTreePropMap.get(baseRelatedPropName);
                if(null == baseUnionTreeProp) {
                    // 尚未构建父表字段树，根据父表字段重新构建
                    SubUnionEntityContext unionEntityContext = fixContext.getSubContext(unionEntity.getName());
                    Property baseProperty = unionEntityContext.getLocalPropMap().get(baseRelatedPropName);
                    // When the union has no local property of that name, nothing is added to the
                    // map, so the next child tree with the same name tries the lookup again.
                    if(null != baseProperty) {
                        baseProperty.addExtensionData("isFlexField", true);
                        TreeProperty unionEntityTreeProp = new TreeProperty(baseProperty, treeProperty.createCopyChildren(), treeProperty.getTreeType());
                        orderedTreeProperty.add(unionEntityTreeProp);
                        unionEntityTreePropMap.put(baseRelatedPropName, unionEntityTreeProp);
                    }
                }else{
                    baseUnionTreeProp.mergeSubProperty(treeProperty.getChildren());
                }
            }
        }
    }
    /**
     *  boxFixScene为extract时移除不存在的父表字段
     *  boxFixScene为datamodeling和preview时只标记不存在的父表字段
     */
    private void handleNotExistedProperty() {
        // The extract scene removes union properties that no child backs, while datamodeling and
        // preview only flag them. Any scene not listed falls through the switch and leaves the
        // properties untouched.
        BoxFixScene boxFixScene = fixContext.getFixScene();
        switch (boxFixScene) {
            case extract:
                // 规则：需要在所有子表中都不存在，才认为它被删除处理
                removeNotExistedUnionEntityPropertyOnExtract();
                break;
            case datamodeling:
            case preview:
                findAndSetNotExistedBasePropStatus();
                break;
        }
    }

    /**
     * 将父表中对应属性在所有子表中都不对应的属性的notExisted字段改为true
     */
    private void findAndSetNotExistedBasePropStatus() {
        // Within each union, collects the names that any child's context reports as related to a
        // union property that exists in that child. A union property is flagged only when no child
        // has it. Example: children with {x} and {y} and union properties x, y, z and a calculated
        // c leave only z flagged. The flag is only ever set here, never cleared.
        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        for(UnionEntity unionEntity : unionEntities){
            List<Entity> children = unionEntity.getChildren();
            Set<String> allUnionEntityChildPropertyNameSet = new HashSet<String>();
            SubUnionEntityContext subUnionEntityContext = fixContext.getSubContext(unionEntity.getName());
            for(Entity entity : children){
                EntityFixContext entityFixContext = subUnionEntityContext.getEntityFixContext(entity.getName());
                //getRelatedBasePropExcludeUnExisted获取父表在当前子表存在的属性列表
                allUnionEntityChildPropertyNameSet.addAll(entityFixContext.getRelatedBasePropExcludeUnExisted());
            }
            List<Property> baseUnionProps = unionEntity.getProperties();
            for(Property property : baseUnionProps){
                //规则：计算字段或者白名单内的字段不考虑
                if(property.isCalculation() || CustomPropertyWhitePaper.isInWhitePaper(property.getName())){
                    continue;
                }
                //规则：父表属性在至少一个子表中存在，就不算作不存在的属性
                if(allUnionEntityChildPropertyNameSet.contains(property.getName())){
                    continue;
                }
                property.setNotExisted(true);
            }
        }
    }

    // 将父表字段统一映射给子表，没有的对子表字段标记为invalid4Union
    private void syncUnionBasePropAndFilterToInnerEntity() {
        // In datamodeling the children keep their own property lists and filters untouched.
        // Otherwise, each child's property list is rebuilt from the union's properties, in union
        // order, so child properties that no union property maps to drop out of the child's list.
        if(fixContext.getFixScene() == BoxFixScene.datamodeling){
            return;
        }
        FixUnionChildEntityFilter filterProcessor = new FixUnionChildEntityFilter();
        for(UnionEntity unionEntity : fixContext.getUnionEntities()){
            List<Property> unionEntityProperties = unionEntity.getProperties();
            List<Entity> childrenEntity = unionEntity.getChildren();
            for(Entity childEntity : childrenEntity){
                List<Property> newUnionEntityChildProperties = new ArrayList<Property>();
                Map<String, Property> propertyMap = new HashMap<String,Property>();
                Map<String, Property> baseRelatedPropertyMap = new HashMap<String,Property>();
                // The per-entity context is looked up by child name directly on fixContext, not
                // through the union's sub context.
                EntityFixContext entityFixContext = fixContext.getBizEntityFixContext(childEntity.getName());
                for(Property unionEntityProperty : unionEntityProperties) {
                    // 1, 复制计算字段
                    if(unionEntityProperty.isCalculation()) {
                        Property newProperty = unionEntityProperty.createCopy();
                        entityFixContext.addProperty(newProperty);
                        newUnionEntityChildProperties.add(newProperty);
                        propertyMap.put(newProperty.getName(), newProperty);
                        continue;
                    }
                    // 2.父表中的字段在子表中查到
                    String unionBasePropertyName = unionEntityProperty.getName();
                    // Example: a union property "id" mapped to a child property "fid" turns that
                    // same child property into "id", with reservedName "fid".
                    Property childEntityMapProperty = entityFixContext.findMappingProperty(unionBasePropertyName);
                    if(childEntityMapProperty!= null){
                        childEntityMapProperty.addExtensionData("reservedName", childEntityMapProperty.getName());
                        childEntityMapProperty.setName(unionBasePropertyName);                                        //字段名统一
                        childEntityMapProperty.setAppointedDataType(unionEntityProperty.getOutputDataType());//数据类型不一定一致（比如flex是字符、定长是date等）
                        newUnionEntityChildProperties.add(childEntityMapProperty);
                        propertyMap.put(unionBasePropertyName, childEntityMapProperty);                           // 名称修改过的放到内存集合中
                        baseRelatedPropertyMap.put(unionBasePropertyName, childEntityMapProperty);
                        if(childEntityMapProperty.isPkProperty()){
                             // A union property backed by a child key property is marked
                             // unremovable.
                             unionEntityProperty.addExtensionData("unionPropUnRemovable", "true");
                        }
                        continue;
                    }
                    // 3.父表中的字段在子表中没有找到
                    Property newProperty = unionEntityProperty.createCopy();
                    String newPropertyName = newProperty.getName();
                    newProperty.setInvalid4Union(true);
                    newProperty.setRelatedBaseProperty(newPropertyName);                            //设置父表字段关系
                    newUnionEntityChildProperties.add(newProperty);
                    propertyMap.put(newPropertyName, newProperty);                                    // 新建的字段拷贝父字段，命名不变
                    baseRelatedPropertyMap.put(unionBasePropertyName, newProperty);
                }
                // The new list, both name maps and the filter processor all use union-side names,
                // so child filters are resolved against the renamed properties.
                childEntity.setProperties(newUnionEntityChildProperties);
                entityFixContext.updateLocalPropMap(propertyMap);
                entityFixContext.updateRelatedPropMap(baseRelatedPropertyMap);
                filterProcessor.processFilterItem(unionEntity, childEntity, propertyMap);
            }
        }
    }



    // 预处理计算字段
    private void parseUnionCalcProperty(){
        // Skips unions whose sub context is already flagged as having all calculated properties
        // fixed. removeIllegalUnionProperty sets that flag in the extract scene after running the
        // same FormulaHelper.handleAll.
        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        for(UnionEntity unionEntity : unionEntities){
            SubUnionEntityContext context = fixContext.getSubContext(unionEntity.getName());
            if(!context.isAllCalPropFixed()){
                FormulaHelper.handleAll(unionEntity.getProperties(), context.getLocalPropMap());
            }
        }
    }

    // 将上层合并表的筛选条件及其依赖字段同步到下层合并表
    private void syncParentUnionFilterAndProps() {

        // Not done in datamodeling. For each union with a parent union, it copies the parent's
        // filter properties and their dependencies into this union and its children, then ANDs
        // copies of the parent's filters onto this union's own filters.
        if(fixContext.getFixScene() == BoxFixScene.datamodeling){
            return ;
        }

        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        for(UnionEntity unionEntity: unionEntities){
            String parentUnionName = unionEntity.getParentName();
            if(StringUtils.isEmpty(parentUnionName)){
                continue;
            }
            //子表-字段 + 子表-字段-依赖字段（如果字段是计算字段）
            List<Property> dependencyPropCopySet = collectAndCopyFilterDependencyProps(parentUnionName);
            List<FilterItem> filterItemsCopyFromParent = makeFilterCopy(parentUnionName);
            pushDownParentFilterItemProperty(parentUnionName, dependencyPropCopySet, unionEntity);
            // makeFilterCopy returns null when the parent has no filters, so nothing is appended
            // then.
            if(null != filterItemsCopyFromParent && filterItemsCopyFromParent.size() > 0){
                List<FilterItem> oldFilterItems = unionEntity.getFilters();
                oldFilterItems = FilterItem.appendFilterItem(oldFilterItems, filterItemsCopyFromParent, FilterItem.LogicOp.AND);
                unionEntity.setFilters(oldFilterItems);
            }
        }
    }

    /**
     * Appends _1, _2 and so on until the name is not a key of the map. Example: with "amt" and
     * "amt_1" present, "amt" becomes "amt_2". The new name is not added to the map here, so the
     * caller must register it, which the callers do through addNewProp or addProperty. The index
     * restarts at 1 on each call.
     */
    private void renameIfRepeat(Property property, Map<String, Property> propertyMap) {
        int index = 1;
        String rawPropName = property.getName();
        String  propName = rawPropName;
        while(propertyMap.containsKey(propName)){
            propName = rawPropName + "_" + index;
            index ++;
        }
        property.setName(propName);
    }

    // 将父表的筛选字段写在Union属性里面  和 对应的子表里面
    private void pushDownParentFilterItemProperty(String parentUnionName, List<Property> dependencyPropSet, UnionEntity childUnionEntity) {
        // collectAndCopyFilterDependencyProps returns null when the parent union has no filters.
        if(null == dependencyPropSet || dependencyPropSet.isEmpty()){
            return ;
        }
        SubUnionEntityContext parentUnionContext = fixContext.getSubContext(parentUnionName);
        SubUnionEntityContext childUnionContext = fixContext.getSubContext(childUnionEntity.getName());
        for(Property parentBasePropCopy : dependencyPropSet) {
            if(CustomPropertyWhitePaper.isInWhitePaper(parentBasePropCopy.getName())){//白名单内的列不做处理
                continue;
            }
            //第一步：查找父表字段在父表各子表中对应的字段
            Map<String, Property> mappingProperties = parentUnionContext.findMappingProperty(parentBasePropCopy.getName());
            //第二步：将父表字段复制放进子表union中，重命名防止重复
            renameIfRepeat(parentBasePropCopy, childUnionContext.getLocalPropMap());
            // The copy goes into both the child union's property list and its context, so later
            // renames in this loop see the name as taken.
            childUnionEntity.getProperties().add(parentBasePropCopy);    //能到这一步的字段只有筛选字段及其依赖字段
            childUnionContext.addNewProp(parentBasePropCopy);
            //第三步：将子表对应父表字段依赖属性的字段copy放进去
            for(Map.Entry<String, Property> entry : mappingProperties.entrySet()){
                String parentEntityName = entry.getKey();
                Property parentEntityMapProp = entry.getValue();
                Entity childEntity = childUnionContext.findEntityByParentName(parentEntityName);
                //下层合并表中可能找不到对应的实体表
                if(null == childEntity){
                   continue;
                }
                EntityFixContext entityFixContext = childUnionContext.getEntityFixContext(childEntity.getName());
                Property copyProp = parentEntityMapProp.createCopy();
                copyProp.setRelatedBaseProperty(parentBasePropCopy.getName());//设置子字段关系
                renameIfRepeat(copyProp, entityFixContext.getLocalPropMap());
                childEntity.getProperties().add(copyProp);
                entityFixContext.addProperty(copyProp);
            }
        }
    }

    /**
     * Keeps the parent's filter order and count. Each copy has the source's prediction set on it
     * right after createCopy. Returns null rather than an empty list when the parent union has no
     * filters.
     */
    private List<FilterItem> makeFilterCopy(String unionEntityName){
        UnionEntity parentUnion = fixContext.getUnionEntity(unionEntityName);
        List<FilterItem> parentEntityFilters = parentUnion.getFilters();
        if(null == parentEntityFilters || parentEntityFilters.isEmpty()) {
            return null;
        }
        List<FilterItem> newFilterItems = new ArrayList<FilterItem>(parentEntityFilters.size());
        for(FilterItem parentEntityFilter : parentEntityFilters) {
            FilterItem newFilterItem = parentEntityFilter.createCopy();
            newFilterItem.setPrediction(parentEntityFilter.getPrediction());
            newFilterItems.add(newFilterItem);
        }
        return newFilterItems;
    }

    /**
     * 收集父表筛选字段 + 如果父表筛选字段为计算字段，则收集dependence属性,并复制后返回
     */
    private List<Property> collectAndCopyFilterDependencyProps(String unionEntityName) {
        // Filters whose property is not in the parent's local map are skipped. A calculated filter
        // property also adds its dependency names. The set removes duplicates, so a property used
        // by two filters, or as both a filter and a dependency, is copied once. Example: filters
        // on calculated "ratio" (depends on a, b) and on "a" give three copies: ratio, a and b.
        UnionEntity parentUnion = fixContext.getUnionEntity(unionEntityName);
        List<FilterItem> parentEntityFilters = parentUnion.getFilters();
        if(null == parentEntityFilters || parentEntityFilters.isEmpty()) {
            return null;
        }

        SubUnionEntityContext parentUnionEntityContext = fixContext.getSubContext(unionEntityName);
        //collect all exist parent filterItem property
        Set<String> filterItemDependencePropertyNameSet = new HashSet<String>(parentEntityFilters.size());
        Map<String, Property> parentEntityPropertyMap = parentUnionEntityContext.getLocalPropMap();

        for(FilterItem parentEntityFilter : parentEntityFilters) {
            //parentProperty is not exist, go to next filter
            String newFilterItemPropertyName = parentEntityFilter.getProprety();
            Property parentEntityProperty = parentEntityPropertyMap.get(newFilterItemPropertyName);
            if(parentEntityProperty == null){
                continue;
            }
            //if the property is a calculation, also collect its dependence properties
            if(parentEntityProperty.isCalculation()) {
                Set<String>  parentEntityPropertyDependences = parentEntityProperty.getDependences();
                if(parentEntityPropertyDependences != null && !parentEntityPropertyDependences.isEmpty()){
                    filterItemDependencePropertyNameSet.addAll(parentEntityPropertyDependences);             //dependency property should add to the filter.
                }
            }
            filterItemDependencePropertyNameSet.add(newFilterItemPropertyName);               //filter's key
        }
        // Names come from a HashSet, so the copies are not in filter order.
        List<Property> propertyCopies = new ArrayList<Property>(10);
        // 复制父表字段并标记为invalidForParent
        for(String parentPropName : filterItemDependencePropertyNameSet) {
            Property parentEntityProperty = parentEntityPropertyMap.get(parentPropName);
            Property newProperty = parentEntityProperty.createCopy();
            // Each copy is marked invalidForParent before being pushed down.
            newProperty.setInvalidForParent(true);
            propertyCopies.add(newProperty);
        }
        return propertyCopies;
    }

    /**
     * 需要在所有子表中都不存在，才认为它被删除处理
     */
    private void removeNotExistedUnionEntityPropertyOnExtract() {
        // Unlike the datamodeling and preview path, this uses getRelatedBasePropNames rather than
        // the exclude-unexisted variant. Within each union, a property survives when any single
        // child relates to it.
        List<UnionEntity> unionEntities = fixContext.getUnionEntities();
        for(UnionEntity unionEntity : unionEntities){
            List<Entity> children = unionEntity.getChildren();
            Set<String> allUnionEntityChildPropertyNameSet = new HashSet<String>();
            SubUnionEntityContext subUnionEntityContext = fixContext.getSubContext(unionEntity.getName());
            for(Entity entity : children){
                EntityFixContext entityFixContext = subUnionEntityContext.getEntityFixContext(entity.getName());
                allUnionEntityChildPropertyNameSet.addAll(entityFixContext.getRelatedBasePropNames());
            }
            removeIllegalUnionProperty(unionEntity, allUnionEntityChildPropertyNameSet, subUnionEntityContext);
        }
    }

    /**
     * Works in two passes. First, properties that are not calculated and that no child relates to
     * are removed from the union list and from the sub context, while calculated ones are set
     * aside. Then, if any calculated property exists, formulas are handled against the
     * already-pruned local map, the all-fixed flag is set, and calculated properties now reported
     * as formula-invalid are removed too. Example: with x, y and c = x + y and only x in the
     * children, y goes first; then c is removed if handleAll marks it invalid.
     */
    private void removeIllegalUnionProperty(UnionEntity unionEntity, Set<String> allUnionEntityChildPropertyNameSet, SubUnionEntityContext subUnionEntityContext) {
        List<Property> propsRemoved = new ArrayList<Property>();
        List<Property>  unionEntityProperties =  unionEntity.getProperties();
        Iterator<Property> propIt = unionEntityProperties.iterator();
        List<Property> calcProperties = new ArrayList<Property>();
        while(propIt.hasNext()){
            Property property = propIt.next();
            if(property.isCalculation()){
                calcProperties.add(property);
                continue;
            }
            if(!allUnionEntityChildPropertyNameSet.contains(property.getName())){
                propIt.remove();
                propsRemoved.add(property);
            }
        }
        //2. update pedigree context
        subUnionEntityContext.removeProps(propsRemoved);
        // The list is reused to gather the second batch of removals, the formula-invalid
        // calculated properties.
        propsRemoved.clear();
        if(!calcProperties.isEmpty()){
            FormulaHelper.handleAll(unionEntityProperties, subUnionEntityContext.getLocalPropMap());
            subUnionEntityContext.setAllCalPropFixed(true);
            Iterator<Property> iterator = unionEntityProperties.iterator();
            while(iterator.hasNext()){
                Property property = iterator.next();
                if(property.isCalculation() && property.isFormulaInvalid()){
                    iterator.remove();
                    propsRemoved.add(property);
                }
            }
        }
        subUnionEntityContext.removeProps(propsRemoved);
    }

    /**
     * Every entity of every group is checked, including ones already marked missing. A permission
     * failure skips the support check for that entity. Only these two exception types become error
     * info; any other exception leaves the method.
     */
    private void checkEntityPermission() {
        List<FixedEntityGroup> entityGroups = fixContext.getFixedEntityGroups();
        AbstractDataSourceDomain sourceDomain = fixContext.getDataSourceDomain();
        for(FixedEntityGroup entityGroup : entityGroups) {
            List<Entity> innerEntities = entityGroup.getEntities();
            for(Entity entity : innerEntities) {
                try {
                    //检测权限
                    sourceDomain.checkEntityPermission(this.qingContext, entity);
                    //检测ORM支持问题
                    sourceDomain.checkSupportQingAnalysis(this.qingContext, entity);
                } catch (NoEntityPermissionException e) {
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.NOTEXISTUSERAUTHORITY);
                    errorInfo.setErrorDesc(e.getMessage());
                    entity.setErrorInfo(errorInfo);
                }catch(EntityNotSupportQingAnalysisException e){
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.BIZMETANOTSUPPORT);
                    errorInfo.setErrorDesc(e.getMessage());
                    entity.setErrorInfo(errorInfo);
                }
            }
        }
    }

    /**
     * 校验表及子表是否存在，不存在的设置TABLENOTEXIST错误信息
     */
    private void checkEntityExisted() {
        // A group without a design-time data object marks all its entities as missing, with the
        // entity alias put in place of "#1" in the localized message. Otherwise, an entity whose
        // parent in the group is marked missing inherits that state. An entity whose associate
        // name has no live entity is marked missing on its own. The parent's state is visible only
        // if the parent came earlier in the group's list.
        List<FixedEntityGroup> entityGroups = fixContext.getFixedEntityGroups();

        //表(和对应的子表)的校验
        for(FixedEntityGroup entityGroup : entityGroups) {
            List<Entity> innerEntities = entityGroup.getEntities();
            DesigntimeDataObject designtimeDataObject = entityGroup.getDesigntimeDataObject();
            //设计态数据对象不存在 - 表+子表 合并提示
            if(null == designtimeDataObject) {
                String msg = EntityErrorState.TABLENOTEXIST.getI18n(qingContext);
                List<Entity> entities = entityGroup.getEntities();
                for (Entity entity : entities) {
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.TABLENOTEXIST);
                    String errorMsg = msg.replace("#1", entity.getAlias());
                    errorInfo.setErrorDesc(errorMsg);
                    entity.setErrorInfo(errorInfo);
                }
                continue;
            }

            //父表不存在时子表同样提示不存在
            for(Entity entity : innerEntities){
                String parentEntityName = entity.getParentName();
                if(null != parentEntityName){
                    Entity parentEntity = entityGroup.getEntityByName(parentEntityName);
                    EntityErrorState errorState = EntityErrorHelper.getErrorState(parentEntity);
                    if(errorState == EntityErrorState.TABLENOTEXIST) {
                        EntityErrorInfo errorInfo = new EntityErrorInfo(errorState);
                        String msg = errorState.getI18n(qingContext);
                        String errorMsg = msg.replace("#1", entity.getAlias());
                        errorInfo.setErrorDesc(errorMsg);
                        entity.setErrorInfo(errorInfo);
                        continue;
                    }
                }
                //关联实体不存在 - 子表单独提示
                Entity live = designtimeDataObject.getEntityByAssosiateName(entity.getAssociateName());
                if(null == live){
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.TABLENOTEXIST);
                    String msg = EntityErrorState.TABLENOTEXIST.getI18n(qingContext);
                    String errorMsg = msg.replace("#1", entity.getAlias());
                    errorInfo.setErrorDesc(errorMsg);
                    entity.setErrorInfo(errorInfo);
                }
            }
        }
    }

    /**
     * In extract, the domain is called with true and the properties it returns are also dropped
     * from the entity's fix context. In datamodeling and preview it is called with false and the
     * return value is ignored. live may be null here.
     */
    private void doSyncWithLiveEntity(Entity local, Entity live) {
        BoxFixScene fixScene = fixContext.getFixScene();
        AbstractDataSourceDomain sourceDomain = fixContext.getDataSourceDomain();
        switch (fixScene) {
            case extract:
                List<Property> removed = sourceDomain.fixLocalEntityPropertyFromLive(local, live, true);
                EntityFixContext bizEntityFixContent = fixContext.getBizEntityFixContext(local.getName());
                bizEntityFixContent.removeEntityProps(removed);
                break;
            case datamodeling:
            case preview:
                sourceDomain.fixLocalEntityPropertyFromLive(local, live, false);
                break;
        }
    }


    /**
     * Every entity is synced, even one whose live entity is null. fixEntityExtension runs only
     * when a live entity was found.
     */
    private void syncCurrentEntityFromLiveEntityMeta() {
        List<FixedEntityGroup> entityGroups = fixContext.getFixedEntityGroups();
        AbstractDataSourceDomain dataSourceDomain = fixContext.getDataSourceDomain();
        for(FixedEntityGroup entityGroup : entityGroups) {
            List<Entity> innerEntities = entityGroup.getEntities();
            for(Entity entity : innerEntities) {
                Entity liveEntity = entityGroup.getLiveEntity(entity.getAssociateName());
                doSyncWithLiveEntity(entity, liveEntity);
                if(null != liveEntity) {
                    dataSourceDomain.fixEntityExtension(qingContext, entity, entityGroup.getDesigntimeDataObject());
                }
            }
        }
    }

}
