package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.MapUtils;

/**
 * Keys properties by the name of the base property they relate to.
 */
public class PropertyRelatedBaseKeySelector implements MapUtils.IMapKeySelector<Property> {
    @Override
    public String getKey(Property value) {
        // A property that relates to no base property yields a null key.
        return value.getRelatedBaseProperty();
    }
}
