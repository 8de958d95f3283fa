/*
 * Samples .xls cells to collect, for each column name, the set of raw types found. Row 0 builds
 * the names the same way as the header handler, but without normalizing whitespace. Later
 * non-blank cells are typed by the domain's calculateType2 and added to their column's set.
 * Reading stops with ExcelReadEndException when row limitRowCount ends, so rows 0 to limitRowCount
 * are sampled.
 */
package com.dornemex.bos.qing.data.domain.source.file.handler;

import com.dornemex.bos.qing.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.bos.qing.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

@SuppressWarnings("deprecation")
public class XlsColumnTypeListener implements XlsSheetContentsHandler {

	private IFileSourceDomain excelSourceDomain;

	private int limitRowCount = 0;
	
	// <col, col name>
	private Map<Integer, String> colIndexAndNameMap = Maps.newHashMap();
	// <colName,Set<RawColType> >
	private Map<String, Set<String>> columnType = Maps.newHashMap();
	
	public Map<String, Set<String>> getColumnType() {
		return columnType;
	}
	
	@Override
	public void endRow(int thisRow) throws HSSFUserException {
		// With limitRowCount 0, reading stops right after the header row and no types are
		// collected.
		if (thisRow == this.limitRowCount) {
			throw new ExcelReadEndException();
		}
	}

	public XlsColumnTypeListener(IFileSourceDomain excelSourceDomain, int limitRowCount) {
		super();
		this.limitRowCount = limitRowCount;
		this.excelSourceDomain = excelSourceDomain;
	}
	
	@Override
	public void cell(int thisRow, int thisColumn, String content) {
		if (thisRow == 0) {
			if(colIndexAndNameMap.containsValue(content)){
				Integer i = ThreadCache.getIndex();
				i += 1;
				content = content + "_" + (i);
				ThreadCache.setIndex(i);
			}
			colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(content) ? "column" + thisColumn : content);
		} else if(thisRow > 0 && StringUtils.isNotBlank(content) && thisColumn > -1){
			String type = excelSourceDomain.calculateType2(content);		
			// A column with no row-0 cell has no name here, so its types are grouped under a null
			// key.
			String colName = colIndexAndNameMap.get(thisColumn);
			
			Set<String> colValue = columnType.get(colName);
			// The set keeps each type once, so repeated values of one type add nothing.
			if(colValue!=null){
				colValue.add(type);
			}else{
				Set<String> set = Sets.newHashSet();
				set.add(type);
				columnType.put(colName, set);
			}
		}
	}
}
