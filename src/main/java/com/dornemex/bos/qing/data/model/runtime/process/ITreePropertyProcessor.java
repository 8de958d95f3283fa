/*
 * Declares a hook that fixes an entity's tree properties for a given scene.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;

public interface ITreePropertyProcessor {

    void fixTreeProperty(BoxFixScene fixScene, AbstractEntity abstractEntity);
}
