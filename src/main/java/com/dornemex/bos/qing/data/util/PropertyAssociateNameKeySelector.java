/*
 * Returns each property's associate name as its MapUtils key; properties sharing an associate name
 * yield equal keys.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.MapUtils;

/**
 * Keys properties by associate name.
 */
public class PropertyAssociateNameKeySelector implements MapUtils.IMapKeySelector<Property> {
    @Override
    public String getKey(Property value) {
        return value.getAssociateName();
    }
}
