/*
 * Mutable holder for a program data set's table, with a name, an alias and its APIField list.
 */
package com.dornemex.bos.qing.data.model.runtime.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The table structure a program data set provider returns.
 */
public class APITable {

    private String name;
    private String alias;
    private List<APIField> apiFields = new ArrayList<APIField>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns the live list, so callers can add fields to it directly.
     */
    public List<APIField> getAPIFields() {
        return apiFields;
    }

    /**
     * Replaces the list reference itself, so a null argument leaves getAPIFields returning null.
     */
    public void setAPIFields(List<APIField> apiFields) {
        this.apiFields = apiFields;
    }
}
