package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

/**
 * How an xlsx cell stores its value, from the "t" attribute of its "c" element. This is not the
 * data type guessed for the column.
 */
public enum CellDataType {

	BOOL, FORMULA, NUMBER, INLINESTR, SSTINDEX, NULL, DATE;

	/**
	 * No "t" attribute means a number. A formula's cached text ("str"), an error ("e") and an ISO
	 * date text ("d") are all kept as text; an unknown type is an empty cell. DATE is never
	 * returned here: number cells with a date format become DATE later.
	 */
	public static CellDataType of(String tAttr) {
		if (tAttr == null || "n".equals(tAttr)) {
			return NUMBER;
		}
		if ("b".equals(tAttr)) {
			return BOOL;
		}
		if ("s".equals(tAttr)) {
			return SSTINDEX;
		}
		if ("inlineStr".equals(tAttr)) {
			return INLINESTR;
		}
		if ("str".equals(tAttr) || "e".equals(tAttr) || "d".equals(tAttr)) {
			return FORMULA;
		}
		return NULL;
	}
}
