package com.dornemex.bos.qing.api.customtable.model;

import java.util.Map;

/**
 * One row handed to a row processor, by field name.
 */
public class TableRowObject {

    private Map<String, FieldData> fields;

    private boolean rowDeleted;

    /**
     * The map is kept, not copied, so later changes to it or to its FieldData show through.
     */
    public TableRowObject(Map<String, FieldData> fields) {
        this.fields = fields;
    }

    /**
     * Puts every field's current value into the target under its name.
     */
    public void flushToMap(Map<String, Object> target) {
        for (Map.Entry<String, FieldData> entry : fields.entrySet()) {
            // A field mapped to a null FieldData throws NullPointerException here.
            target.put(entry.getKey(), entry.getValue().getValue());
        }
    }

    /**
     * Told after the row went on whether the filters dropped it.
     */
    public void notifyRowDeleteState(boolean deleted) {
        this.rowDeleted = deleted;
    }
}
