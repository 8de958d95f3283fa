/*
 * One row of the column-to-row setting: a field name plus an ordered list of string settings. It
 * is stored as a ColumnToRowPropertyItem element with a fieldName attribute and one PropertyValue
 * child per setting. toXml and fromXml mirror each other, and toString renders the row as text.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColumnToRowPropertyItem {
    // 该行对应的字段名
    private String fieldName;

    // 对应每个字段的设置
    private List<String> propertyValues;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getPropertyValues() {
        return propertyValues;
    }

    public IXmlElement toXml() {
        IXmlElement columnToRowPropertyItemNode = XmlUtil.createNode("ColumnToRowPropertyItem");
        columnToRowPropertyItemNode.setAttribute("fieldName", fieldName);

        //PropertyValuesNode
        if (CollectionUtils.isNotEmpty(propertyValues)) {
            IXmlElement propertyValuesNode = XmlUtil.createNode("PropertyValues");
            for (String propertyValue : propertyValues) {
                IXmlElement propertyValueNode = XmlUtil.createNode("PropertyValue");
                // A null setting still gets its own PropertyValue node, just without the value
                // attribute, so the list keeps its length and positions.
                if (propertyValue != null) {
                    propertyValueNode.setAttribute("value", propertyValue);
                }
                propertyValuesNode.addChild(propertyValueNode);
            }
            columnToRowPropertyItemNode.addChild(propertyValuesNode);
        }
        return columnToRowPropertyItemNode;
    }

    /**
     * PropertyValues may be missing, since toXml omits it when the list is empty; it is then
     * read back as an empty list.
     */
    public void fromXml(IXmlElement columnToRowPropertyItemElement) throws ModelParseException {
        fieldName = columnToRowPropertyItemElement.getAttribute("fieldName");
        IXmlElement propertyValuesElement = columnToRowPropertyItemElement.getChild("PropertyValues");
        if (propertyValuesElement == null) {
            propertyValues = new ArrayList<String>();
            return;
        }
        List<IXmlElement> propertyValuesChildren = propertyValuesElement.getChildren();
        propertyValues = new ArrayList<String>(propertyValuesChildren.size());
        Iterator<IXmlElement> propertyValuesIterator = propertyValuesChildren.iterator();
        while (propertyValuesIterator.hasNext()) {
            IXmlElement propertyValueElement = propertyValuesIterator.next();
            // Values are read in child order, one per PropertyValue node, so list positions match
            // the written order.
            String value = propertyValueElement.getAttribute("value");
            propertyValues.add(value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sPropertyValues = new StringBuilder();
        // Settings are joined with commas inside braces, so [a, b] becomes {a,b}. With no
        // settings, the propertyValues part is empty.
        if (CollectionUtils.isNotEmpty(propertyValues)) {
            sPropertyValues.append("{")
                    .append(StringUtils.join(',', propertyValues))
                    .append("}");
        }

        return "ColumnToRowPropertyItem{" +
                "fieldName=" + fieldName +
                ", propertyValues=" + sPropertyValues +
                '}';
    }
}
