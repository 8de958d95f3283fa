package com.dornemex.bos.qing.data.model.runtime.api.restful;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;

/**
 * One property of a RESTful entity; dataType is the DesigningDataType name. Every declared field
 * is required.
 */
public class RESTfulProperty {

    private String name;
    private String alias;
    /**
     * Holds a DesigningDataType constant, so a type name that matches no constant cannot be held.
     */
    private DesigningDataType dataType;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DesigningDataType getDataType() {
        return dataType;
    }
}
