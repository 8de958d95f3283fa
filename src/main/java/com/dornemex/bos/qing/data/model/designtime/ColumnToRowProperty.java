/*
 * Holds a field-name property, a list of value properties and a list of rows, each naming a field
 * with string settings, and moves them to and from a ColumnToRowProperty XML element. toXml writes
 * each part only when present, and fromXml accepts each part missing. Accessors flatten the rows'
 * settings, or the value properties' names, into new lists. getProperty looks a name up across the
 * field-name property and the value properties.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ColumnToRowProperty {
    private Property fieldNameProperty;    //生成的新字段名属性
    private List<Property> fieldValueProperties;    // 生成的新字段值属性列表
    private List<ColumnToRowPropertyItem> columnToRowPropertyItems;    //多行数据

    public Property getFieldNameProperty() {
        return fieldNameProperty;
    }

    public List<Property> getFieldValueProperties() {
        return fieldValueProperties;
    }

    public List<ColumnToRowPropertyItem> getColumnToRowPropertyItems() {
        return columnToRowPropertyItems;
    }

    /**
     * Concatenates the rows' settings in row order, keeping duplicates. For example, rows with [a,
     * b] and [c] give [a, b, c]; a null or empty row list gives an empty list.
     */
    public List<String> getUsedColumnToRowPropertyNames() {
        List<String> resultList = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(columnToRowPropertyItems)) {
            for (ColumnToRowPropertyItem columnToRowPropertyItem : columnToRowPropertyItems) {
                resultList.addAll(columnToRowPropertyItem.getPropertyValues());
            }
        }
        return resultList;
    }

    /**
     * Returns a new list of the value properties' names in list order, empty when there are none.
     */
    public List<String> getFieldValueNames() {
        List<String> resultList = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(fieldValueProperties)) {
            for (Property property : fieldValueProperties) {
                resultList.add(property.getName());
            }
        }
        return resultList;
    }

    public IXmlElement toXml() {
        IXmlElement root = XmlUtil.createNode("ColumnToRowProperty");
        //fieldNamePropertyNode
        if (fieldNameProperty != null) {
            IXmlElement fieldNamePropertyNode = XmlUtil.createNode("FieldNameProperty");
            fieldNamePropertyNode.addChild(fieldNameProperty.toXml());
            root.addChild(fieldNamePropertyNode);
        }

        //fieldValuePropertiesNode
        if (CollectionUtils.isNotEmpty(fieldValueProperties)) {
            IXmlElement fieldValuePropertiesNode = XmlUtil.createNode("FieldValueProperties");
            for (Property fieldValueProperty : fieldValueProperties) {
                IXmlElement element = fieldValueProperty.toXml();
                fieldValuePropertiesNode.addChild(element);
            }
            root.addChild(fieldValuePropertiesNode);
        }

        //ColumnToRowPropertyItemsNode
        if (CollectionUtils.isNotEmpty(columnToRowPropertyItems)) {
            IXmlElement columnToRowPropertyItemsNode = XmlUtil.createNode("ColumnToRowPropertyItems");
            for (ColumnToRowPropertyItem columnToRowPropertyItem : columnToRowPropertyItems) {
                columnToRowPropertyItemsNode.addChild(columnToRowPropertyItem.toXml());
            }
            root.addChild(columnToRowPropertyItemsNode);
        }
        return root;
    }

    public void fromXml(IXmlElement columnToRowPropertyElement) throws ModelParseException {
        IXmlElement nodeFieldNameProperty = columnToRowPropertyElement.getChild("FieldNameProperty");
        // When the node is absent, fieldNameProperty keeps its previous value, which is null on a
        // new instance.
        if (nodeFieldNameProperty != null) {
            for (Iterator<IXmlElement> iterator = nodeFieldNameProperty.getChildren().iterator(); iterator.hasNext();) {
                IXmlElement nodeProperty = iterator.next();
                fieldNameProperty = new Property();
                fieldNameProperty.fromXml(nodeProperty);
                break;      //只取第一个子节点
            }
        }

        IXmlElement fieldValuePropertiesElement = columnToRowPropertyElement.getChild("FieldValueProperties");
        // A missing FieldValueProperties node reads as no children, so the list becomes empty
        // rather than null; the rows below are handled the same way.
        List<IXmlElement> fieldValuePropertiesChildren = fieldValuePropertiesElement == null
                ? new ArrayList<IXmlElement>() : fieldValuePropertiesElement.getChildren();
        Iterator<IXmlElement> fieldValuePropertiesIterator = fieldValuePropertiesChildren.iterator();
        fieldValueProperties = new ArrayList<Property>(fieldValuePropertiesChildren.size());
        while (fieldValuePropertiesIterator.hasNext()) {
            IXmlElement fieldValueNameElement = fieldValuePropertiesIterator.next();
            Property property = new Property();
            property.fromXml(fieldValueNameElement);
            fieldValueProperties.add(property);
        }

        IXmlElement columnToRowPropertyItemsElement = columnToRowPropertyElement.getChild("ColumnToRowPropertyItems");
        List<IXmlElement> columnToRowPropertyItemsChildren = columnToRowPropertyItemsElement == null
                ? new ArrayList<IXmlElement>() : columnToRowPropertyItemsElement.getChildren();
        columnToRowPropertyItems = new ArrayList<ColumnToRowPropertyItem>(columnToRowPropertyItemsChildren.size());
        Iterator<IXmlElement> columnToRowPropertyItemsIterator = columnToRowPropertyItemsChildren.iterator();
        while (columnToRowPropertyItemsIterator.hasNext()) {
            IXmlElement columnToRowPropertyItemElement = columnToRowPropertyItemsIterator.next();
            ColumnToRowPropertyItem columnToRowPropertyItem = new ColumnToRowPropertyItem();
            columnToRowPropertyItem.fromXml(columnToRowPropertyItemElement);
            columnToRowPropertyItems.add(columnToRowPropertyItem);
        }
    }

    @Override
    public String toString() {
        // columnToRowPropertyItems
        StringBuilder sColumnToRowPropertyItems = new StringBuilder();
        if (CollectionUtils.isNotEmpty(columnToRowPropertyItems)) {
            sColumnToRowPropertyItems.append("[");
            for (ColumnToRowPropertyItem columnToRowPropertyItem : columnToRowPropertyItems) {
                // Rows are appended back to back with no separator between them.
                sColumnToRowPropertyItems.append(columnToRowPropertyItem.toString());
            }
            sColumnToRowPropertyItems.append("]");
        }

        // fieldValueProperties
        StringBuilder sFieldValueProperties = new StringBuilder();
        if (CollectionUtils.isNotEmpty(fieldValueProperties)) {
            sFieldValueProperties.append("[");
            for (Property property : fieldValueProperties) {
                sFieldValueProperties.append(property.getName()).append(",");
            }
            // Drops the trailing comma left by the loop: names x and y build "[x,y," and end as
            // "[x,y]".
            sFieldValueProperties = sFieldValueProperties.delete(sFieldValueProperties.length() - 1, sFieldValueProperties.length());
            sFieldValueProperties.append("]");
        }

        // fieldNameProperty is dereferenced here, so it must be set before toString is called.
        return "ColumnToRowProperty{" +
                "fieldNameProperty=" + fieldNameProperty.getName() +
                ", fieldValueProperties=" + sFieldValueProperties.toString() +
                ", columnToRowPropertyItems=" + sColumnToRowPropertyItems.toString() +
                '}';
    }

    /**
     * Checks the field-name property first, then the value properties in order, and returns the
     * first name match or null. propName and fieldNameProperty must be non-null, since both are
     * dereferenced before the loop.
     */
    public Property getProperty(String propName) {
        if (propName.equals(fieldNameProperty.getName())) {
            return fieldNameProperty;
        }
        for (Property property : fieldValueProperties) {
            if (property.getName().equals(propName)) {
                return property;
            }
        }
        return null;
    }
}
