/*
 * Holds a table's physical metadata as its source reports it: name, display name, source and an
 * ordered, mutable list of Field entries. getFieldNames projects the raw column names in list
 * order.
 */
package com.dornemex.bos.qing.data.model.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Physical metadata of a table, sheet or file as its source reports it; the fields keep their
 * order.
 */
public class Table {

    private String name;
    private String displayName;
    private String source;
    private List<Field> fields = new ArrayList<Field>();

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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Appends in order and performs no duplicate check.
     */
    public void addField(Field field) {
        this.fields.add(field);
    }

    public Collection<String> getFieldNames() {
        // Builds a new list on each call, so changing the result does not affect fields.
        List<String> names = new ArrayList<String>(fields.size());
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }
}
