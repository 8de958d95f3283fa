/*
 * Processes a union entity at runtime and returns whether it should be deleted. process runs the
 * column-to-row processor on the union entity, runs FixEntityProcess on each child, and drops
 * children marked for deletion. It collects the names provided by the surviving children and the
 * column-to-row definitions. If any children remain, it passes child errors and missing properties
 * up to the union entity, prunes union properties, and then rebuilds the children through the
 * processor chosen by fixUnionEntityChildProcess.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 运行期阶段，处理联合表实体。
 */
public class FixUnionEntityProcess implements EntityFixProcessable<UnionEntity> {

    private FixEntityProcess entityProcess;

    private FixUnionEntityIllegalPropertyRuntimeProcess fixUnionEntityIllegalPropertyProcess;

    private FixEntityColumnToRowProcess columnToRowProcess;

    private BoxFixScene fixScene;

    /**
     * All three helper processors are created once here and reused by every process call with the
     * same scene.
     */
    public FixUnionEntityProcess(QingContext qingContext, Box box, BoxFixScene boxFixScene) {
        this.fixScene = boxFixScene;

        this.entityProcess = new FixEntityProcess(qingContext, box, boxFixScene);
        this.fixUnionEntityIllegalPropertyProcess = new FixUnionEntityIllegalPropertyRuntimeProcess(boxFixScene);
        this.columnToRowProcess = new FixEntityColumnToRowProcess(boxFixScene);
    }

    @Override
    public boolean process(FixAbstractEntityProcess abstractEntityProcess, UnionEntity unionEntity, Map<String, AbstractSource> sourcesMap, Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String,
            AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity) {
        // A null entity returns true, the same result as an entity to delete.
        if (unionEntity == null) {
            return true;
        }

        boolean isDeleteEntity = false;

        // Collects the names a union property may keep: column-to-row field names and values here,
        // and the related-base keys of every surviving child below.
        Set<String> allUnionEntityChildPropertyNameSet = new HashSet<String>();

        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            this.columnToRowProcess.process(unionEntity);
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                allUnionEntityChildPropertyNameSet.addAll(columnToRowProperty.getFieldValueNames());
                allUnionEntityChildPropertyNameSet.add(columnToRowProperty.getFieldNameProperty().getName());
            }
        }

        // 处理联合表的子实体
        List<Entity> unionEntityChildren = unionEntity.getChildren();

        // An iterator is needed because children marked for deletion are removed from the union
        // entity's own list while it is being walked.
        Iterator<Entity> unionEntityChildrenIterator = unionEntityChildren.iterator();

        while (unionEntityChildrenIterator.hasNext()) {
            Entity unionEntityChild = unionEntityChildrenIterator.next();

            boolean isDeleteEntityChild = entityProcess.process(abstractEntityProcess, unionEntityChild, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);

            if (!isDeleteEntityChild) {
                // Keys come from PropertyRelatedBaseKeySelector, the same keying the child
                // processors use to match union property names.
                Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());
                allUnionEntityChildPropertyNameSet.addAll(unionEntityChildRelatedBasePropertyMap.keySet());

            } else {
                unionEntityChildrenIterator.remove();
            }
        }

        // When no child is left, the entity is flagged for deletion and neither pruning nor child
        // rebuilding runs.
        if (unionEntityChildren.isEmpty()) {
            isDeleteEntity = true;
        } else {
            // 依次检验，如果存在子表的表属性已失效，则联合表的表属性也失效
            for (Entity entity : unionEntityChildren) {
                EntityErrorInfo entityErrorInfo = entity.getErrorInfo();
                // Any child with error info marks the whole union entity. That child's properties
                // are then not checked for missing entries.
                if (entityErrorInfo != null) {
                    unionEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.UNIONENTITY_CHILDTABLE_HAVE_PROBLEM));
                } else {
                    List<Property> properties = entity.getProperties();
                    for (Property property : properties) {
                        // A missing child property flags the union property of the same name, if
                        // one exists.
                        if (property.isNotExisted()) {
                            Property unionEntityProperty = findUnionEntityPropertyByName(unionEntity, property.getName());
                            if (unionEntityProperty != null) {
                                unionEntityProperty.setNotExisted(true);
                            }
                        }
                    }
                }
            }

            // 处理联合表的表属性
            this.fixUnionEntityIllegalPropertyProcess.process(unionEntity, allUnionEntityChildPropertyNameSet);

            fixUnionEntityChildProcess(unionEntity);
        }
        return isDeleteEntity;
    }

    /**
     * Linear search that returns the first property whose name equals propertyName, or null.
     * Objects.equals lets a null name match a null argument.
     */
    private Property findUnionEntityPropertyByName(UnionEntity unionEntity, String propertyName) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        for (Property property : unionEntityProperties) {
            if (Objects.equals(property.getName(), propertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * 按是否含有列转行属性选择处理器，处理联合表的维度子表
     */
    private void fixUnionEntityChildProcess(UnionEntity unionEntity) {
        AbstractFixUnionEntityChildProcessor entityChildProcessor = null;
        List colToRows = unionEntity.getColumnToRowProperties();
        List<Entity> childEntities = unionEntity.getChildren();
        boolean childEntityHasCol2Row = false;

        // The loop stops at the first child that has a non-empty column-to-row list.
        for(Entity childEntity : childEntities){
            List<ColumnToRowProperty> col2RowProperties = childEntity.getColumnToRowProperties();
            if(CollectionUtils.isNotEmpty(col2RowProperties)){
                childEntityHasCol2Row = true;
                break;
            }
        }

        // The column-to-row processor is used when either the union entity or any child has
        // column-to-row definitions. Otherwise the base processor is used.
        if ((null != colToRows && colToRows.size() > 0) || childEntityHasCol2Row) {
            entityChildProcessor = new FixUnionChildEntityProcess4ColToRow(fixScene);
        } else {
            entityChildProcessor = new FixUnionEntityChildRuntimeBaseProcess(fixScene);
        }

        entityChildProcessor.fixUnionEntityChild(unionEntity);
    }

}
