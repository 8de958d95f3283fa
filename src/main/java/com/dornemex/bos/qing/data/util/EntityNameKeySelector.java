/*
 * Keys entities by their name for MapUtils, so entities with equal names share one key.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.util.MapUtils;

public class EntityNameKeySelector implements MapUtils.IMapKeySelector<AbstractEntity> {
    @Override
    public String getKey(AbstractEntity value) {
        return value.getName();
    }
}
