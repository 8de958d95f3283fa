/*
 * Collects, for each column name, the set of type names reported by the cells of the data rows. It
 * skips the header and stops the read with InterruptedSAXException once a row past limitRow
 * arrives. Column names come from the index map built beforehand, and a column seen only with
 * empty cells maps to an empty set.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.exception.file.sax.InterruptedSAXException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

import com.google.common.collect.Maps;

/**
 * 行的对应列的数据类型结果收集处理器
 */
public class ColumnTypeHandler implements IRowDataHandler<Map<String,Set<String>>>{
    
    private int limitRow = 50;
    
    private Map<Integer,String> colIndexAndNameMap;
    
    /**
     * key列名，val不同数据类型
     */
    private Map<String, Set<String>> columnTypeMap = Maps.newHashMap();

    /**
     * @param colIndexAndNameMap 已经完善好的列字段名
     * @param limitRow 读取的行数上限，-1表示不限制
     */
    public ColumnTypeHandler(Map<Integer,String> colIndexAndNameMap, int limitRow){
        this.colIndexAndNameMap = colIndexAndNameMap;
        this.limitRow = limitRow;
    }
    
    @Override
    public void handle(int rowNum, List<CellInfo> cells) throws SAXException {
        if(rowNum == HEADER_ROW_NUM){
            return;
        }
        // With limitRow 50, rows 2 to 50 are collected and row 51 stops the read; a limit of -1
        // never stops it.
        if(rowNum > limitRow && limitRow != -1){
            throw new InterruptedSAXException();
        }
        for (CellInfo cellInfo : cells) {
            int col = cellInfo.getCol();
            String colName = colIndexAndNameMap.get(col);
            Set<String> colTypeSets = getOrCreateColTypeSets(colName);
            String type = cellInfo.getDataTypeClassName();
            // Empty cells report null and add nothing, so a column holding 12 and 1.5 gets
            // {java.lang.Long, java.lang.Double}.
            if(null != type){
                colTypeSets.add(type);
            }
        }
    }

    private Set<String> getOrCreateColTypeSets(String colName) {
        Set<String> colTypeSets = columnTypeMap.get(colName);
        if(null == colTypeSets){
            colTypeSets = new HashSet<String>();
            columnTypeMap.put(colName, colTypeSets);
        }
        return colTypeSets;
    }

    @Override
    public Map<String, Set<String>> getHandleResult() {
        return columnTypeMap;
    }
}
