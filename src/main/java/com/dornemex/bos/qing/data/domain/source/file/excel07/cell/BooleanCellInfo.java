/*
 * Boolean cell whose value comes only from the first character of the original cell text: '0'
 * gives false, and any other character gives true. The numeric getters map true to 1 and false to
 * 0, so reading it as NUMBER, INT or long yields 1 or 0.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import java.math.BigDecimal;
import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

public class BooleanCellInfo extends CellInfo {
	
	private Boolean rawValue;
	
	public BooleanCellInfo(){
		setCellDataType(CellDataType.BOOL);
	}
	
	public String getDataTypeClassName(){
		return "java.lang.Boolean";
	}
	
	@Override
	public void initRawValue(SharedStringsTable sharedStringsTable) {
		// Reads the original text, so setOriginalValue must run before this; for example "1" gives
		// TRUE and "0" gives FALSE.
		char first = this.getCellOriginalValue().charAt(0);
		rawValue = first == '0' ? Boolean.FALSE : Boolean.TRUE;
	}
	
	@Override
	protected String getFormateString(){
		return rawValue.toString();
	}
	
	@Override
	protected CellInfo newInstance(){
		BooleanCellInfo cellInfo = new BooleanCellInfo();
		// Only the parsed value is copied here; CellInfo.createCopy copies the shared fields
		// through copyBase.
		cellInfo.rawValue = this.rawValue;
		return cellInfo;
	}
	
	@Override
	public Object getRawValue(){
		return rawValue;
	}
	
	protected Boolean getBooleanValue() throws ParseException{
		return rawValue;
	}
	
	protected BigDecimal getBigInt() throws ParseException{
		return rawValue ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	protected BigDecimal getNumericValue() throws ParseException{
		return rawValue ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	protected Long getLongValue() throws ParseException {
		return rawValue ? Long.valueOf(1) : Long.valueOf(0);
	}

}
