/*
 * Supplies one comparison operator's runtime pieces from a shared CompareFilter: an in-memory
 * comparator, a SQL condition with its bound parameters, and an entity filter for the cloud path.
 * Subclasses mostly return only their comparator and operator string. The base class builds both
 * query forms from that string and from getValueHandler. Overriding getValueHandler therefore
 * changes the conversion used for the SQL parameter and for the entity filter value alike.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.IComapratorRuntimeApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;

import java.util.List;

public abstract class AbstractComparatorRuntimeApiSupplier implements IComapratorRuntimeApiSupplier {

   /**
    * Null until setCompareFilter is called, and every other method here dereferences it, so it
    * must be set first.
    */
   private CompareFilter compareFilter;

   public void setCompareFilter(CompareFilter compareFilter) {
      this.compareFilter = compareFilter;
   }

   CompareFilter getCompareFilter() {
      return compareFilter;
   }
   
   //==================by sql============================================

   @Override
   public SqlConditionBuilder getSqlCondition() {
      // Declines pushdown when there is no compared value, since nothing could be bound. Otherwise
      // the subclass operator string is the whole condition.
      if (getCompareFilter().getRuntimeComparedValue() == null) {
         return new UnsupportSqlCondtionBuilder(false); // 不支持下推
      }
      return new SqlConditionBuilder(getDbConditionString());
   }

   /**
    * Empty by default; operator subclasses override it, and the same string feeds both the SQL
    * condition and the entity filter.
    */
   protected String getDbConditionString() {
      return "";
   }

   @Override
   public IValueHandler getValueHandler() {
      return getCompareFilter().getPrimaryDataValueHandler();
   }
   
   @Override
   public void collectDbFilterValue(List<Object> filterParams) {
      Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
      Object filterValue = getValueHandler().toDbFilterValue(runtimeComparedValue);
      // A value that the handler converts to null binds no parameter.
      if (null != filterValue) {
         filterParams.add(filterValue);
      }
   }

   
   //==================by cloud==============================================
   @Override
   public IEntityFilter getFilterConstructor() {
      // Uses the handler's cloud conversion rather than the database one, then pairs the result
      // with the filter name and operator.
      Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
      Object filterValue = getValueHandler().toCloudEntityFilterValue(runtimeComparedValue);
      return new SimpleEntityFilter(getCompareFilter().getFilterName(), getDbConditionString(), filterValue);
   }
}
