/*
 * Emits a constant predicate that binds no values and ignores the column: "1=1" keeps every row,
 * "1!=1" keeps none.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition;

public class UnsupportSqlCondtionBuilder extends SqlConditionBuilder {
	
	private boolean alwaysTrue = true;
	
	public UnsupportSqlCondtionBuilder(boolean alwaysTrue){
		super();
		this.alwaysTrue = alwaysTrue;
	}

	@Override
	public String build(String columnName) {
		return alwaysTrue?"1=1":"1!=1";
	}

}
