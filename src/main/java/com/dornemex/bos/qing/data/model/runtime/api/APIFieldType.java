package com.dornemex.bos.qing.data.model.runtime.api;

/**
 * Field types a program data set may declare; each persists as the DesigningDataType of the same
 * name.
 */
public enum APIFieldType {

    BOOLEAN,
    INT,
    NUMBER,
    DATE,
    DATETIME,
    STRING;

    /**
     * Returns the constant name, which is used as a DesigningDataType name, so the two enums'
     * constant names must stay the same.
     */
    public String toPersistance() {
        return name();
    }
}
