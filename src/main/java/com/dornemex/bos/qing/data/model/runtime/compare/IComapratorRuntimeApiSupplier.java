/*
 * Groups what each compare operator supplies at runtime: a comparator, an SQL condition builder, a
 * value handler, an entity filter, and its database filter values.
 */
package com.dornemex.bos.qing.data.model.runtime.compare;

import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;

import java.util.List;

/**
 * 每个比较符都能实现自己的运行时的行为
 *
 */
public interface IComapratorRuntimeApiSupplier {
	IComparator getComparator();
	
	SqlConditionBuilder getSqlCondition();
	
	IValueHandler getValueHandler();
	
	/**
	 * Adds values to the caller's list instead of returning a new one.
	 */
	void collectDbFilterValue(List<Object> collectedValues);
	
	IEntityFilter getFilterConstructor();
}
