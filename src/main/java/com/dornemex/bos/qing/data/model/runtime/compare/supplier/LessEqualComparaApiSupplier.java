package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

/**
 * Less-than-or-equal, using the base pushdown and cloud filter unchanged.
 */
public class LessEqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.LessEqualComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "<=";
   }
}
