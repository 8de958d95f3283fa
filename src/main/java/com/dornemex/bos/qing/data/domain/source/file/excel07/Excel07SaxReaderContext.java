/*
 * Mutable state shared by the element handlers during one SAX pass: the shared strings and styles
 * tables, the cell being built, the current row's cells and the row handler. Merged ranges are
 * held twice, once as a list in input order and once indexed per covered cell under a "row_col"
 * key, so a cell's range is found with one map lookup.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;

public class Excel07SaxReaderContext {

	/**
	 * Upper bound on cells kept per row, enforced by addNewCell.
	 */
	public static final int MAX_COL_SIZE = 1024;
	
	/**
	 * sharedStringsTable存放共享字符串
	 */
  	private SharedStringsTable sharedStringsTable;
  	/**
  	 * stylesTable获取数据格式(日期或者其他格式)
  	 */
  	private StylesTable stylesTable;
  	/**
  	 * 正在处理的CellInfo
  	 */
  	private CellInfo currentCell;
  	
  	/**
  	 * 用于存放当前行所有值的CellInfo
  	 */
  	private List<CellInfo> currentRowCellList;
  	/**
  	 * 用于存放当前行所有值的CellInfo的处理器
  	 */
  	private IRowDataHandler rowDataHandler;
  	/**
  	 * 合并单元格相关属性
  	 */
  	private Map<String,MergeCellRange> mergeCellRanges= new HashMap<String,MergeCellRange>();
  	
  	/**
  	 * 不重复保存合并单元格
  	 */
  	private List<MergeCellRange> unrepeatedMergeCells = new ArrayList<MergeCellRange>();

	public IRowDataHandler getRowDataHandler() {
		return rowDataHandler;
	}

	public void setRowDataHandler(IRowDataHandler rowDataHandler) {
		this.rowDataHandler = rowDataHandler;
	}

	/**
	 * Must be set before getCell, getColSize or addNewCell run, since they read this list
	 * directly.
	 */
	public void setCurrentRowCellList(List<CellInfo> currentRowCellList) {
		this.currentRowCellList = currentRowCellList;
	}
	
	/**
	 * @param mergeCellRanges
	 * 逐个登记合并单元格范围
	 */
	public void setMergeCellRanges(List<MergeCellRange> mergeCellRanges){
		// A null list leaves both merge collections empty.
		if(null != mergeCellRanges){
			for(MergeCellRange mergeCellRange: mergeCellRanges){
				putNewMergeCell(mergeCellRange);
			}
		}
	}
	
	public Map<String,MergeCellRange> getMergeCellRanges(){
		return this.mergeCellRanges;
	}
	
	/**
	 * @param range
	 * 将范围内的每个单元格以 "行_列" 为key映射到该合并范围
	 */
	public void putNewMergeCell(MergeCellRange range){
		//保存没有重复的对象到list
		this.unrepeatedMergeCells.add(range);
		
		// Every covered cell gets its own entry: rows 2 to 3 by columns 0 to 1 give keys "2_0",
		// "2_1", "3_0" and "3_1". Where ranges overlap, the map keeps the last range put while the
		// list keeps both.
		int firstRow = range.getFirstRow();
		int lastRow = range.getLastRow();
		for(int row = firstRow; row<=lastRow; row++){
			for(int col=range.getFirstCol(); col<=range.getLastCol(); col++){
				// The underscore keeps keys distinct, e.g. row 1 column 23 is "1_23" and row 12
				// column 3 is "12_3".
				String key = row+"_"+col;
				this.mergeCellRanges.put(key,range);
			}
		}
	}
	
	public MergeCellRange getMergeCellRange(int row,int col){
		String key = row+"_"+col;
		return this.mergeCellRanges.get(key);
	}
	
	public List<MergeCellRange> getUnrepeatedMergeCells(){
		return unrepeatedMergeCells;
	}
	
	public SharedStringsTable getSharedStringsTable() {
		return sharedStringsTable;
	}

	public List<CellInfo> getCurrentRowCellList() {
		return currentRowCellList;
	}
	
	public CellInfo getCell(int colIndex){
		// An index at or past the row's size gives null instead of throwing; a negative index
		// still throws from List.get.
		if(colIndex >= getColSize()){
			return null;
		}
		
		return currentRowCellList.get(colIndex);
	}

	public int getColSize(){
		return currentRowCellList.size();
	}
	
	/**
	 * @param cell
	 * 添加单元格到当前行,超过最大列数时忽略
	 */
	public void addNewCell(CellInfo cell){
		// Once the row holds 1024 cells, any further cell is discarded without error.
		if(currentRowCellList.size() >= MAX_COL_SIZE){
			return;
		}else{
			currentRowCellList.add(cell);
		}
	}

	public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
		this.sharedStringsTable = sharedStringsTable;
	}

	public StylesTable getStylesTable() {
		return stylesTable;
	}

	public void setStylesTable(StylesTable stylesTable) {
		this.stylesTable = stylesTable;
	}

	public CellInfo getCurrentCell() {
		return currentCell;
	}

	public void setCurrentCell(CellInfo currentCell) {
		this.currentCell = currentCell;
	}
}
