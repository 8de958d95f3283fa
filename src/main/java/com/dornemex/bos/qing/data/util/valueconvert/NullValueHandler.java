package com.dornemex.bos.qing.data.util.valueconvert;

import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.datasource.meta.DataType;

/**
 * For NULL and NOT NULL: a string column also counts an empty string as null, so one '' is bound
 * for the extra "col = ?" placeholder; no other type binds anything. Both arguments may be null.
 */
public class NullValueHandler extends ValueHandlerAdapter {

    private DataType rawDataType;

    public NullValueHandler(DataType rawDataType, DBSource.DBType dbType) {
        // Every database type this module knows keeps '' apart from NULL, so the type decides.
        this.rawDataType = rawDataType;
    }

    public boolean isNeedHandleEmptyString() {
        return rawDataType == DataType.STRING;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        // The compared value is ignored, because NULL tests need none.
        return null;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        // Returns '' even though the runtime value is always null here.
        return isNeedHandleEmptyString() ? "" : null;
    }
}
