/*
 * Builds the column list for an XML source in one SAX pass. An element counts as a column when it
 * is closed inside the record path (as judged by XmlParseDataModel.needReadRecord) and held
 * non-blank text. Columns are numbered 0, 1, 2 in the order first seen, and later repeats are
 * ignored. The map is read through getColIndexNameMap after parsing and stays null if no element
 * was started.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlColIndexNameHandler extends DefaultHandler {
    /**
     * Stack of open element names, root first. It is pushed in startElement and popped in
     * endElement, so it names the current path.
     */
    private List<String> levelList = new ArrayList<String>(10);//用于记录层级
    private String[] xPath;
    Map<Integer,String> colIndexNameMap;
    /**
     * Set by non-blank text and cleared at every end tag. Only an element whose text since the
     * previous end tag was non-blank counts as a field.
     */
    private boolean isFieldNode = false;

    public XmlColIndexNameHandler(String[] xPath){
        this.xPath = xPath;
    }

    public Map<Integer,String> getColIndexNameMap(){
        return colIndexNameMap;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        levelList.add(qName);

        if (colIndexNameMap == null){
            colIndexNameMap = new HashMap<Integer, String>();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String value = new String(ch, start, length).trim();
        if(!StringUtils.isEmpty(value)){
            isFieldNode = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Checked before the pop, so levelList still ends with the closing element. Example: a
        // record holding name then age gives {0=name, 1=age}.
        if(XmlParseDataModel.needReadRecord(levelList,xPath) && isFieldNode){
            if(!colIndexNameMap.values().contains(qName)){
                colIndexNameMap.put(colIndexNameMap.size(), qName);
            }
        }
        if(!levelList.isEmpty()) {
            levelList.remove(levelList.size()-1);
        }
        isFieldNode = false;
    }
}
