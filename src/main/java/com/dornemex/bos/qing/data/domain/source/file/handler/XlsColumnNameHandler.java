/*
 * Reads .xls column headers from event callbacks: each row-0 cell becomes the name for its column
 * index. Blank headers become "column" followed by the index, and repeated names get a suffix from
 * a per-thread counter kept in ThreadCache. When row 50 ends, names at indexes from
 * currentMaxColSize upward are removed, and ExcelReadEndException stops the read. Callers set
 * currentMaxColSize before reading and take the map afterwards.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

import com.google.common.collect.Maps;

/**
 * 拿取第一行与最后一个有数据的列索引
 * 
 */
@SuppressWarnings("deprecation")
public class XlsColumnNameHandler extends ResultContent  implements XlsSheetContentsHandler {
	
	//存放列索引及列名 
	private Map<Integer, String> colIndexAndNameMap = Maps.newHashMap();
	
	public static final int CAL_COL_READ_ROW_SIZE = 50;
	
	private int currentMaxColSize;

	public Map<Integer, String> getColIndexAndNameMap() {
		return this.colIndexAndNameMap;
	}
	
	@Override
	public void endRow(int thisRow) throws HSSFUserException{
		if (thisRow == CAL_COL_READ_ROW_SIZE) {
			removeExtraCol();
			throw new ExcelReadEndException();
		}
	}

	
	/**
	 * 第0行获取所有列的列名
	 */
	@Override
	public void cell(int thisRow, int thisColumn, String content) {
		if (thisRow == 0 ) {
			// Runs of tabs and line breaks collapse to one space before the duplicate check, so
			// "Sales\nQty" becomes "Sales Qty".
			content = content.replaceAll("[\t\r\n]+", " ");
			// The counter is shared per thread and is not reset here: with a stored index of 0, a
			// second "Name" becomes "Name_1", and the index is saved as 1.
			if(colIndexAndNameMap.containsValue(content)){
				Integer i = ThreadCache.getIndex();
				i += 1;
				content = content + "_" + (i);
				ThreadCache.setIndex(i);
			}
			this.colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(content) ? "column" + thisColumn : content);
		}
	}
	
	/**
	 * 删除超出当前最大列数的列
	 */
	private void removeExtraCol() {
		// Removes keys currentMaxColSize through size-1; with eight names and currentMaxColSize 5,
		// columns 5, 6 and 7 are dropped.
		int size = colIndexAndNameMap.size();
		for (int i = this.currentMaxColSize; i < size; i++) {
			colIndexAndNameMap.remove(i);
		}
	}

	public int getCurrentMaxColSize() {
		return currentMaxColSize;
	}

	public void setCurrentMaxColSize(int currentMaxColSize) {
		this.currentMaxColSize = currentMaxColSize;
	}
}
