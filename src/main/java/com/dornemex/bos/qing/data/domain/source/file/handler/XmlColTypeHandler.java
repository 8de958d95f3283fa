/*
 * Samples value types per column over the records of an XML source. Text of each element named in
 * colIndexNameMap on the record path is trimmed and typed by DataTypeUtils. When the record's
 * wrapping tag closes, those types are merged into the caller's colTypeMap, where each column
 * gathers the set of type class names seen across records. Columns absent from a record count as
 * String, and limitCount caps how many records are sampled.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.bos.qing.data.util.DataTypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlColTypeHandler extends DefaultHandler {
    private List<String> levelList = new ArrayList<String>(10);//用于记录层级
    private int rowCount;
    /**
     * Index of the column element now open, or -1 when text should be ignored.
     */
    private int recordIndex = -1;
    private String[] xPath;
    private int limitCount;
    private Map<Integer,String> colIndexNameMap;
    /**
     * Owned by the caller and changed in place; it holds every type seen per column.
     */
    private Map<String, Set<String>> colTypeMap;
    /**
     * Type of each column in the current record only; cleared after each record.
     */
    private Map<String, String> collectTypeMap = new HashMap<String, String>(16);
    private StringBuilder columnText = new StringBuilder();

    public XmlColTypeHandler(String[] xPath, int limitCount, Map<Integer, String> colIndexNameMap, Map<String, Set<String>> colTypeMap){
        this.xPath = xPath;
        this.limitCount = limitCount;
        this.colIndexNameMap = colIndexNameMap;
        this.colTypeMap = colTypeMap;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A limitCount of zero or less means no limit. Otherwise new elements are ignored once
        // more than limitCount records were counted.
        if(rowCount > limitCount && limitCount >0){
            return;
        }
        levelList.add(qName);
        if(XmlParseDataModel.needReadRecord(levelList,xPath)){
            // Elements on the record path that are not columns get -1, so their text is skipped.
            recordIndex = colIndexNameMap.containsValue(qName) ? XmlParseDataModel.getKey(colIndexNameMap,qName) : -1;
            // Starts a fresh text buffer for the column just opened.
            columnText.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(recordIndex>-1){
            columnText.append(ch, start, length);
            String colName = colIndexNameMap.get(recordIndex);
            String text = columnText.toString().trim();
            String className = DataTypeUtils.getDataTypeClassName(text);
            // The chunks of a column's text so far are typed together, so a text split across
            // several chunks is typed as a whole.
            collectTypeMap.put(colName, className);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            // When the record wrapper closes, missing columns are filled first, so every column of
            // colIndexNameMap gets a type for this record.
            if(XmlParseDataModel.isRecordWrapTag(levelList,xPath)){
                fixColType();
                Iterator<Map.Entry<String, String>> iterator = collectTypeMap.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, String> entry = iterator.next();
                    String colName = entry.getKey();
                    String className = entry.getValue();
                    // Adds to the existing set, so a column whose records yield two different
                    // class names ends with both in its set.
                    if(colTypeMap.containsKey(colName)){
                        colTypeMap.get(colName).add(className);
                    }else{
                        Set<String> classSet = new HashSet<String>();
                        classSet.add(className);
                        colTypeMap.put(colName,classSet);
                    }
                }
                rowCount++;
                collectTypeMap.clear();
            }else if(XmlParseDataModel.needReadRecord(levelList,xPath)){
                // Closing a column element stops text capture, so whitespace between columns is
                // not typed.
                recordIndex = -1;
            }
        }finally {
            // Popped in finally so the path stays in step even if merging throws.
            if(!levelList.isEmpty()) {
                levelList.remove(levelList.size()-1);
            }
        }
    }

    // columns missing from the current record are typed as String
    private void fixColType(){
        // Equal sizes mean every column was seen, so the scan is skipped. Example: with columns
        // {0=name, 1=age} and a record holding only name, age is given java.lang.String.
        if (collectTypeMap.size() != colIndexNameMap.size()) {
            Iterator<String> iterator = colIndexNameMap.values().iterator();
            while (iterator.hasNext()) {
                String colName = iterator.next();
                if (!collectTypeMap.containsKey(colName)) {
                    collectTypeMap.put(colName, "java.lang.String");
                }
            }
        }
    }
}
