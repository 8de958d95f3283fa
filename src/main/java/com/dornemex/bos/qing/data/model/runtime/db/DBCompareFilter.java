/*
 * Renders a compare filter as a SQL WHERE fragment and collects its bound values for a relational
 * source. Both steps go through the same comparator runtime supplier, so the fragment and the
 * parameter list stay in step. An invalid filter contributes neither.
 */
package com.dornemex.bos.qing.data.model.runtime.db;

import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.CompareFilter;

import java.util.List;

public class DBCompareFilter extends CompareFilter implements IDBRuntimeFilter {

	@Override
	public String toSqlWhere(String leftDelimiter, String rightDelimiter) {
		if (isInvalid()) {
			return "";
		} else {
			return getComparatorRuntimeApiSupplier().getSqlCondition().build(getFieldFullName(leftDelimiter, rightDelimiter));
		}
	}

	@Override
	public String getTableName() {
		String tableAssociateName = _runtimeEntity.getAssociateName();
        // The entity's source must be a DBSource, or this cast throws.
        DBSource dataBase = (DBSource)_runtimeEntity.getSource();
		// 使用自定义SQL的表以别名T引用
		DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
		if (userSQL != null) {
			return "T";
		} else {
			return tableAssociateName;
		}
	}
	
	@Override
	public void collectParamValue(List<Object> paramValues) {
		if (isInvalid()) {
			return;
		}
		getComparatorRuntimeApiSupplier().collectDbFilterValue(paramValues);
	}
}
