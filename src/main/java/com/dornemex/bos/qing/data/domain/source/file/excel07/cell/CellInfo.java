/*
 * Base of the cell model. It holds the original cell text, the 1-based position, the cell data
 * type and the number format. Subclasses parse the original text into their own raw value in
 * initRawValue and override the typed getters they support. getCellValue dispatches on the
 * requested DataType; the base getters throw ParseException naming the column and row, so any
 * conversion a subclass does not override fails. createCopy joins the subclass value from
 * newInstance with the shared fields from copyBase.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.datasource.meta.DataType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStringsTable;

public abstract class CellInfo {

	/**
	 * 单元格的原始值
	 */
	private String cellOriginalValue = "";
	
	/**
	 * The base returns null, so getStringValue and getCellValue also return null for a subclass
	 * that does not override this.
	 */
	public Object getRawValue(){
		return null;
	}

	/**
	 * 返回单元格值的原始类型的类名；由于保留了原始值，其实返回的是rawValue的数据类型类名；
	 * @return
	 */
	public abstract String getDataTypeClassName();

	/**
	 * Implementations read getCellOriginalValue, so setOriginalValue must be called first; the
	 * shared strings table is passed in for cells whose text lives there.
	 */
	public abstract void initRawValue(SharedStringsTable sharedStringsTable);

	public String getCellOriginalValue() {
		return cellOriginalValue;
	}

	public void setOriginalValue(String cellValue) {
		this.cellOriginalValue = cellValue;
	}

	private int col;
	private int row;

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	public void setCellAddress(String cellAddress) {
		// CellReference gives 0-based indexes; "B3" parses to column 1 and row 2, which are stored
		// as 2 and 3.
		CellReference cellReference = new CellReference(cellAddress);
		// 这里行从0开始，列也从0开始；不过为了跟用户界面中显示的保持一致，所以就从1开始
		col = cellReference.getCol() + 1;
		row = cellReference.getRow() + 1;
	}
	
	/**
	 * Takes values that are already 1-based and stores them unchanged; note that row comes first.
	 */
	public void setLocation(int row, int col){
		this.col = col;
		this.row = row;
	}

	/**
	 * 这里的提供数据类型，不是getDataTypeClassName那个原始值得数据类型，而是单元格的数据类型；
	 */
	private CellDataType cellDataType;
	
	public CellDataType getCellDataType() {
		return cellDataType;
	}

	/**
	 * Package-private: subclasses set their type in their constructors, and CellFactory sets DATE
	 * on the cells it converts.
	 */
	void setCellDataType(CellDataType cellDataType) {
		this.cellDataType = cellDataType;
	}
	
	private int numFmtIndex;
	
	public int getNumFmtIndex(){
		return numFmtIndex;
	}
	
	public void setNumFmtIndex(int numFmtIndex){
		this.numFmtIndex = numFmtIndex;
	}
	
	private String numFmtString;
	
	public String getNumFmtString(){
		return numFmtString;
	}
	
	public void setNumFmtString(String numFmtString){
		this.numFmtString = numFmtString;
	}
	
	protected abstract CellInfo newInstance();
	
	/**
	 * With copyLocaltion false, the copy keeps row and column 0, so the caller must place it.
	 */
	public CellInfo createCopy(boolean copyLocaltion){
		CellInfo target = newInstance();
		copyBase(target, copyLocaltion);
		return target;
	}
	
	protected void copyBase(CellInfo target, boolean copyLocation){
		if(copyLocation){
			target.row = row;
			target.col = col;
		}
		target.cellDataType = cellDataType;
		target.numFmtIndex = numFmtIndex;
		target.numFmtString = numFmtString;
		target.cellOriginalValue = cellOriginalValue;
	}
	
	protected String getFormateString(){
		return null;
	}
	
	public String getStringValue(){
		if(this.getRawValue() == null){
			return null;
		}
		return getFormateString();
	}
	
	
	protected BigDecimal getNumericValue() throws ParseException{
		throw new ParseException("value cannot be convert to number.col:" + this.getCol() + ",row:" + this.getRow(), -1);
	}
	
	protected Long getLongValue() throws ParseException{
		throw new ParseException("value cannot be convert to long.col:" + this.getCol() + ",row:" + this.getRow(), -1);
	}
	
	protected BigDecimal getBigInt() throws ParseException{
		throw new ParseException("value cannot be convert to number.col:" + this.getCol() + ",row:" + this.getRow(), -1);
	}
	
	protected Calendar getDateValue() throws ParseException{
		throw new ParseException("value cannot be convert to date.col:" + this.getCol() + ",row:" + this.getRow(), -1);
	}
	
	protected Boolean getBooleanValue() throws ParseException{
		throw new ParseException("value cannot be convert to boolean.col:" + this.getCol() + ",row:" + this.getRow(), -1);
	}
	
	/**
	 * A null raw value returns null before any conversion is tried, so the throwing base getters
	 * are reached only when a value exists.
	 */
	public Object getCellValue(DataType dataType) throws ParseException{
		if(this.getRawValue() == null){
			return null;
		}
		switch(dataType){
		case STRING:
			return this.getFormateString();
		case NUMBER:
			return this.getNumericValue();
		case INT:
			return this.getBigInt();
		case DATETIME:
		// DATETIME and DATE both produce a Calendar from getDateValue; a DataType not listed here
		// yields null.
		case DATE:
			return getDateValue();
		case BOOLEAN:
			return getBooleanValue();
		default:
			return null;
		}
	}
	
}
