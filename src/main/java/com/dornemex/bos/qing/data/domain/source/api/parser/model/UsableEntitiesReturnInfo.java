/*
 * Wraps a reply whose payload is a list of nodes and reports whether the reply's own fields or any
 * node has a null or empty-string field, stopping at the first one found.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser.model;

import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulNode;

import java.util.List;

public class UsableEntitiesReturnInfo extends ReturnInfo {

    private List<RESTfulNode> result;

    public List<RESTfulNode> getResult() {
        return result;
    }

    public void setResult(List<RESTfulNode> result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        // 检查本类声明的字段
        if (OpenAPIUtil.checkPropertyValueIsNull(this)) {
            return true;
        }

        // The list is non-null here, since the check above covers this class's result field; an
        // empty list prints "[]", passes that check, and this loop then returns false.
        for (RESTfulNode node : getResult()) {
            if (OpenAPIUtil.checkPropertyValueIsNull(node)) {
                return true;
            }
        }

        return false;

    }

    
}
