/*
 * Holds a parsed API reply whose payload is a Data object, and reports whether the reply or that
 * payload has a missing field, using OpenAPIUtil's reflective check on each in turn.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser.model;

import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;

public class DataReturnInfo extends ReturnInfo {
    private Data result;

    public Data getResult() {
        return result;
    }

    public void setResult(Data result) {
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

        return false;
    }
}
