/*
 * Contract for a named hierarchy that writes its properties into an Entity, optionally inside a
 * sub-view.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;

public interface IHierarchy {
	String getName();
	String getDisplayName();
    void toDM(Entity entity, EntitySubView entitySubView);
}
