package com.dornemex.bos.qing.data.domain.source.db.util;

import com.dornemex.bos.qing.datasource.meta.DataType;

/**
 * Maps the Java class name of a column (a JDBC column class, or the type a file source guessed)
 * to its runtime data type.
 */
public final class DataTypeUtil {

	private DataTypeUtil() {
	}

	/**
	 * java.sql.Time stands for a date with time, as the file sources use it; java.util.Date and
	 * java.sql.Date for a date alone. Null or any other class is a string.
	 */
	public static DataType parseDataType(String className) {
		if (className == null) {
			return DataType.STRING;
		}
		switch (className) {
		case "java.lang.Byte":
		case "java.lang.Short":
		case "java.lang.Integer":
		case "java.lang.Long":
		case "java.math.BigInteger":
			return DataType.INT;
		case "java.lang.Float":
		case "java.lang.Double":
		case "java.math.BigDecimal":
			return DataType.NUMBER;
		case "java.util.Date":
		case "java.sql.Date":
		case "java.time.LocalDate":
			return DataType.DATE;
		case "java.sql.Time":
		case "java.sql.Timestamp":
		case "java.time.LocalDateTime":
			return DataType.DATETIME;
		case "java.lang.Boolean":
			return DataType.BOOLEAN;
		default:
			return DataType.STRING;
		}
	}
}
