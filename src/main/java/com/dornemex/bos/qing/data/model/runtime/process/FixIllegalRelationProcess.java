/*
 * Drops relations whose endpoints can no longer be resolved against the current entities. process
 * walks the relation list in place. For each relation it resolves the from-entity by name in the
 * supplied map, then its from-property via filterRelationProperty, then the to-entity and
 * to-property the same way. The first lookup that fails removes the relation. The entity map must
 * already reflect any entity removals, since a name missing from it is what marks a relation for
 * removal.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.TreeProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 剔除不在正确位置的关联关系，对于boxcontract中的关联关系数据进行检查，
 * 如果发现关联关系的fromEntity、fromProperty、toEntity、toProperty
 * 中任意一个不存在，则剔除这条关联关系<br />
 *
 */
public class FixIllegalRelationProcess {

    /**
     * Mutates relations in place; a null or empty list returns at once, so entitysMap is only read
     * when there is at least one relation.
     */
    public static void process(List<Relation> relations, Map<String, AbstractEntity> entitysMap) {

        if (relations == null || relations.isEmpty()) {
            //没有关联关系，直接返回
            return;
        }
        // Removal goes through the iterator so the list can shrink while it is walked; each failed
        // check ends with continue, so a relation is removed at most once.
        Iterator<Relation> removeRelationsIterator = relations.iterator();
        while (removeRelationsIterator.hasNext()) {
            Relation relation = removeRelationsIterator.next();
            AbstractEntity fromEntity = entitysMap.get(relation.getFromEntity());
            //查找fromEntity对应的数据集对象
            if (fromEntity == null) {
                //fromEntity不存在，则删除该节点
                removeRelationsIterator.remove();
                continue;
            }
            // Example: for a relation A.x to B.y where A exists but has no property x, the
            // relation is removed here and B is never looked up.
            Property property = filterRelationProperty(relation.getFromProperty(), fromEntity);
            if (null == property) {
                removeRelationsIterator.remove();
                continue;
            }
            AbstractEntity toEntity = entitysMap.get(relation.getToEntity());
            //查找toEntity对应的数据集对象
            if (toEntity == null) {
                //toEntity不存在，则删除该节点
                removeRelationsIterator.remove();
                continue;
            }
            // The to side is checked only after both from checks pass, with the same property
            // search as the from side.
            property = filterRelationProperty(relation.getToProperty(), toEntity);
            if (null == property) {
                removeRelationsIterator.remove();
            }
        }

    }

    /**
     * Searches in a fixed order and returns the first match: plain properties by exact name, then
     * each column-to-row property, then each tree property; null means no match in any group.
     */
    protected static Property filterRelationProperty(String propName, AbstractEntity entity) {
        List<Property> properties = entity.getProperties();
        for (Property property : properties) {
            if (property.getName().equals(propName)) {
                return property;
            }
        }

        //查找行列交叉属性
        List<ColumnToRowProperty> columnToRowProperties = entity.getColumnToRowProperties();
        // The column-to-row and tree lists may be null, in which case that group is skipped.
        if (null != columnToRowProperties) {
            for (ColumnToRowProperty crp : columnToRowProperties) {
                Property property = crp.getProperty(propName);
                if (null != property) {
                    return property;
                }
            }
        }

        //查找树形属性
        List<TreeProperty> treeProperties = entity.getTreeNodeProperties();
        if (null != treeProperties) {
            for (TreeProperty treeProperty : treeProperties) {
                Property property = treeProperty.getProperty(propName);
                if (null != property) {
                    return property;
                }
            }
        }
        return null;

    }
}
