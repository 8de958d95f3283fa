package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

/**
 * Uses a like operator for a contains match. Any wildcard placement is left to the value handler.
 */
public class IncludComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.IncludeComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "like";
   }
}
