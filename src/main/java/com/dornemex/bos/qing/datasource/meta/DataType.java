package com.dornemex.bos.qing.datasource.meta;

/**
 * Runtime type of a data-source field.
 */
public enum DataType {
    /**
     * A new constant falls into the default branch of switches such as the one in
     * RelativeDateValueHandler.
     */
    STRING, INT, NUMBER, DATE, DATETIME, BOOLEAN
}
