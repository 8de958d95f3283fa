/*
 * Converts every data row of the sheet and writes it to the data source writer held by the
 * running-time params. Each row first checks whether the request was interrupted; convertAndFilter
 * may then split it into several rows or return null entries for filtered ones. With a progress
 * processor, each row is counted and the read stops at the processor's data limit. Checked
 * exceptions from writing are wrapped as SAX exceptions so they can pass out through the parser
 * callbacks.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.bos.qing.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class FullExtractRowContentHandler extends RowContentHandler{
    private ProgressProcessor progressProcessor;
    
    private ServerRequestInvokeContext serverRequestInvokeContext;
    
    
    public FullExtractRowContentHandler(RunningTimeParams runningTimeParams,ProgressProcessor progressProcessor,Map<Integer,String> colIndexAndNameMap){
        super(runningTimeParams,colIndexAndNameMap);
        this.progressProcessor = progressProcessor;
        // Captured once at construction and reused for the interrupt check on every data row.
        serverRequestInvokeContext = ServerRequestInvokeContext.get();
    }
    
    @Override
    public void handle(int rowNum, List<CellInfo> cells) throws SAXException {
        if(rowNum == HEADER_ROW_NUM ){
            // 表头行不作为数据处理
            return;
        }
        try {
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }
        // Subtracting the header row number makes row 2 of the sheet data row 1.
        List<Object[]> convertedDataList = convertAndFilter(rowNum - HEADER_ROW_NUM, cells);
        if(CollectionUtils.isNotEmpty(convertedDataList)){
            //转换后可能拆分成多行
            for (Object[] convertedDatas : convertedDataList) {
                if(null != convertedDatas){//被过滤掉的行为null，不写入
                    if(null != progressProcessor ){
                        dealWithProgress(convertedDatas);
                        continue;
                    }
                    writeToFile(convertedDatas);
                }
            }
        }
    }
    
    private void dealWithProgress(Object[] convertedDatas) throws SAXException{
        // The row is counted before the limit check, so the row that reaches the limit is counted
        // but not written, and writeOneRow is not called for it.
        progressProcessor.dealOneRow();
        if(progressProcessor.isDataLimit()){
            throw new InterruptedSAXException(); 
        }
        writeToFile(convertedDatas);
        progressProcessor.writeOneRow();
    }
    
    private void writeToFile(Object[] convertedDatas) throws SAXException{
        try {
            runningTimeParams.getDataSourceWriter().writeData(convertedDatas);
        } catch (DataSourcePersistenceException e) {
            throw new DataSourceExceptionSAXException(e);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }
    }
}
