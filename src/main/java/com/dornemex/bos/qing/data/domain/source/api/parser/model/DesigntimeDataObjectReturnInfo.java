/*
 * Wraps a design-time reply whose payload is an entity structure and validates it top-down: the
 * reply's own declared fields, then the structure, then each entity and each of that entity's
 * properties. The first null or empty-string field found at any level makes
 * checkPropertyValueIsNull return true at once; false means every level was complete.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser.model;

import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulEntity;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulProperty;

public class DesigntimeDataObjectReturnInfo extends ReturnInfo {

    private EntityStructure result;

    public EntityStructure getResult() {
        return result;
    }

    public void setResult(EntityStructure result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        // 检查本类声明的字段
        if (OpenAPIUtil.checkPropertyValueIsNull(this)) {
            return true;
        }
        // 检查result对象的字段
        if (OpenAPIUtil.checkPropertyValueIsNull(getResult())) {
            return true;
        }

        // Reaching this loop means result is non-null, so it can be dereferenced; each entity is
        // checked before its properties, and the first gap stops the scan.
        for (RESTfulEntity entity : getResult().getEntities()) {
            if (OpenAPIUtil.checkPropertyValueIsNull(entity)) {
                return true;
            }
            for (RESTfulProperty property : entity.getProperties()) {
                if (OpenAPIUtil.checkPropertyValueIsNull(property)) {
                    return true;
                }
            }
        }
        return false;

    }
}
