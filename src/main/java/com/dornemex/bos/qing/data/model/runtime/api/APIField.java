/*
 * Describes one field of a program data set table: name, alias and declared APIFieldType. All
 * three are set once through the constructor, since the class has no setters.
 */
package com.dornemex.bos.qing.data.model.runtime.api;

/**
 * One field of a program data set's table.
 */
public class APIField {

    private String name;
    private String alias;
    private APIFieldType dataType;

    public APIField(String name, String alias, APIFieldType dataType) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public APIFieldType getDataType() {
        return dataType;
    }
}
