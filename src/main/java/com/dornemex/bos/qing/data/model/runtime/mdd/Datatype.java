package com.dornemex.bos.qing.data.model.runtime.mdd;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;

/**
 * Data type of a measure; each constant carries the design-time type a measure of it becomes.
 */
public enum Datatype {
    INTEGER(DesigningDataType.INT),
    DOUBLE(DesigningDataType.NUMBER),
    /**
     * Both DOUBLE and CURRENCY become NUMBER, so the currency kind does not carry into the
     * design-time type.
     */
    CURRENCY(DesigningDataType.NUMBER),
    /**
     * DATE maps to DATETIME, not to a date-only type.
     */
    DATE(DesigningDataType.DATETIME),
    BOOLEAN(DesigningDataType.BOOLEAN),
    STRING(DesigningDataType.STRING);

    private final DesigningDataType designingDataType;

    Datatype(DesigningDataType designingDataType) {
        this.designingDataType = designingDataType;
    }

    public DesigningDataType getDesigningDataType() {
        return designingDataType;
    }
}
