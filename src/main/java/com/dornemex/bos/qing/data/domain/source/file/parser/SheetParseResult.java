/*
 * Holds one sheet's parse output. Only the sheet name is set at construction. The column maps,
 * merged cells, total count and filters stay null until their setters run, and each getter returns
 * the stored reference as is.
 */
package com.dornemex.bos.qing.data.domain.source.file.parser;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表示一个Sheet文件的解析结果，包括Sheet的名称、数据列类型映射、列索引与列名映射信息。
 */
public class SheetParseResult {
    private String sheetName;
    /**
     * Each key maps to a set of type-name strings, so one key can carry several types at once.
     */
    private Map<String, Set<String>> colTypeMap;
    private Map<Integer, String> colIndexNameMap;
    private Map<String, MergeCellRange> mergeCells;//合并单元格映射
    /**
     * Boxed Integer that stays null until setTotalCount runs, so unboxing it before then fails.
     */
    private Integer totalCount;
    private List<FilterItem> filters;

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, MergeCellRange> getMergeCells() {
        return mergeCells;
    }

    public void setMergeCells(Map<String, MergeCellRange> mergeCells) {
        this.mergeCells = mergeCells;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * The sheet name has no setter, so the value given here holds for the object's whole life.
     */
    public SheetParseResult(String sheetName) {
        this.sheetName = sheetName;
    }

    public Map<String, Set<String>> getColTypeMap() {
        return colTypeMap;
    }

    public void setColTypeMap(Map<String, Set<String>> colTypeMap) {
        this.colTypeMap = colTypeMap;
    }

    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }

}
