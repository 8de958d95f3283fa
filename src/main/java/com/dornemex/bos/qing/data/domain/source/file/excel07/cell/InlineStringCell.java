/*
 * Inline-string cell: the original text is passed through XSSFRichTextString, and the resulting
 * plain text is kept as the string raw value. Typed reads then parse it in AbstractStringCellInfo.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Inline 字符串类型的单元格
 * 
 */
public class InlineStringCell extends AbstractStringCellInfo {
	
	public InlineStringCell(){
		setCellDataType(CellDataType.INLINESTR);
	}
	
	@Override
	public void initRawValue(SharedStringsTable sharedStringsTable) {
		rawValue = new XSSFRichTextString(this.getCellOriginalValue()).toString();
	}

	@Override
	protected CellInfo newInstance(){
		InlineStringCell stringCell = new InlineStringCell();
		stringCell.rawValue = this.rawValue;
		return stringCell;
	}
	
}
