package com.dornemex.bos.qing.data.domain.source.file;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.util.CellRangeAddress;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

/**
 * Holds what one parse of a source file produced: row counts, column data types, merged cell
 * regions and the raw and filtered rows. Getters return the stored collections themselves, so
 * callers that change them change this result.
 */
public class FileResult {
	private int totalRowCount = 0;// 原始总行数

	/**
	 * Defaults to 100 rows until a caller sets another limit.
	 */
	private int limitRowCount = 100;// 限制行数

	private int columnCount = 0;// 列数

	private int maxColumnCount = 0;

	/**
	 * Starts as an empty map so readers can iterate without a null check, until a setter replaces
	 * it.
	 */
	private Map<String, Map<Integer, Integer>> mergeCells = Maps.newHashMap();// 合并单元格信息
	private Map<String, String> mergeCellsIndex = Maps.newHashMap();// 合并单元格对应下标

	public Map<String, String> getMergeCellsIndex() {
		return mergeCellsIndex;
	}

	public void setMergeCellsIndex(Map<String, String> mergeCellsIndex) {
		this.mergeCellsIndex = mergeCellsIndex;
	}

	/**
	 * Keyed by column; the set gathers every type name seen in that column, and more than one
	 * entry means the column needs a dominant type worked out.
	 */
	private Map<String, Set<String>> columnType = Maps.newHashMap();// 第几列的数据类型
	/**
	 * For a workbook with several sheets this holds one type list per sheet, joined with English
	 * commas.
	 */
	private String cellType;// 单元格类型，考虑到excel多个sheet单元格类型不一样，使用英文逗号拼接

	public Map<String, Set<String>> getColumnType() {
		return columnType;
	}

	public void setColumnType(Map<String, Set<String>> columnType) {
		this.columnType = columnType;
	}

	/**
	 * 获取合并单元格信息
	 * 
	 * @return the mergeCells
	 */
	public Map<String, Map<Integer, Integer>> getMergeCells() {
		return mergeCells;
	}

	/**
	 * 设置合并单元格信息
	 * 
	 * @param mergeCells
	 *            the mergeCells to set
	 */
	public void setMergeCells(Map<String, Map<Integer, Integer>> mergeCells) {
		this.mergeCells = mergeCells;
	}

	/**
	 * @return the maxColumnCount
	 */
	public int getMaxColumnCount() {
		return maxColumnCount;
	}

	/**
	 * @param maxColumnCount
	 *            the maxColumnCount to set
	 */
	public void setMaxColumnCount(int maxColumnCount) {
		this.maxColumnCount = maxColumnCount;
	}

	/**
	 * Starts as an empty outer array rather than null, so a file with no merged regions needs no
	 * null check.
	 */
	private CellRangeAddress[][] addresses = new CellRangeAddress[0][];// 合并单元格
	private List<CellRangeAddress> mergeRegion = Lists.newArrayList();

	public CellRangeAddress[][] getAddresses() {
		return addresses;
	}

	public void setAddresses(CellRangeAddress[][] addresses) {
		this.addresses = addresses;
	}

	/**
	 * @return the mergeRegion
	 */
	public List<CellRangeAddress> getMergeRegion() {
		return mergeRegion;
	}

	/**
	 * @param mergeRegion
	 *            the mergeRegion to set
	 */
	public void setMergeRegion(List<CellRangeAddress> mergeRegion) {
		this.mergeRegion = mergeRegion;
	}

	/**
	 * Keyed by row number. Type detection reads rows 1 to totalRowCount and skips missing keys, so
	 * this map can have gaps.
	 */
	private Map<Integer, Map<String, String>> originalRow = Maps.newHashMap();// 原始行数据

	public void setOriginalRow(Map<Integer, Map<String, String>> originalRow) {
		this.originalRow = originalRow;
	}

	public void setFilteredRow(Map<Integer, Map<String, Object>> filteredRow) {
		this.filteredRow = filteredRow;
	}

	/**
	 * Row values after filter conditions are applied, stored as Objects so converted types can be
	 * kept.
	 */
	private Map<Integer, Map<String, Object>> filteredRow = Maps.newHashMap(); // 过滤条件后的行数据

	private Map<Integer, String> colIndexAndNameMap = Maps.newHashMap();
	
	/**
	 * @param colIndexAndNameMap the colIndexAndNameMap to set
	 */
	public void setColIndexAndNameMap(Map<Integer, String> colIndexAndNameMap) {
		this.colIndexAndNameMap = colIndexAndNameMap;
	}

	/**
	 * @param cellType the cellType to set
	 */
	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	/**
	 * 获取单元格类型，考虑到excel多个sheet单元格类型不一样，使用英文逗号拼接
	 *
	 * @return the cellType
	 */
	public String getCellType() {
		return cellType;
	}

	/**
	 * @return the originalRow
	 */
	public Map<Integer, Map<String, String>> getOriginalRow() {
		return originalRow;
	}

	/**
	 * @return the filteredRow
	 */
	public Map<Integer, Map<String, Object>> getFilteredRow() {
		return filteredRow;
	}

	/**
	 * @return the colIndexAndNameMap
	 */
	public Map<Integer, String> getColIndexAndNameMap() {
		return colIndexAndNameMap;
	}

	private List<String> messages = Lists.newArrayList();

	/**
	 * @return the messages
	 */
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * 获取totalRowCount
	 *
	 * @return the totalRowCount
	 */
	public int getTotalRowCount() {
		return totalRowCount;
	}

	/**
	 * 设置totalRowCount
	 *
	 * @param totalRowCount
	 *            the totalRowCount to set
	 */
	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	/**
	 * 获取limitRowCount
	 *
	 * @return the limitRowCount
	 */
	public int getLimitRowCount() {
		return limitRowCount;
	}

	/**
	 * 设置limitRowCount
	 *
	 * @param limitRowCount
	 *            the limitRowCount to set
	 */
	public void setLimitRowCount(int limitRowCount) {
		this.limitRowCount = limitRowCount;
	}

	/**
	 * 获取columnCount
	 *
	 * @return the columnCount
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * 设置columnCount
	 *
	 * @param columnCount
	 *            the columnCount to set
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

}
