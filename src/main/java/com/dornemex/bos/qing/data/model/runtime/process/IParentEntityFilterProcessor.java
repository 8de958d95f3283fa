/*
 * Declares a hook that adjusts an entity's filter items using its parent's filters, given the
 * scene and all entities by name.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Entity;

import java.util.Map;

public interface IParentEntityFilterProcessor {

    void fixFilterItemWithParentFilter(BoxFixScene fixScene, Entity filterEntity, Map<String,AbstractEntity> entitysMap);

}
