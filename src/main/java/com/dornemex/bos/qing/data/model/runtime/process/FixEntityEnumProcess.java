/*
 * Marks every property of the given entities whose isMulBasedataField extension is true as a void
 * enum property.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Property;

import java.util.List;

/**
 *枚举字段的处理 
 */
public class FixEntityEnumProcess {

    public static void process(List<AbstractEntity> abstractEntities) {
        for (AbstractEntity dmEntity : abstractEntities) {
            List<Property> properties = dmEntity.getProperties();
            for (Property property : properties) {
                Boolean isMulBasedataProp = property.getExtensionValue("isMulBasedataField", Boolean.class);
                // The null check comes first, so a property without the extension is skipped
                // instead of failing on unboxing.
                if (null != isMulBasedataProp && isMulBasedataProp) {
                    property.setIsVoidEnumProp(true);
                }
            }

        }
    }
}
