/*
 * Describes one entity field: its name, the alias shown to users, its data type, a format string,
 * a hidden flag, and an optional group.
 */
package com.dornemex.bos.qing.datasource.meta;

/**
 * One field of a DSMetaEntity.
 */
public class DSMetaProperty {
    private String name;
    private String alias;
    private DataType dataType;
    private String formatString;
    private boolean hide;
    /**
     * Not set by the constructor; it stays null until setGroup is called.
     */
    private String group;

    public DSMetaProperty(String name, String alias, DataType dataType, String formatString, boolean hide) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
        this.formatString = formatString;
        this.hide = hide;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
