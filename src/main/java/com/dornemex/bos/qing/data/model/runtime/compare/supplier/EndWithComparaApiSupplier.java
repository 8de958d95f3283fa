/*
 * Pairs an EndWithComparator for in-memory checks with the like operator, which the base class
 * puts into both query forms.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

public class EndWithComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.EndWithComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "like";
   }
}
