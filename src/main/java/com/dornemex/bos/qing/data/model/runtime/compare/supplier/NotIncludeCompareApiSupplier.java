package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.IComparator;

/**
 * Not-contains using not like. Unlike not-equal, rows with a null field are not added back.
 */
public class NotIncludeCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

   @Override
   public IComparator getComparator() {
      return new IComparator.NotIncludeComparator();
   }

   @Override
   protected String getDbConditionString() {
      return "not like";
   }
}
