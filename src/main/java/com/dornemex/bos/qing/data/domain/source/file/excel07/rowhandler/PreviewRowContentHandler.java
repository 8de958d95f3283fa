/*
 * Fills the preview result with converted data rows until it holds topN rows, then throws
 * InterruptedSAXException to stop the read. Filtered rows come back as null and are not added.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class PreviewRowContentHandler extends RowContentHandler{
    
    public PreviewRowContentHandler(RunningTimeParams runningTimeParams,Map<Integer,String> colIndexAndNameMap){
        super(runningTimeParams,colIndexAndNameMap);
    }
    
    @Override
    public void handle(int rowNum, List<CellInfo> cells) throws SAXException {
        // This check comes before the header test, so a full preview stops the read on the next
        // row of any kind.
        int previewSize = getHandleResult().getPreviewResult().size();
        if(runningTimeParams.getTopN() == previewSize){
            throw new InterruptedSAXException(); 
        }
        if(rowNum == HEADER_ROW_NUM ){
            // 表头行不作为数据处理
            return;
        }
        List<Object[]> convertedDataList = convertAndFilter(rowNum - HEADER_ROW_NUM, cells);
        if(CollectionUtils.isNotEmpty(convertedDataList)){
            //转换后可能拆分成多行
            for (Object[] convertedDatas : convertedDataList) {
                // Checked again for each split row: with topN 3, two rows already held and a row
                // that splits into two, the first part is added and the second stops the read.
                if(runningTimeParams.getTopN() == getHandleResult().getPreviewResult().size()){
                    throw new InterruptedSAXException(); 
                }
                if(null != convertedDatas){//被过滤掉的行为null，不加入预览结果
                    this.getHandleResult().addPreviewResult(convertedDatas);
                }
            }
        }
    }
    
}
