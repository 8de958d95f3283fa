package com.dornemex.bos.qing.data.model.runtime.api.restful;

import java.util.List;

/**
 * One entity of a RESTful entity structure. Every declared field is required.
 */
public class RESTfulEntity {

    private String name;
    private String alias;
    /**
     * Has no initializer, so it stays null until it is populated.
     */
    private List<RESTfulProperty> properties;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public List<RESTfulProperty> getProperties() {
        return properties;
    }
}
