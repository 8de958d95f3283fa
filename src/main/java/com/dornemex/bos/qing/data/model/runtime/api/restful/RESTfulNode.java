package com.dornemex.bos.qing.data.model.runtime.api.restful;

/**
 * One usable entity listed by a RESTful data set server. Every declared field is required: the
 * response check rejects a node with any null or empty field.
 */
public class RESTfulNode {

    private String name;
    private String alias;

    /**
     * A null or empty name or alias fails the response check.
     */
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
