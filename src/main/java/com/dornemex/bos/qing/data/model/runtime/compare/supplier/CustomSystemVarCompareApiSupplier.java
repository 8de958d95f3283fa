/*
 * Reuses the IN supplier except for getValueHandler, which builds a new
 * CustomSystemVarValueHandler from the current compare filter on each call.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.supplier;

import com.dornemex.bos.qing.data.model.runtime.compare.valueconvert.CustomSystemVarValueHandler;
import com.dornemex.bos.qing.data.util.valueconvert.IValueHandler;

public class CustomSystemVarCompareApiSupplier extends InComparaApiSupplier {

   @Override
   public IValueHandler getValueHandler() {
      return new CustomSystemVarValueHandler(getCompareFilter());
   }
}
