/*
 * Reports a field key, a hide-in-analysis flag and visible flex reference property names.
 */
package com.dornemex.bos.qing.data.model.runtime.flexfield;

import java.util.Set;

public interface IRuntimeFlexField {
    public String getFieldKey();
    public boolean isHideInAnalysis();
    public Set<String> getAllVisibleFlexRefPropNames();
    
}
