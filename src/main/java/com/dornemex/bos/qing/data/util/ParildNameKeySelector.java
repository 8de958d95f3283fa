/*
 * Returns each parild's name as its MapUtils key; parilds sharing a name yield equal keys.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.util.MapUtils;

/**
 * Keys parilds by name.
 */
public class ParildNameKeySelector implements MapUtils.IMapKeySelector<Parild> {
    @Override
    public String getKey(Parild value) {
        return value.getName();
    }
}
