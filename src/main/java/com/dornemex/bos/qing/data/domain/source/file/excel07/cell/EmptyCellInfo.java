/*
 * Placeholder for a cell with no usable value. It has type NULL and no raw value, and it overrides
 * getCellValue to return null for every DataType, so the throwing base getters are never reached.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.datasource.meta.DataType;

import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

/**
 * 空类型单元格的实现类
 * 
 */
public class EmptyCellInfo extends CellInfo{

	public EmptyCellInfo(){
		setCellDataType(CellDataType.NULL);
	}
	
	public Object getRawValue(){
		return null;
	}

	@Override
	public String getDataTypeClassName() {
		return null;
	}

	/**
	 * Nothing is parsed; the original text is ignored.
	 */
	@Override
	public void initRawValue(SharedStringsTable sharedStringsTable) {
		
	}

	@Override
	public Object getCellValue(DataType dataType) throws ParseException{
		return null;
	}
	
	@Override
	protected CellInfo newInstance(){
		return new EmptyCellInfo();
	}
	
}
