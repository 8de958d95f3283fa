/*
 * The lower bound is inclusive and the upper exclusive. Callers bind two values, in that order. No
 * parentheses are added, so an OR next to this condition must be grouped by the caller.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class RelativDateSqlConditionBuilder extends SqlConditionBuilder {
	
	public RelativDateSqlConditionBuilder(){
		super();
	}

	//生成 date >= ? and date < ? 这样的sql
	@Override
	public String build(String columnName) {
		StringBuilder sb = new StringBuilder();
		sb.append(columnName)
		  .append(' ')
		  .append(SqlConditionBuilder.greater_equal)
		  .append(" ? ")
		  .append(" and ")
		  .append(columnName)
		  .append(' ')
		  .append(SqlConditionBuilder.less)
		  .append(" ? ");
		return sb.toString();
	}
}
