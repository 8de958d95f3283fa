/*
 * Wraps a map of enum keys to values and converts it to and from an Enums element that holds one
 * Enum child per entry.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * bos枚举对象结构
 */
public class EnumValue {
    private Map<String,String> enumValue;
    public EnumValue(Map<String,String> enumValue){
        this.enumValue=enumValue;
    }
    public Map<String,String> getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(Map<String,String> enumValue) {
        this.enumValue = enumValue;
    }

    public IXmlElement toXml(){
        IXmlElement elements=XmlUtil.createNode("Enums");
        // Children are written in the map's iteration order.
        for(Map.Entry<String, String> entry :enumValue.entrySet()){
            IXmlElement element=XmlUtil.createNode("Enum");
            element.setAttribute("key", entry.getKey());
            element.setAttribute("value", entry.getValue());
            elements.addChild(element);
        }
        return elements;
    }
    
    /**
     * Adds entries to the map given at construction without clearing it first. A repeated key
     * keeps the last value, and a null map throws NullPointerException.
     */
    public void fromXml(IXmlElement node){
        Iterator<IXmlElement> itEnums = node.getChildren().iterator();
        while(itEnums.hasNext()){
            IXmlElement nodeEnum = itEnums.next();
            String key = nodeEnum.getAttribute("key");
            String value = nodeEnum.getAttribute("value");
            enumValue.put(key,value);
        }
    }

}
