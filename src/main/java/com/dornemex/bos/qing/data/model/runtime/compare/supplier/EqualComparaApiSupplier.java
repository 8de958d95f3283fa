/*
 * Pairs an EqualComparator for in-memory checks with the = operator, which the base class uses for
 * both query forms.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

public class EqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.EqualComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "=";
   }
}
