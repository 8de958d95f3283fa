package com.dornemex.bos.qing.data.model.designtime.source;

/**
 * An xls or xlsx file whose sheets are entities.
 */
public class ExcelSource extends FileSource {

	/**
	 * FileSource.subFromXml later replaces this preset with the stored fileType.
	 */
	public ExcelSource() {
		super(FileType.EXCEL);
	}
}
