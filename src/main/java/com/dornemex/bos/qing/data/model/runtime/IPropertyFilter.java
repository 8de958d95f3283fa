/*
 * Predicate that tells, for each design-time Property, whether doFilter accepts it.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.data.model.designtime.Property;

public interface IPropertyFilter
{
    boolean doFilter(Property property);
}
