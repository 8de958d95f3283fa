package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

/**
 * Strict less-than, using the base pushdown and cloud filter unchanged.
 */
public class LessComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.LessComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "<";
   }
}
