/*
 * Contract for handlers of single sheet XML elements, plus the element and attribute names they
 * use. T_ELEMENT and T_ATTR share the text "t", but one names an element and the other an
 * attribute.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface IElementHandler{

    //单元格
    String C_ELEMENT = "c";
    //单元格值
    String V_ELEMENT = "v";
    //行
    String ROW_ELEMENT = "row";
    //inline string 的文本
    String T_ELEMENT = "t";
    //合并单元格
    String M_ELEMENT = "mergeCell";
    //单元格位置属性
    String R_ATTR = "r";
    //单元格样式
    String S_ATTR = "s";
    //单元格类型
    String T_ATTR = "t";
    
    
    void handleStart(Attributes attributes,Excel07SaxReaderContext context) throws SAXException;
    
    void handleEnd(Excel07SaxReaderContext context) throws SAXException;

    /**
     * May be called several times for one element, once per piece of character data.
     */
    void handleElementContent(String content,Excel07SaxReaderContext context) throws SAXException;
    
    String getElementFlag();
}
