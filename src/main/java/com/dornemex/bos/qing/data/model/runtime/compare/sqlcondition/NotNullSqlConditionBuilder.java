/*
 * Builds an IS NOT NULL test. With handleEmptyString, it also requires the column to differ from
 * one bound parameter and wraps both in parentheses. Without the flag, no value is bound.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class NotNullSqlConditionBuilder extends SqlConditionBuilder {
	
	private boolean handleEmptyString;
	
	public NotNullSqlConditionBuilder(boolean handleEmptyString) {
		super();
		this.handleEmptyString = handleEmptyString;
	}
	
	@Override
	public String build(String columnName) {
		StringBuilder sb = new StringBuilder();
		sb.append(columnName)
		  .append(" ")
		  .append(SqlConditionBuilder.isNotNull);
		//改造成：( column is not null and column!=? )
		if(handleEmptyString){
			sb.append(" and ")
			  .append(columnName)
			  .append("!=?");
			sb.insert(0, "( ")
			  .append(" )");
		}
		return sb.toString();
	}

}
