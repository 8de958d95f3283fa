/*
 * Base holder for runtime parameters: a column count, a list of primary properties, and calculated
 * properties kept both as a list and as a name-keyed map. Every member is a plain getter or setter
 * with no checks, and values are stored exactly as passed in.
 */
package com.dornemex.bos.qing.data.model.runtime;

import java.util.List;
import java.util.Map;

public abstract class AbstractRuntimeParams {

    private int columnSize;
    private List<RuntimeProperty> priProperties;
    private List<RuntimeProperty> calculateProperties;
    /**
     * Name-keyed view of the calculated properties, set separately from the list; nothing here
     * keeps the two in step, so callers must.
     */
    private Map<String,RuntimeProperty> calculatePropertiesMap;


    public List<RuntimeProperty> getCalculateProperties() {
        return calculateProperties;
    }

    public void setCalculateProperties(List<RuntimeProperty> calculateProperties) {
        this.calculateProperties = calculateProperties;
    }

    public Map<String, RuntimeProperty> getCalculatePropertiesMap() {
        return calculatePropertiesMap;
    }

    public void setCalculatePropertiesMap(Map<String, RuntimeProperty> calculatePropertiesMap) {
        this.calculatePropertiesMap = calculatePropertiesMap;
    }

    public int getColumnSize()
    {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public List<RuntimeProperty> getPriProperties() {
        return priProperties;
    }

    public void setPriProperties(List<RuntimeProperty> priProperties) {
        this.priProperties = priProperties;
    }
}
