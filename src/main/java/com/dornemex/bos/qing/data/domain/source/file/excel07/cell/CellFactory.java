/*
 * Builds a CellInfo for one cell element of a SAX-read sheet. It picks the subclass by
 * CellDataType, sets the position from the "r" attribute and the number format from the "s" style
 * index, then swaps in a DateCellInfo when ExcelDataUtil judges the cell a date. The returned cell
 * holds no value yet: the caller must set the original text and then call initRawValue.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.bos.qing.data.util.ExcelDataUtil;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;

public class CellFactory{
	
	public static CellInfo createCellInfo(CellDataType cellDataType, Attributes attributes, Excel07SaxReaderContext context){
		CellInfo cellInfo = null;
		switch(cellDataType){
		case BOOL:
			cellInfo = new BooleanCellInfo();
			break;
		case FORMULA:
			cellInfo = new FormulaCellInfo();
			break;
		case NUMBER:
			cellInfo = new NumberCellInfo();
			break;
		case INLINESTR:
			cellInfo = new InlineStringCell();
			break;
		case SSTINDEX:
			cellInfo = new SstStringCellInfo();
			break;
		default:
			// Any type not listed here becomes an EmptyCellInfo, which ignores its text and always
			// reads as null.
			cellInfo = new EmptyCellInfo();
			break;
		}
		//像空类型，设置一下单元格的位置也没什么副作用噻
		String cellAddress = attributes.getValue("r");
		// An address such as "C5" is stored 1-based, as column 3 and row 5, by
		// CellInfo.setCellAddress.
		cellInfo.setCellAddress(cellAddress);
		setCellFormatInfo(cellInfo, attributes, context);
		// Runs after the format is set, so the date check can see numFmtIndex and numFmtString.
		cellInfo = convertIfIsDateType(cellInfo);
		return cellInfo;
	}
	
	private static void setCellFormatInfo(CellInfo cellInfo, Attributes attributes, Excel07SaxReaderContext context){
		String xfIndexStr = attributes.getValue("s");
		// With no "s" attribute the format index stays 0 and the format string stays null.
		if(xfIndexStr != null){
			//s属性即样式表中的样式索引
			XSSFCellStyle xssfCellStyle = context.getStylesTable().getStyleAt(Integer.parseInt(xfIndexStr));
			int numFmtIndex = xssfCellStyle.getDataFormat();
			String numFmtString = getFmtString(xssfCellStyle, numFmtIndex);
			cellInfo.setNumFmtIndex(numFmtIndex);
			cellInfo.setNumFmtString(numFmtString);
		}
	}
	
	private static String getFmtString(XSSFCellStyle xssfCellStyle, int numFmtIndex){
		String numFmtString = xssfCellStyle.getDataFormatString();
		// When the style carries no format string of its own, the text comes from POI's built-in
		// format table for the same index.
		if(numFmtString == null){
			numFmtString = BuiltinFormats.getBuiltinFormat(numFmtIndex);
		}
		return numFmtString;
	}
	
	private static CellInfo convertIfIsDateType(CellInfo cellInfo){
		if (ExcelDataUtil.isDateCell(cellInfo)) {
			DateCellInfo dateCellInfo = new DateCellInfo();
			// The replacement takes over only the position and format fields from the cell it
			// replaces.
			dateCellInfo.setLocation(cellInfo.getRow(), cellInfo.getCol());
			dateCellInfo.setNumFmtIndex(cellInfo.getNumFmtIndex());
			dateCellInfo.setNumFmtString(cellInfo.getNumFmtString());
			dateCellInfo.setCellDataType(CellDataType.DATE); 
			return dateCellInfo;
		}
		return cellInfo;
	}
	
}
