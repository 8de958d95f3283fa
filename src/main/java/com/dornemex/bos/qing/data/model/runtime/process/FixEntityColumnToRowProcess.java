/*
 * Applies column-to-row conversion to an entity's property list and can also undo it. Both
 * instance methods act only in the extract and preview scenes. processProperties hides the source
 * columns and appends the generated name and value columns. Both sides are tagged with isInputProp
 * and isOutPutProp extension data. reFixColumnToRowProperty reverses this by showing the source
 * columns again and removing the generated ones by name.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 列转行处理
 */
public class FixEntityColumnToRowProcess {

    private BoxFixScene boxFixScene;

    public FixEntityColumnToRowProcess(BoxFixScene boxFixScene) {
        this.boxFixScene = boxFixScene;
    }

    public void process(AbstractEntity dmEntity) {
        // In the datamodeling and analysis scenes the entity is left as it is.
        if(boxFixScene == BoxFixScene.extract || boxFixScene == BoxFixScene.preview) {

            List<ColumnToRowProperty> columnToRowProperties = dmEntity.getColumnToRowProperties();
            if (CollectionUtils.isEmpty(columnToRowProperties)) {
                return;
            }

            List<Property> properties = dmEntity.getProperties();
            processProperties(columnToRowProperties, properties);
        }
	}

    public static void processProperties(List<ColumnToRowProperty> columnToRowProperties, List<Property> properties) {
        // An empty or missing list on either side means there is nothing to convert.
        if (CollectionUtils.isEmpty(columnToRowProperties) || CollectionUtils.isEmpty(properties)) {
            return;
        }

        //所有使用到的行列转Property的name
        List<String> usedColumnToRowProperties = new ArrayList<String>();
        //新增的列值字段
        List<Property> addNewProperties = new ArrayList<Property>();
        // Example: a rule that turns columns q1 and q2 into a name column quarter and a value
        // column amount adds q1 and q2 to the used list, and quarter and amount to the new list.
        for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
            usedColumnToRowProperties.addAll(columnToRowProperty.getUsedColumnToRowPropertyNames());
            addNewProperties.add(columnToRowProperty.getFieldNameProperty());
            addNewProperties.addAll(columnToRowProperty.getFieldValueProperties());
        }
        //参与列转行处理的字段必须全部存在
        Set<String> propertyNames = new HashSet<String>(16);
        for(Property property : properties) {
            propertyNames.add(property.getName());
        }
        // If any used column is missing, the method returns before hiding or adding anything, so
        // the conversion is all or nothing.
        for(String colToRowUsedPropertyName : usedColumnToRowProperties) {
            if (!propertyNames.contains(colToRowUsedPropertyName)) {
                return;
            }
        }

        //隐藏并标记使用到的字段，不直接删除
        for (Property property : properties) {
            // Source columns are kept, only hidden and tagged, so reFixColumnToRowProperty can
            // show them again later.
            if(usedColumnToRowProperties.contains(property.getName())) { //使用到的字段是输入参数，也就是原始字段
                property.setHide(true);
                property.addExtensionData("isInputProp", true);
                property.addExtensionData("isOutPutProp", false);
            }
        }

        //处理后新增的字段作为输出字段
        for (Property property : addNewProperties) {
            property.addExtensionData("isInputProp", false);
            property.addExtensionData("isOutPutProp", true);
            // The generated columns go to the end of the list, after all existing properties.
            properties.add(property);
        }

    }

    /**
     * 把列转行处理过的属性恢复
     */
    public void reFixColumnToRowProperty(Entity liveEntity) {
        // Gated on the same scenes as process, so a conversion is only undone where it could have
        // been applied.
        if (boxFixScene == BoxFixScene.extract || boxFixScene == BoxFixScene.preview) {

            List<ColumnToRowProperty> columnToRowProperties = liveEntity.getColumnToRowProperties();
            if (CollectionUtils.isEmpty(columnToRowProperties)) {
                return;
            }

            List<Property> properties = liveEntity.getProperties();

            if (columnToRowProperties == null || properties == null) {
                return;
            }

            List<String> removeColumnToRowPropertyNames = new ArrayList<String>();//列值字段和列名字段
            List<String> recoverColumnToRowUsedPropertyNames = new ArrayList<String>();//列转行使用到的字段
            // Generated columns are matched by name: the name-column property's name plus
            // getFieldValueNames.
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                recoverColumnToRowUsedPropertyNames.addAll(columnToRowProperty.getUsedColumnToRowPropertyNames());
                removeColumnToRowPropertyNames.add(columnToRowProperty.getFieldNameProperty().getName());
                removeColumnToRowPropertyNames.addAll(columnToRowProperty.getFieldValueNames());
            }

            // The iterator's remove is used, so deleting while looping does not break the
            // iteration.
            Iterator<Property> propertyIterator = properties.iterator();
            while (propertyIterator.hasNext()) {
                Property property = propertyIterator.next();

                if(recoverColumnToRowUsedPropertyNames.contains(property.getName())) { //使用到的字段是输入参数，也就是原始字段
                    property.setHide(false);
                    // After undoing, source columns carry true for both the input and the output
                    // flag.
                    property.addExtensionData("isInputProp", true);
                    property.addExtensionData("isOutPutProp", true);
                } else if (removeColumnToRowPropertyNames.contains(property.getName())) {
                    propertyIterator.remove();
                }
            }
        }
    }
}
