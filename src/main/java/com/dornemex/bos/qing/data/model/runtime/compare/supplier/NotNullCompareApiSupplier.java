/*
 * Handles is-not-null filters, which need no compared value. The SQL builder and the value handler
 * both come from a NullValueHandler built from the filter's raw data type and database type. Its
 * isNeedHandleEmptyString flag is passed to the SQL builder. The entity filter is "field is not
 * null", ANDed with the filter's own not-empty-string filter when supportEmptyStrFilter is true.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.NotNullSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.NullValueHandler;

public class NotNullCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.NotNullComparator();
   }
   
   @Override
   public SqlConditionBuilder getSqlCondition() {
      NullValueHandler valueHandler = new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
      return new NotNullSqlConditionBuilder(valueHandler.isNeedHandleEmptyString());
   }
   
   /**
    * The inherited collectDbFilterValue also converts through this handler, and it binds nothing
    * when the result is null.
    */
   @Override
   public IValueHandler getValueHandler() {
      return new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
   }
   
   @Override
   protected String getDbConditionString() {
      return "is not null";
   }
   
   @Override
   public IEntityFilter getFilterConstructor() {
      String filterName = getCompareFilter().getFilterName();
      // Null value: the is not null operator takes no operand.
      SimpleEntityFilter left = new SimpleEntityFilter(filterName, getDbConditionString(), null);
      // Empty strings are also excluded only when the filter supports it; otherwise the result
      // checks for null only.
      if (getCompareFilter().supportEmptyStrFilter()) {
         return new EntityFilterPair(left, "AND", getCompareFilter().getNotEmptyStrFilter());
      } else {
         return left;
      }
   }
   
   
}
