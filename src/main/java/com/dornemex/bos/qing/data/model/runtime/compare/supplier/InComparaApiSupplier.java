/*
 * Handles IN filters whose compared value is a set. For SQL it uses a builder sized by the element
 * count and binds the raw elements; an empty set is not pushed down. For the entity filter it
 * converts each element and splits them into groups capped by
 * InSqlConditionBuilder.MAX_IN_PARAM_NUM, making one in filter per group. It then joins the groups
 * pairwise with OR until a single filter remains. The static getInFilterConstructor builds the
 * same filter from any CompareFilter.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.InSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.valueconvert.SetValueHandler;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {
   
   @Override
   public IComparator getComparator() {
      return new IComparator.InComparator();
   }

   /**
    * Binds the set's elements as they are, in iteration order, without the value handler. A null
    * set adds nothing.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void collectDbFilterValue(List<Object> filterParams) {
      Set<?> runtimeValue = (Set<?>) getCompareFilter().getRuntimeComparedValue();
      if (null == runtimeValue) {
         return;
      }
      filterParams.addAll(runtimeValue);
   }

   /**
    * Wraps the primary handler for set values. The SQL and entity-filter methods in this class
    * read the filter directly and do not call this method.
    */
   @Override
   public IValueHandler getValueHandler() {
      return new SetValueHandler(getCompareFilter().getPrimaryDataValueHandler());
   }

   /**
    * An empty set gets an unsupported builder, since an IN with no placeholders cannot be formed.
    * Otherwise the size matches the number of elements that collectDbFilterValue binds.
    */
   @SuppressWarnings("unchecked")
   @Override
   public SqlConditionBuilder getSqlCondition() {
      Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
      Set<?> listValue = (Set<Object>) runtimeCompareValue;
      if (!listValue.isEmpty()) {
         return new InSqlConditionBuilder(listValue.size());
      } else {
         return new UnsupportSqlCondtionBuilder(false);
      }
   }

   @Override
   public IEntityFilter getFilterConstructor() {
      return getInFilterConstructor(getCompareFilter());
   }
   
   public static IEntityFilter getInFilterConstructor(CompareFilter compareFilter) {
      Collection<?> valueCollections = (Collection<?>) compareFilter.getRuntimeComparedValue();
      // A null or empty collection yields 1 != 1, a condition no row meets, so IN over nothing
      // matches nothing.
      if (CollectionUtils.isEmpty(valueCollections)) {
         return new SimpleEntityFilter("1", "!=", 1);
      }
      PrimaryDataValueHandlerDelegate primaryDataValueHandler = compareFilter.getPrimaryDataValueHandler();
      
      List<IEntityFilter> entityFilters = createEntityFilterList(compareFilter, valueCollections, primaryDataValueHandler);
      return mergeFilters(entityFilters);
   }
   /**
    * Needs a non-empty list. Each round roughly halves the count until one filter is left, and the
    * empty check in getInFilterConstructor guarantees at least one group.
    */
   private static IEntityFilter mergeFilters(List<IEntityFilter> entityFilters) {
      if (entityFilters.size() == 1) {
         return entityFilters.get(0);
      } 
      List<IEntityFilter> mergedResult = doBinaryMerge(entityFilters);
      return mergeFilters(mergedResult);
   }


   /**
    * Joins neighbours in order with OR and carries an odd last filter over unchanged. Example:
    * f1..f5 give [f1 OR f2, f3 OR f4, f5], then [(f1 OR f2) OR (f3 OR f4), f5], then a single
    * filter, so nesting depth grows with the log of the group count.
    */
   private static List<IEntityFilter> doBinaryMerge(List<IEntityFilter> entityFilters) {
      Iterator<IEntityFilter> iterator = entityFilters.iterator();
      List<IEntityFilter> mergedResult = new ArrayList<IEntityFilter>();
      while(iterator.hasNext()) {
         IEntityFilter filter1 = iterator.next();
         if (iterator.hasNext()) {
            IEntityFilter filter2 = iterator.next();
            EntityFilterPair pair = new EntityFilterPair(filter1, "OR", filter2);
            mergedResult.add(pair);
         } else {
            mergedResult.add(filter1);
         }
      }
      return mergedResult;
   }

   /**
    * Converts each value with the primary handler and closes a group each time the running count
    * reaches a multiple of the limit, or at the last value. With limit N and 2N+1 values, the
    * groups hold N, N and 1. The count follows the input, so values that convert to the same
    * result collapse in the set and a group can hold fewer than N.
    */
   private static List<IEntityFilter> createEntityFilterList(CompareFilter compareFilter,Collection<?> valueCollections, 
         PrimaryDataValueHandlerDelegate primaryDataValueHandler) {
      List<IEntityFilter> entityFilters = new ArrayList<IEntityFilter>();
      Set<Object> groupFilterValues = new HashSet<Object>(valueCollections.size());
      int count = 0;
      for (Object value : valueCollections) {
         count++;
         Object entityFilterValue = primaryDataValueHandler.toCloudEntityFilterValue(value);
         groupFilterValues.add(entityFilterValue);
         if (count%InSqlConditionBuilder.MAX_IN_PARAM_NUM == 0) {
            entityFilters.add(createEntityFilter(compareFilter, groupFilterValues));
            groupFilterValues = new HashSet<Object>();
         } else {
            // Reached only when the last value leaves a partial group; a full final group was
            // already added by the branch above.
            if (count == valueCollections.size()) {
               entityFilters.add(createEntityFilter(compareFilter,groupFilterValues));
            }
         }
      }
      return entityFilters;
   }

   /**
    * When the filter needs string values, the group is rendered as " ( a,b,c ) " using
    * String.valueOf, in HashSet order. Otherwise the set itself is the in value.
    */
   private static IEntityFilter createEntityFilter(CompareFilter compareFilter, Set<Object> groupFilterValues) {
      if(compareFilter.needConvertFilterValueToString()) {
         StringBuilder stringBuilder = new StringBuilder();
         stringBuilder.append(" ( ");
         for (Object value : groupFilterValues) {
            stringBuilder.append(String.valueOf(value)).append(',');
         }
         // Drops the trailing comma; every group holds at least one value, so a comma is always
         // there.
         stringBuilder.setLength(stringBuilder.length()-1);
         stringBuilder.append(" ) ");
         return new SimpleEntityFilter(compareFilter.getFilterName(), "in", stringBuilder.toString());
      } else {
         return new SimpleEntityFilter(compareFilter.getFilterName(), "in", groupFilterValues);
      }
   }
}
