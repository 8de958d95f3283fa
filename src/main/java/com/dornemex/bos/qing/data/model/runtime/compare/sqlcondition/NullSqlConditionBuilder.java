/*
 * Builds an IS NULL test that binds nothing by default. With handleEmptyString, it adds an OR
 * equality against one bound parameter, wrapped in parentheses so the OR stays grouped.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

/**
 * 当且仅当字段类型为字符串时，如果支持空字符串的比较，则条件为等于空字符串或者sql字段值为空值
 *
 */
public class NullSqlConditionBuilder extends SqlConditionBuilder {
	private boolean handleEmptyString;

	public NullSqlConditionBuilder(boolean handleEmptyString) {
		super();
		this.handleEmptyString = handleEmptyString;
	}

	@Override
	public String build(String columnName) {
		StringBuilder sb = new StringBuilder();
		sb.append(columnName)
		  .append(' ')
		.append(SqlConditionBuilder.isNull);
		
		//如果比较策略为采用''=''处理空字符串
		if(handleEmptyString){
			//修改sql如下：column is null or column=?
			sb.append(" or ")
			 .append(columnName)
			 .append("=?");
			
			//对条件组合的隔离
			sb.insert(0, "( ")
			  .append(" )");
		}
		return sb.toString();
	}

}
