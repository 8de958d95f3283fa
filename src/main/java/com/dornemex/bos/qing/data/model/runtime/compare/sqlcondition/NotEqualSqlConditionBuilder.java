/*
 * Builds a not-equal test that also matches NULL columns. The parentheses keep its OR grouped, and
 * it binds one parameter.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class NotEqualSqlConditionBuilder extends SqlConditionBuilder {

	@Override
	public String build(String columnName) {
		StringBuilder sb = new StringBuilder();
		//null !=xxx 不会返回真
		sb.append(columnName)
		.append(" is null ")
		.append(" or ")
		.append(columnName)
		.append(' ')
		.append(not_equeal)
		.append(" ?");
		sb.insert(0, " ( ")
		.append(" )");
		return sb.toString();
	}

	
}
