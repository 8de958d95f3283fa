/*
 * Handles NOT IN filters whose compared value is a set, mirroring the IN supplier with inverted
 * logic. SQL binds the raw elements with a builder sized by their count, and an empty set is not
 * pushed down. For entity filters it converts and groups the values as the IN path does, but joins
 * the group filters with AND, since a value must be absent from every group. It then ORs the
 * result with a null test, or an empty-or-not-exist test, so records without a value still pass.
 * The private helpers copy the IN ones, swapping in AND and not in.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.IComparator;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.NotInSqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.bos.qing.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.valueconvert.SetValueHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotInComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

	@Override
	public IComparator getComparator() {
		return new IComparator.NotInComparator();
	}

	/**
	 * Same as IN: raw elements in set order, nothing for a null set, and no value handler.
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
	 * Wrapped handler for set values; this class's SQL and entity-filter methods do not call it.
	 */
	@Override
	public IValueHandler getValueHandler() {
		return new SetValueHandler(getCompareFilter().getPrimaryDataValueHandler());
	}

   /**
    * An empty set gets an unsupported builder. Otherwise the placeholder count matches the
    * elements collected by collectDbFilterValue.
    */
   @SuppressWarnings("unchecked")
   @Override
   public SqlConditionBuilder getSqlCondition() {
      Object runtimeCompareValue = getCompareFilter().getRuntimeComparedValue();
      Set<?> listValue = (Set<Object>) runtimeCompareValue;
      if (!listValue.isEmpty()) {
         return new NotInSqlConditionBuilder(listValue.size());
      } else {
         return new UnsupportSqlCondtionBuilder(false);
      }
   }
	
	@Override
	public IEntityFilter getFilterConstructor() {
	   return getNotInFilterConstructor(getCompareFilter());
	}
	
   public static IEntityFilter getNotInFilterConstructor(CompareFilter compareFilter) {
      Collection<?> valueCollections = (Collection<?>) compareFilter.getRuntimeComparedValue();
      // The cloud path returns the always-true filter 1 = 1 for an empty set, since
      // excluding nothing matches every row. A null collection throws here, unlike
      // the IN path, which uses CollectionUtils.
      if (valueCollections.isEmpty()) {
         return new SimpleEntityFilter("1", "=", 1);
      }
      
      PrimaryDataValueHandlerDelegate primaryDataValueHandler = compareFilter.getPrimaryDataValueHandler();
      
      List<IEntityFilter> entityFilters = createEntityFilterList(compareFilter, valueCollections, primaryDataValueHandler);
      
      IEntityFilter entityFilter = mergeFilters(entityFilters);
      // The missing-value test is "empty or not exist" when supportEmptyOrNotExistFilter is true,
      // else "is null". ORing it in lets records whose field has no value pass alongside those
      // whose value is outside every group.
      SimpleEntityFilter nullFilter = new SimpleEntityFilter(compareFilter.getFilterName(), 
    		  compareFilter.supportEmptyOrNotExistFilter() ? "empty or not exist" : "is null", null);
      return new EntityFilterPair(entityFilter, "or", nullFilter);
   }
   
  /**
   * Same round-by-round merge as IN. It needs a non-empty list, which the empty check in
   * getNotInFilterConstructor ensures.
   */
  private static IEntityFilter mergeFilters(List<IEntityFilter> entityFilters) {
     if (entityFilters.size() == 1) {
        return entityFilters.get(0);
     } 
     List<IEntityFilter> mergedResult = doBinaryMerge(entityFilters);
     return mergeFilters(mergedResult);
  }
  
  /**
   * Joins neighbours with AND and carries an odd last filter over. Example: g1, g2, g3 give [g1
   * AND g2, g3], then (g1 AND g2) AND g3, which rejects a value found in any group.
   */
  private static List<IEntityFilter> doBinaryMerge(List<IEntityFilter> entityFilters) {
     Iterator<IEntityFilter> iterator = entityFilters.iterator();
     List<IEntityFilter> mergedResult = new ArrayList<IEntityFilter>();
     while(iterator.hasNext()) {
        IEntityFilter filter1 = iterator.next();
        if (iterator.hasNext()) {
           IEntityFilter filter2 = iterator.next();
           EntityFilterPair pair = new EntityFilterPair(filter1, "AND", filter2);
           mergedResult.add(pair);
        } else {
           mergedResult.add(filter1);
        }
     }
     return mergedResult;
  }
  
  /**
   * Groups by NotInSqlConditionBuilder.MAX_IN_PARAM_NUM, a separate constant from the IN path's
   * limit. With limit N and N+1 values, the groups hold N and 1. Converted duplicates collapse in
   * the set, so a group can hold fewer than N.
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
        // A full group is emitted on each multiple of the limit and a fresh set is started. The
        // else branch emits a partial final group.
        if (count%NotInSqlConditionBuilder.MAX_IN_PARAM_NUM == 0) {
           entityFilters.add(createEntityFilter(compareFilter, groupFilterValues));
           groupFilterValues = new HashSet<Object>();
        } else {
           if (count == valueCollections.size()) {
              entityFilters.add(createEntityFilter(compareFilter, groupFilterValues));
           }
        }
     }
     return entityFilters;
  }

  /**
   * Renders " ( a,b ) " with String.valueOf when the filter needs string values; otherwise the set
   * itself is the not in value.
   */
  private static IEntityFilter createEntityFilter(CompareFilter compareFilter, Set<Object> groupFilterValues) {
     if(compareFilter.needConvertFilterValueToString()) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" ( ");
        for (Object value : groupFilterValues) {
           stringBuilder.append(String.valueOf(value)).append(',');
        }
        // Removes the last comma; each group holds at least one value.
        stringBuilder.setLength(stringBuilder.length()-1);
        stringBuilder.append(" ) ");
        return new SimpleEntityFilter(compareFilter.getFilterName(), "not in", stringBuilder.toString());
     } else {
        return new SimpleEntityFilter(compareFilter.getFilterName(), "not in", groupFilterValues);
     }
  }
}
