/*
 * Formula cell that keeps its original text unchanged as the string raw value, so every typed read
 * parses that text in AbstractStringCellInfo.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;

public class FormulaCellInfo extends AbstractStringCellInfo {
	
	public FormulaCellInfo(){
		setCellDataType(CellDataType.FORMULA);
	}
	
	@Override
	public void initRawValue(SharedStringsTable sharedStringsTable) {
		rawValue = getCellOriginalValue();
	}
	
	@Override
	protected CellInfo newInstance(){
		FormulaCellInfo cellInfo = new FormulaCellInfo();
		cellInfo.rawValue = this.rawValue;
		return cellInfo;
	}

}
