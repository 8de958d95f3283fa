package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.datasource.meta.DataType;

/**
 * Column metadata: the raw column name, an optional display name, the Java class name of its
 * values and the runtime data type parsed from that class name.
 */
public class Field {

    private String name;
    /**
     * Optional; may be null.
     */
    private String displayName;
    private String className;
    /**
     * Kept apart from className; setting one does not update the other.
     */
    private DataType dataType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
