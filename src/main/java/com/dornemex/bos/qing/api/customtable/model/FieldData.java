package com.dornemex.bos.qing.api.customtable.model;

/**
 * One field's value in the current row; rebound for each row.
 */
public class FieldData {

    /**
     * Any object can be held here, null included; nothing checks its type.
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
