/*
 * Converts between the design-time and runtime data type enums in both directions, mapping each
 * constant to its same-named counterpart.
 */
package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.datasource.meta.DataType;

public class DataTypeToDesigningDataType {

	/**
	 * Six constants map one to one. Any other constant reaches default and throws a
	 * RuntimeException, and a null argument fails with a NullPointerException when the switch
	 * reads it.
	 */
	public static DataType designtimeToRuntime(DesigningDataType designtime) {
		switch (designtime) {
		case STRING:
			return DataType.STRING;
		case INT:
			return DataType.INT;
		case NUMBER:
			return DataType.NUMBER;
		case DATE:
			return DataType.DATE;
		case DATETIME:
			return DataType.DATETIME;
		case BOOLEAN:
			return DataType.BOOLEAN;
		default:
			throw new RuntimeException("Modify here.");
		}
	}

	/**
	 * This is the inverse of designtimeToRuntime and uses the same six pairs, so a round trip
	 * returns the starting constant.
	 */
	public static DesigningDataType runtimeToDesigntime(DataType runtime) {
		switch (runtime) {
		case STRING:
			return DesigningDataType.STRING;
		case INT:
			return DesigningDataType.INT;
		case NUMBER:
			return DesigningDataType.NUMBER;
		case DATE:
			return DesigningDataType.DATE;
		case DATETIME:
			return DesigningDataType.DATETIME;
		case BOOLEAN:
			return DesigningDataType.BOOLEAN;
		default:
			throw new RuntimeException("Modify here.");
		}
	}
}
