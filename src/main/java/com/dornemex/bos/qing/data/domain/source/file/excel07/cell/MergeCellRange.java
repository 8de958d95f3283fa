/*
 * One merged region of a sheet, held as first and last row and column, all 1-based, and parsed
 * from a reference such as "A6:A18". The attached cellInfo is transient, so only the four bounds
 * are serialized.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.common.i18n.Messages;

import org.xml.sax.SAXException;

public class MergeCellRange {
	private int firstRow; 
	private int firstCol;
	private int lastRow;
	private int lastCol;
	
	private transient CellInfo cellInfo;

	/**
	 * The parameters come in row, row, col, col order, unlike the field order.
	 */
	public MergeCellRange(int firstRow, int lastRow, int firstCol, int lastCol){
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstCol = firstCol;
		this.lastCol = lastCol;
	}
	
	public CellInfo getCellInfo() {
		return cellInfo;
	}

	public void setCellInfo(CellInfo cellInfo) {
		this.cellInfo = cellInfo;
	}

	public int getFirstRow() {
		return firstRow;
	}
	
	public int getLastRow() {
		return lastRow;
	}
	
	public int getFirstCol() {
		return firstCol;
	}
	
	public int getLastCol() {
		return lastCol;
	}
	
	public static MergeCellRange parse(String mergeRef) throws SAXException{
		try{
			//合并单元格的范围是类似：A6:A18
			String[] index = mergeRef.split(":");
			
			// Letters are kept as the column and the text after them is the row, so "A6" splits
			// into "A" and "6".
			String firstCol = index[0].replaceAll("[^(A-Za-z)]", ""); 
			String firstRow = index[0].substring(index[0].indexOf(firstCol)+firstCol.length()); 
		
			String lastCol = index[1].replaceAll("[^(A-Za-z)]", ""); 
			String lastRow = index[1].substring(index[1].indexOf(lastCol)+lastCol.length());
			
			int intFirstCol = excelColStrToNum(firstCol, firstCol.length());
			int intLastCol = excelColStrToNum(lastCol, lastCol.length());
			
			// "A6:A18" gives rows 6 and 18 and columns 1 and 1.
			int intFirstRow = Integer.parseInt(firstRow);
			int intLastRow = Integer.parseInt(lastRow);
			return new MergeCellRange(intFirstRow, intLastRow, intFirstCol, intLastCol);
		}catch(Exception e){
			
			// Any parse failure becomes a SAXException whose localized message has "#1" replaced
			// by the reference text.
			String msg = Messages.getMLS("cellError", "合并单元格#1存在问题", Messages.ProjectName.QING_DATA);
			throw new SAXException(msg.replace("#1", mergeRef), e);
		}
	}
	/**
		将 Excel 列号字母转成数字，A - Z 对应 1 到 26
		@param colStr Excel 列号字母
		@param length colStr 的长度
		@return 数字列编号
	 */
	private static int excelColStrToNum(String colStr, int length) {
	
		int num = 0;
		int result = 0;
		// Reads the letters right to left in base 26 with no zero digit: "AB" gives 2*1 + 1*26 =
		// 28.
		for(int i = 0; i < length; i++) {
			char ch = colStr.charAt(length - i - 1);
			num = ch - 'A' + 1;
			// The compound assignment casts the double product back to int.
			num *= Math.pow(26, i);
			result += num;
		}
		return result;
	}
}
