/*
 * Defines how a column name becomes a WHERE-clause fragment, and holds the shared operator strings
 * that implementations append. Interface fields are implicitly public static final, so subclasses
 * use them unqualified.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public interface ISqlConditionBuilder {
	/**
	 * 构建sql中的where的条件部分
	 * @param columnName 字段名
	 * @return 条件sql片段
	 */
	String build(String columnName);
	
	static final String equeal = "=";
	static final String not_equeal = "!=";
	static final String greater = ">";
	static final String greater_equal = ">=";
	static final String less = "<";
	static final String less_equal = "<=";
	static final String not_like = "not like";
	static final String like = "like";
	static final String isNull = "is null";
	static final String isNotNull = "is not null";
	static final String in ="in";
	static final String not_in = "not in";
	static final String empty_notexist = "empty or not exist";
}
