/*
 * A mutable description of a tree dimension. Each field is filled by its own setter, and only the
 * display field name can be read back. Every field starts null until it is set.
 */
package com.dornemex.bos.qing.datasource.meta;

/**
 * A parent-child (tree) dimension built from an id field, a parent-id field, a display field and
 * a sort field.
 */
public class DSParentChildDimension {
    private String name;
    private String alias;
    private DSDimensionNecessary necessary;
    /**
     * The id field and the parent-id field hold field names, not values. Each row's parent id
     * refers to another row's id to form the tree.
     */
    private String idFieldName;
    private String parentIdFieldName;
    private String displayFieldName;
    /**
     * The name of the field whose values order the nodes; it is null until
     * setSortAccordingFieldName is called.
     */
    private String sortAccordingFieldName;

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setNecessary(DSDimensionNecessary necessary) {
        this.necessary = necessary;
    }

    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }

    public void setParentIdFieldName(String parentIdFieldName) {
        this.parentIdFieldName = parentIdFieldName;
    }

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    public void setDisplayFieldName(String displayFieldName) {
        this.displayFieldName = displayFieldName;
    }

    public void setSortAccordingFieldName(String sortAccordingFieldName) {
        this.sortAccordingFieldName = sortAccordingFieldName;
    }
}
