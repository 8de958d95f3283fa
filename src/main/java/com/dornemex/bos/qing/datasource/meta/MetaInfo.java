package com.dornemex.bos.qing.datasource.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered column header of a dataset: name, display name and type per field. Rows are positional
 * against this order.
 */
public class MetaInfo {
    /**
     * addField is the only method here that appends, and it keeps the three lists the same length,
     * so index i describes one field in each. Adding through the returned name lists breaks that.
     */
    private List<String> fieldNames = new ArrayList<String>();
    private List<String> fieldDisplayNames = new ArrayList<String>();
    private List<DataType> fieldDataTypes = new ArrayList<DataType>();

    public void addField(String name, String displayName, DataType dataType) {
        fieldNames.add(name);
        fieldDisplayNames.add(displayName);
        fieldDataTypes.add(dataType);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getFieldDisplayNames() {
        return fieldDisplayNames;
    }

    /**
     * Returns -1 for an unknown field name.
     */
    public int getFieldNameIndex(String fieldName) {
        // With duplicate names, the first match wins.
        return fieldNames.indexOf(fieldName);
    }

    /**
     * Returns null for an index outside the fields, including a negative one.
     */
    public DataType getFieldDataType(int index) {
        // This lets getFieldDataType(getFieldNameIndex(name)) give null for an unknown name
        // instead of throwing.
        if (index < 0 || index >= fieldDataTypes.size()) {
            return null;
        }
        return fieldDataTypes.get(index);
    }
}
