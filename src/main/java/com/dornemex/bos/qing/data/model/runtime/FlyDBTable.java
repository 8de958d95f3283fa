package com.dornemex.bos.qing.data.model.runtime;

import java.util.Map;

/**
 * A FlyDB table with entry (sub) tables: each key is an entry table name, its value the entry's
 * display name. Null when the table has no entries.
 */
public class FlyDBTable extends Table {

    /**
     * Null rather than empty when the table has no entries, so check for null before iterating.
     */
    private Map<String, String> entries;

    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }
}
