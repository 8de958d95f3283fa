/*
 * Rebuilds the property list of each child entity of a union entity when the union entity or any
 * of its children has column-to-row properties. doFixEntityChild first collects two things from
 * the union entity: its exposed column-to-row properties and the union properties that its
 * column-to-row definitions use. For each child it then collects the child's own column-to-row
 * outputs and the child properties they consume. It walks the union properties in order and
 * matches each one to a child property, a child column-to-row output, a union column-to-row
 * property or an invalid copy. The rebuilt list replaces the child's properties, and a name map is
 * passed to the inherited filterProcessor.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.util.PropertyNameKeySelector;
import com.dornemex.bos.qing.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.bos.qing.util.MapUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度表含有列转行属性的联合表的处理
 */
public class FixUnionChildEntityProcess4ColToRow extends AbstractFixUnionEntityChildProcessor {

    /**
     * The class holds no fields of its own, so each doFixEntityChild call starts from fresh maps
     * and lists.
     */
    public FixUnionChildEntityProcess4ColToRow(BoxFixScene fixScene) {
        super(fixScene);
    }

    @Override
    protected void doFixEntityChild(UnionEntity unionEntity) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        List<Entity> unionEntityChildren = unionEntity.getChildren();

        // Both maps are built once per union entity and shared by every child. The first holds
        // each union column-to-row field-name and field-value property by name. The second maps
        // each name used by a union column-to-row definition to the union property of that name.
        Map<String, Property> unionEntityColToRowPropertyMap = this.collectUnionEntityColumnToRowProperty(unionEntity);//暴露的列转行属性
        Map<String, Property> unionEntityColToRowUsedPropertyMap = this.collectUnionEntityColumnToRowUsedProperties(unionEntity);//对应子表列转行属性

        // Each child is rebuilt on its own. Matched properties are the child's own objects,
        // renamed in place, while unmatched ones are fresh copies.
        for (Entity unionEntityChild : unionEntityChildren) {
            List<Property> newUnionEntityChildProperties = new ArrayList<>();
            Map<String, Property> unionEntityChildPropertyMap = new HashMap<>();
            // Child properties are keyed by PropertyRelatedBaseKeySelector and looked up by union
            // property name, so a child property matches when that selector's key equals a union
            // property name.
            Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());

            //子表列转行涉及到的属性
            List<Property> childEntityColToRowUsedPropertyList = new ArrayList<Property>(16);
            //子表列转行属性
            List<Property> childEntityColToRowPropertyList = new ArrayList<Property>(16);
            //子表列转行则表示有列转行。暴露的是主表的列转行属性。
            this.collectChildEntityColumnToRowUsedProperty(unionEntityChild, childEntityColToRowUsedPropertyList, childEntityColToRowPropertyList);
            // Keyed by PropertyNameKeySelector, so a union property can still be matched by the
            // name of a child column-to-row output when the related-base lookup finds nothing.
            Map<String, Property> childEntityColToRowPropertyMap = MapUtils.collectionToMap(childEntityColToRowPropertyList, new PropertyNameKeySelector());

            // Makes sure the child's column-to-row input properties are added once per child, by
            // whichever branch below reaches them first, and not once for every matching union
            // property.
            boolean isAlreadyAddColumnToRowProperty = false;
            for (Property unionEntityProperty : unionEntityProperties) {
                // Calculated union properties are copied under their own name with no child
                // lookup, so every child carries each formula property.
                if (unionEntityProperty.isCalculation()) {
                    Property newProperty = unionEntityProperty.createCopy();
                    unionEntityChildPropertyMap.put(newProperty.getName(), newProperty);
                    newUnionEntityChildProperties.add(newProperty);
                    continue;
                }
                String unionEntityPropertyName = unionEntityProperty.getName();

                // Example: with union properties [A, B] and child keys {A}, A takes this branch. B
                // falls through to the column-to-row lookups and, if both miss, becomes an invalid
                // copy.
                Property unionEntityChildProperty = unionEntityChildRelatedBasePropertyMap.get(unionEntityPropertyName);

                if (unionEntityChildProperty != null) {
                    // The used-property map can hold null values for names that are not union
                    // properties, and this not-null test treats those as absent. Passing true lets
                    // a hidden union property mark the child property as input-only.
                    if (unionEntityColToRowUsedPropertyMap.get(unionEntityPropertyName) != null) {
                        setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                    } else {
                        setUnionEntityChildProperty(false, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                    }

                    //如果当前正常列拥有对应的列转行字段映射(或者是当前子表的某个列转行字段是当前正常列的的列转行配置), 则将列转行的字段加入到联合表属性, 这样能保证其他分支中对应的的列转行字段(可能找不到或者可能无对应字段映射)也能暴露正确的列转行字段
                    String relatedBaseProp = unionEntityChildProperty.getRelatedBaseProperty();
                    // The first matched child property with a non-blank related base property
                    // triggers this. Every column-to-row input of the child is then hidden and
                    // added to the list under its own name.
                    if (StringUtils.isNotBlank(relatedBaseProp) && !isAlreadyAddColumnToRowProperty) {
                        for (Property childColumnToRowProperty : childEntityColToRowUsedPropertyList) {
                            childColumnToRowProperty.setHide(true);//输入字段不用暴露, 需要设置为隐藏
                            // The property is passed as both source and target, so it keeps its
                            // own name and type. Because it was just hidden, it also receives the
                            // input-only extension flags.
                            setUnionEntityChildProperty(true, childColumnToRowProperty, childColumnToRowProperty, childColumnToRowProperty.getName(), newUnionEntityChildProperties, unionEntityChildPropertyMap);
                        }
                        isAlreadyAddColumnToRowProperty = true;
                    }
                } else {
                    // When there is no related-base match, the child's own column-to-row outputs
                    // are tried by name.
                    unionEntityChildProperty = childEntityColToRowPropertyMap.get(unionEntityPropertyName);//子表列转行属性
                    if (unionEntityChildProperty != null) {
                        setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                        if(!isAlreadyAddColumnToRowProperty){
                            for (Property childColumnToRowProperty : childEntityColToRowUsedPropertyList) {
                                // Each child input property keeps its own name but takes the
                                // current union property's data type and hide flag. It gets the
                                // input-only flags only when that union property is hidden.
                                setUnionEntityChildProperty(true, unionEntityProperty, childColumnToRowProperty, childColumnToRowProperty.getName(), newUnionEntityChildProperties, unionEntityChildPropertyMap);
                            }
                            isAlreadyAddColumnToRowProperty = true;
                        }
                    } else {
                        // This is the last lookup. On a match, the union entity's column-to-row
                        // property object is placed in this child's list and renamed and retyped
                        // in place, so several children can hold the same object.
                        unionEntityChildProperty = unionEntityColToRowPropertyMap.get(unionEntityPropertyName);//列转行
                        if (unionEntityChildProperty != null) {
                            setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                        } else {
                            // Nothing in the child matches, so a copy of the union property is
                            // flagged invalid for the union and its related base property points
                            // at its own name.
                            Property newProperty = unionEntityProperty.createCopy();
                            String newPropertyName = newProperty.getName();
                            newProperty.setInvalid4Union(true);
                            newProperty.setRelatedBaseProperty(newPropertyName);
                            newUnionEntityChildProperties.add(newProperty);
                            unionEntityChildPropertyMap.put(newPropertyName, newProperty);
                        }
                    }
                }
            }

            // The child's list now follows the union property order, with column-to-row inputs
            // inserted where they were first triggered. Child properties that never matched are
            // dropped.
            unionEntityChild.setProperties(newUnionEntityChildProperties);

            // Union column-to-row properties go into the map only, after the list is set. The
            // filter processor can then resolve them without the child exposing them. Entries
            // built above with the same names are overwritten.
            unionEntityChildPropertyMap.putAll(unionEntityColToRowPropertyMap);
            //处理维度表过滤项
            filterProcessor.processFilterItem(unionEntity, unionEntityChild, unionEntityChildPropertyMap);
        }
    }

    /**
     * 收集联合表所暴露的列转行属性
     */
    private Map<String, Property> collectUnionEntityColumnToRowProperty(UnionEntity unionEntity) {
        // Keys are property names, and a later property with an existing name replaces the earlier
        // entry. The map is empty when the union entity has no column-to-row definitions.
        Map<String, Property> unionEntityColToRowPropertyMap = new HashMap<String, Property>();
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();

        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                Property fieldNameProperty = columnToRowProperty.getFieldNameProperty();
                unionEntityColToRowPropertyMap.put(fieldNameProperty.getName(), fieldNameProperty);
                List<Property> fieldValueProperties = columnToRowProperty.getFieldValueProperties();
                int size = fieldValueProperties.size();
                for (int j = 0; j < size; j++) {
                    Property fieldValueProperty = fieldValueProperties.get(j);
                    unionEntityColToRowPropertyMap.put(fieldValueProperty.getName(), fieldValueProperty);
                }
            }
        }
        return unionEntityColToRowPropertyMap;
    }

    /**
     * 收集联合表所暴露的列转行属性对应子表中的字段信息
     */
    private Map<String, Property> collectUnionEntityColumnToRowUsedProperties(UnionEntity unionEntity) {
        Map<String, Property> unionEntityColToRowUsedPropertyMap = new HashMap<String, Property>();
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();

        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                List<Property> unionProperties = unionEntity.getProperties();
                // Maps union properties by name. A used name with no union property of that name
                // stores a null value in the result.
                Map<String, Property> unionEntityPropertyMap = MapUtils.collectionToMap(unionProperties, new PropertyNameKeySelector());
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                List<String> columnToRowUsedPropertyNames = columnToRowProperty.getUsedColumnToRowPropertyNames();
                if (columnToRowUsedPropertyNames != null && columnToRowUsedPropertyNames.size() > 0) {
                    for (String colToRowUsedPropertyName : columnToRowUsedPropertyNames) {
                        unionEntityColToRowUsedPropertyMap.put(colToRowUsedPropertyName, unionEntityPropertyMap.get(colToRowUsedPropertyName));
                    }
                }
            }
        }
        return unionEntityColToRowUsedPropertyMap;
    }

    /**
     * 收集子表中的列转行属性对应的字段信息
     *
     * @param childEntity                         子表
     * @param childEntityColToRowUsedPropertyList 输出,列转行使用到的子表属性
     * @param childEntityColToRowPropertyList     输出,子表列转行属性
     */
    private void collectChildEntityColumnToRowUsedProperty(Entity childEntity, List<Property> childEntityColToRowUsedPropertyList,List<Property> childEntityColToRowPropertyList) {
        // Used names are looked up among the child's current properties. Names with no such
        // property are skipped.
        Map<String, Property> childEntityAllPropertyMap = MapUtils.collectionToMap(childEntity.getProperties(), new PropertyNameKeySelector());
        List<ColumnToRowProperty> columnToRowProperties = childEntity.getColumnToRowProperties();

        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                // The field-name and field-value outputs of every definition are appended to the
                // output list in definition order.
                childEntityColToRowPropertyList.add(columnToRowProperty.getFieldNameProperty());
                childEntityColToRowPropertyList.addAll(columnToRowProperty.getFieldValueProperties());

                List<String> usedColumnToRowPropertyNames = columnToRowProperty.getUsedColumnToRowPropertyNames();
                int size = usedColumnToRowPropertyNames.size();

                for (int j = 0; j < size; j++) {
                    String propertyName = usedColumnToRowPropertyNames.get(j);
                    Property property = childEntityAllPropertyMap.get(propertyName);
                    if (property != null) {
                        property.setHide(true);//被列转行使用到的属性,输入字段不暴露
                        // Marks the property as a column-to-row input rather than an output. This
                        // happens before any union property matching.
                        property.addExtensionData("isInputProp",true);
                        property.addExtensionData("isOutPutProp",false);
                        childEntityColToRowUsedPropertyList.add(property);
                    }
                }
            }
        }
    }

    /**
     * 按联合表属性设置子表属性，并加入新的子表属性列表和映射
     */
    private void setUnionEntityChildProperty(boolean isNeedUpdateProOutputStatus, Property unionEntityProperty, Property unionEntityChildProperty, String unionEntityPropertyName, List<Property> newUnionEntityChildProperties, Map<String, Property> unionEntityChildPropertyMap){
        // The input-only flags are only ever added, never cleared. They are added only when the
        // caller passes true and the union property is hidden.
        if(isNeedUpdateProOutputStatus && unionEntityProperty.isHide()){
            unionEntityChildProperty.addExtensionData("isInputProp",true);
            unionEntityChildProperty.addExtensionData("isOutPutProp",false);
        }
        // Renames the child property object in place and copies the union property's appointed
        // data type and hide flag. It then records the property in both the new list and the name
        // map.
        unionEntityChildProperty.setName(unionEntityPropertyName);
        unionEntityChildProperty.setAppointedDataType(unionEntityProperty.getAppointedDataType());
        unionEntityChildProperty.setHide(unionEntityProperty.isHide());
        newUnionEntityChildProperties.add(unionEntityChildProperty);
        unionEntityChildPropertyMap.put(unionEntityPropertyName, unionEntityChildProperty);
    }

}
