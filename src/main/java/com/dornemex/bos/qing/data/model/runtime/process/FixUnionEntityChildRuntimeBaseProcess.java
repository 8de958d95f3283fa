/*
 * Rebuilds the property list of each child entity of a union entity when neither the union entity
 * nor its children have column-to-row properties. For each child, doFixEntityChild walks the union
 * properties in order. Calculated properties are copied, other properties are matched to a child
 * property through the related-base key map and renamed in place, and unmatched ones become copies
 * flagged invalid for the union. The new list replaces the child's properties, and the name map is
 * passed to the inherited filterProcessor.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度表不含有列转行属性的联合表的处理
 */
public class FixUnionEntityChildRuntimeBaseProcess extends AbstractFixUnionEntityChildProcessor {

    public FixUnionEntityChildRuntimeBaseProcess(BoxFixScene fixScene) {
        super(fixScene);
    }

    @Override
    protected void doFixEntityChild(UnionEntity unionEntity) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        List<Entity> unionEntityChildren = unionEntity.getChildren();

        // Each child gets its own list and name map. Child properties that match no union property
        // are dropped from the child.
        for (Entity unionEntityChild : unionEntityChildren) {
            List<Property> newUnionEntityChildProperties = new ArrayList<>();
            Map<String, Property> unionEntityChildPropertyMap = new HashMap<>();

            /*
             *	把分支子表的字段分别与联合表的字段建立关系。
             *	大体可以分为3种情况。
             *	1、分支表有联合表所有字段（相同或不相同的都有可能）
             *	2、分支表有相同的字段，联合表的字段所关联的relatedBaseProperty字段存在于分支表
             *	3、分支表没有对应联合表的字段，复制联合表字段并标记为无效
             */

            Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(
                    unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());

            // Example: with union properties [A, calc C, B] and child keys {B}, the child gets an
            // invalid copy of A, then a copy of C, then its own B property renamed to B, in that
            // order.
            for (Property unionEntityProperty : unionEntityProperties) {
                if (unionEntityProperty.isCalculation()) {
                    Property newProperty = unionEntityProperty.createCopy();
                    unionEntityChildPropertyMap.put(newProperty.getName(), newProperty);
                    newUnionEntityChildProperties.add(newProperty);
                    continue;
                }

                String unionEntityPropertyName = unionEntityProperty.getName();
                Property unionEntityChildProperty = unionEntityChildRelatedBasePropertyMap.get(unionEntityPropertyName);
                if (unionEntityChildProperty != null) {
                    unionEntityChildProperty.setName(unionEntityPropertyName);
                    // Unlike the column-to-row processor, this uses the union property's output
                    // data type as the child's appointed data type.
                    unionEntityChildProperty.setAppointedDataType(unionEntityProperty.getOutputDataType());
                    unionEntityChildProperty.setHide(unionEntityProperty.isHide());
                    newUnionEntityChildProperties.add(unionEntityChildProperty);
                    unionEntityChildPropertyMap.put(unionEntityPropertyName, unionEntityChildProperty);
                } else {
                    Property newProperty = unionEntityProperty.createCopy();
                    String newPropertyName = newProperty.getName();
                    newProperty.setInvalid4Union(true);
                    // The invalid copy points its related base property at its own name.
                    newProperty.setRelatedBaseProperty(newPropertyName);
                    newUnionEntityChildProperties.add(newProperty);
                    unionEntityChildPropertyMap.put(newPropertyName, newProperty);
                }
            }

            unionEntityChild.setProperties(newUnionEntityChildProperties);

            //处理维度表过滤项
            filterProcessor.processFilterItem(unionEntity, unionEntityChild, unionEntityChildPropertyMap);
        }
    }
}
