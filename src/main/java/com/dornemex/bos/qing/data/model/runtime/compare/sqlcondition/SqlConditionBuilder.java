/*
 * Default builder: puts the operator string given at construction between the column and one
 * placeholder, for example "amount >= ?".
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class SqlConditionBuilder implements ISqlConditionBuilder{
	private String condition;
	/**
	 * Used by subclasses that override build. With this constructor, condition stays null.
	 */
	public SqlConditionBuilder(){
		super();
	}
	public SqlConditionBuilder(String condition) {
		super();
		this.condition = condition;
	}
	
	@Override
	public String build(String columnName) {
		StringBuilder sb = new StringBuilder();
		sb.append(columnName)
		  .append(' ')
		  .append(condition)
		  .append(" ?");
		return sb.toString();
	}
}
