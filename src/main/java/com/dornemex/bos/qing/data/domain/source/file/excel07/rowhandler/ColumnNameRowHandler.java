/*
 * Builds the map from column index to column name by reading at most the first 50 rows. Row 1
 * supplies header names, which get a numeric suffix when repeated, and empty headers get "column"
 * plus the index. Later rows only add such default names for columns the header lacked. At row 50
 * the handler throws InterruptedSAXException to end the read, and getHandleResult then returns the
 * map.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

import com.google.common.collect.Maps;

/**
 * 行的SAX处理器，取字段名,为提升计算速度只取前50行
 */
public class ColumnNameRowHandler implements IRowDataHandler<Map<Integer,String>>{
    // col index => colName
    private Map<Integer,String> colIndexAndNameMap = Maps.newHashMap();
    // 字段名的上限搜索行数
    public static final int CAL_COL_READ_ROW_SIZE = 50;
    
    @Override
    public void handle(int rowNum, List<CellInfo> cells) throws SAXException {
        if(rowNum > CAL_COL_READ_ROW_SIZE){
            return;
        }
        // 先找出本行最后一个有值的列
        int maxNotEmptyCol = 0;// 用于保证所有有值的列都有列名
        for (CellInfo cellInfo : cells) {
            if(!StringUtils.isEmpty(cellInfo.getStringValue())){
                maxNotEmptyCol = Math.max(maxNotEmptyCol, cellInfo.getCol());
            }
        }
        // step 2 根据上面获得的最大列值，有值已经结束的地方不要列名。
        for (CellInfo cellInfo : cells) {
            int thisCol = cellInfo.getCol();
            // Example: header cells id, empty, name and empty at columns 1 to 4 give a maximum of
            // 3, so column 2 becomes "column2" and column 4 gets no name.
            if(thisCol <= maxNotEmptyCol){
                this.handleCell(cellInfo,rowNum);
            }
        }
        // Thrown only after row 50 is processed, so that row still contributes names.
        if(rowNum == CAL_COL_READ_ROW_SIZE){
            // 抛出异常,文件读取中断
            throw new InterruptedSAXException();
        }
    }
    
    private void handleCell(CellInfo cellInfo,int rowNum){
        int thisCol = cellInfo.getCol();
        if(rowNum == HEADER_ROW_NUM){
            if(StringUtils.isEmpty(cellInfo.getStringValue())){
                // 表头为空，使用默认列名
                colIndexAndNameMap.put(thisCol, getEmptyColName(thisCol));
            }else{
                // 表头有值，处理重名
                colIndexAndNameMap.put(thisCol, this.getIndexedColName(cellInfo.getStringValue()));
            }
        }else{
            // 非表头行，为缺少列名的列补充默认列名
            this.addEmptyCol(thisCol);
        }
    }

    private void addEmptyCol(int col) {
        if (!colIndexAndNameMap.containsKey(col)) {
            colIndexAndNameMap.put(col, getEmptyColName(col));
        }
    }

    @Override
    public Map<Integer,String> getHandleResult() {
        return colIndexAndNameMap;
    }

    /**
     * 用于解决多个列名重复的问题
     * @param originalName
     * @return
     */
    private String getIndexedColName(String originalName) {
        originalName = originalName.replaceAll("[\t\r\n]+", " ");
        int index = 0;
        String indexName = originalName;
        while(colIndexAndNameMap.containsValue(indexName)){
            index++;
            // Example: three headers "a" become "a", "a_1" and "a_2".
            indexName = (originalName + "_" + index);
        }
        
        // Tabs and line breaks are replaced before the duplicate check.
        return indexName;
    }
    
    private String getEmptyColName(int thisCol) {
        return "column" + thisCol;
    }
    

}
