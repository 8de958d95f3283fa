/*
 * Reads XML records with SAX and emits them as output rows. Text of column elements named in
 * colIndexNameMap is gathered into row by column name. When the record wrapper closes, row goes
 * through the file source domain's filterRow, and each resulting row is converted by
 * AbstractDataSourceDomain.getOutputData. Converted rows are then either added to the preview
 * result, up to topN, or written to dataSourceWriter. progressProcessor, when present, counts rows
 * and can stop writing at a data limit; results are read with getResultContent after parsing.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each record into a row, filters it, and either keeps up to topN
 * preview rows or writes every output row to the data source writer.
 */
public class XmlTopNRowHandler extends DefaultHandler {
    private List<String> levelList = new ArrayList<String>(10);
    private int rowCount;
    private int recordIndex = -1;
    private String[] xPath;
    private int topN;
    private boolean isPreview;
    private IRuntimeFilter iRuntimeFilter;
    private RuntimeEntity runtimeEntity;
    private IDataSourceWriter dataSourceWriter;
    private ProgressProcessor progressProcessor;
    /**
     * Values of the current record by column name; cleared after each record.
     */
    private Map<String, String> row = new HashMap<String, String>(16);
    /**
     * Scratch result passed to filterRow; callers read resultContent instead.
     */
    private ResultContent rc = new ResultContent();
    private Map<Integer,String> colIndexNameMap;
    private XmlParseDataModel xmlParseDataModel;
    /**
     * Text of the element opened last. A new builder is made at each start tag and emptied at
     * every end tag.
     */
    private StringBuilder characters;
    private ResultContent resultContent = new ResultContent();

    public XmlTopNRowHandler(RunningTimeParams params, ProgressProcessor processor, 
                             String[] xPath, Map<Integer,String> colIndexNameMap,
                             XmlParseDataModel xmlParseDataModel){
        this.topN = params.getTopN();
        this.isPreview = params.isPreview();
        this.runtimeEntity = params.getRuntimeEntity();
        this.iRuntimeFilter = params.getRuntimeFilter();
        this.dataSourceWriter = params.getDataSourceWriter();
        this.progressProcessor = processor;
        this.xPath = xPath;
        this.colIndexNameMap = colIndexNameMap;
        this.xmlParseDataModel = xmlParseDataModel;
    }

    public ResultContent getResultContent(){
        return resultContent;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Preview stops reading new elements once topN rows are held; end tags still pop
        // levelList, hence the empty check later.
        if(resultContent.getPreviewResult().size()>=topN && isPreview){
            return;
        }
        levelList.add(qName);
        if(XmlParseDataModel.needReadRecord(levelList,xPath)){
            // Only column elements on the record path get an index. Others set -1, so their text
            // is not stored.
            recordIndex = colIndexNameMap.containsValue(qName) ? XmlParseDataModel.getKey(colIndexNameMap,qName) : -1;
        }
        characters = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        characters.append(new String(ch,start,length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A column seen twice in one record keeps both values joined by a comma: <c>a</c><c>b</c>
        // gives "a,b".
        if(recordIndex>-1) {
            String value = characters.toString();
            if(row.get(colIndexNameMap.get(recordIndex)) != null){
                value = row.get(colIndexNameMap.get(recordIndex)) + "," + value;
            }
            row.put(colIndexNameMap.get(recordIndex),value);
        }
        try {
            if (XmlParseDataModel.isRecordWrapTag(levelList, xPath)) {
                // Outside preview, once the data limit is reached the record is dropped. The
                // return still runs the finally block, so the path and text buffer stay in step.
                if (!isPreview && progressProcessor != null && progressProcessor.isDataLimit()) {
                    row.clear();
                    return;
                }
                rowCount++;
                // filterRow returns a list, so one record can yield several rows or none; an empty
                // result emits nothing.
                List<Map<String, Object>> rowValueList = xmlParseDataModel.getFileSourceDomain().filterRow(rowCount + 1, row, iRuntimeFilter, runtimeEntity, rc);
                if (CollectionUtils.isNotEmpty(rowValueList)) {
                    for(Map<String, Object> rowValue : rowValueList){
                        Object[] objects =
                                AbstractDataSourceDomain.getOutputData(rowValue, runtimeEntity, isPreview);
                        // dealOneRow counts each filtered row, in preview too, before the topN
                        // check.
                        if (progressProcessor!= null){
                            progressProcessor.dealOneRow();
                        }
                        if (isPreview) {
                            // Stops at topN even partway through one record's rows.
                            if(resultContent.getPreviewResult().size()>=topN){
                                break;
                            }
                            resultContent.addPreviewResult(objects);
                        } else {
                            dataSourceWriter.writeData(objects);
                            if (progressProcessor != null){
                                progressProcessor.writeOneRow();
                                if (progressProcessor.isDataLimit()){
                                    // Leaves this record's rows; later records are skipped
                                    // once the limit is reached.
                                    break;
                                }
                            }
                        }
                    }
                }
                row.clear();
            }else if(XmlParseDataModel.needReadRecord(levelList,xPath)){
                // At a column's end tag, text that comes before the next column is not stored.
                recordIndex = -1;
            }
        } catch (DataSourcePersistenceException e) {
            // endElement declares only SAXException, so checked failures from writing or
            // interruption are rethrown unchecked and end the parse.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }finally {
            if(!levelList.isEmpty()) {
                levelList.remove(levelList.size()-1);
            }
            // Empties the buffer so text after this end tag starts fresh.
            characters.setLength(0);
        }
    }
}
