/*
 * Handles != comparisons. SQL always uses a NotEqualSqlConditionBuilder, even when the compared
 * value is null, where the base class would decline pushdown. The entity filter ORs "field !=
 * value" with "field is null", so records without a value also match.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.NotEqualSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;

public class NotEqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.NotEqualComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "!=";
   }
   
   /**
    * Takes no compared value, so this builder does not depend on the base class's null check.
    */
   @Override
   public SqlConditionBuilder getSqlCondition() {
      return new NotEqualSqlConditionBuilder();
   }
   
   /**
    * Builds the same operator-and-value filter as the base class first, so that filter can become
    * the left side of the OR pair below.
    */
   @Override
   public IEntityFilter getFilterConstructor() {
      Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
      Object filterValue = getValueHandler().toCloudEntityFilterValue(runtimeComparedValue);
      IEntityFilter entityFilter = new SimpleEntityFilter(getCompareFilter().getFilterName(), getDbConditionString(), filterValue);

      String filterName = getCompareFilter().getFilterName();
      // The is null test needs no operand, hence the null value.
      SimpleEntityFilter simpleEntityFilter = new SimpleEntityFilter(filterName, "is null", null);
      return new EntityFilterPair(entityFilter, "or", simpleEntityFilter);
   }
}
