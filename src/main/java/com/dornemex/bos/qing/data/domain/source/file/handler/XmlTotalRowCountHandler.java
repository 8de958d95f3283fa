/*
 * Counts how many rows a full SAX pass yields after filtering. Text of column elements named in
 * colIndexNameMap is gathered into row by column name. When the record wrapper closes, row is
 * passed to the file source domain's filterRow, and the number of rows returned is added to
 * rowCount. getRowCount reports that count once parsing ends, and nothing else is kept.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTotalRowCountHandler extends DefaultHandler {
    private List<String> levelList = new ArrayList<String>(10);
    private int rowCount;
    private int recordIndex = -1;
    /**
     * True once text was stored for the current column element; reset at each element start on the
     * record path.
     */
    private boolean appendText;
    private String[] xPath;
    private IRuntimeFilter iRuntimeFilter;
    private RuntimeEntity runtimeEntity;
    private Map<String, String> row = new HashMap<String, String>();
    /**
     * Scratch result handed to filterRow; its contents are not read here.
     */
    private ResultContent rc = new ResultContent();
    private Map<Integer,String> colIndexNameMap;
    private XmlParseDataModel xmlParseDataModel;

    public XmlTotalRowCountHandler(RunningTimeParams params, String[] xPath, Map<Integer,String> colIndexNameMap,
                                   XmlParseDataModel xmlParseDataModel){
        this.runtimeEntity = params.getRuntimeEntity();
        this.iRuntimeFilter = params.getRuntimeFilter();
        this.xPath = xPath;
        this.colIndexNameMap = colIndexNameMap;
        this.xmlParseDataModel = xmlParseDataModel;
    }

    public int getRowCount(){
        return rowCount;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        levelList.add(qName);
        if(XmlParseDataModel.needReadRecord(levelList,xPath)){
            // Non-column elements on the record path get -1, so characters ignores their text.
            recordIndex = colIndexNameMap.containsValue(qName) ? XmlParseDataModel.getKey(colIndexNameMap,qName) : -1;
            appendText = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(recordIndex>-1) {
            String nodeText = new String(ch, start, length);
            // Text chunks of one element are joined, and a repeated column keeps only its last value.
            String previous = appendText ? row.get(colIndexNameMap.get(recordIndex)) : null;
            row.put(colIndexNameMap.get(recordIndex), previous == null ? nodeText : previous + nodeText);
            appendText = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (XmlParseDataModel.isRecordWrapTag(levelList, xPath)) {
                List<Map<String, Object>> rowValueList = xmlParseDataModel.getFileSourceDomain().
                        filterRow(rowCount + 1, row, iRuntimeFilter, runtimeEntity, rc);
                if (CollectionUtils.isNotEmpty(rowValueList)) {
                    rowCount += rowValueList.size();
                }
                row.clear();
            }else if(XmlParseDataModel.needReadRecord(levelList,xPath)){
                // Closing a column stops capture, so text between columns is not stored.
                recordIndex = -1;
            }
        }finally {
            // Popped in finally so a throwing filter does not leave the path one level too deep.
            if(!levelList.isEmpty()) {
                levelList.remove(levelList.size()-1);
            }
        }
    }
}
