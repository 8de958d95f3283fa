/*
 * A view item that groups field references under a name and an alias. addField appends, so
 * insertion order is kept and duplicates are allowed.
 */
package com.dornemex.bos.qing.datasource.meta.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of field items.
 */
public class DSMetaFieldGroup extends AbstractDSViewItem {
    private String alias;
    private List<DSMetaFieldItem> fields = new ArrayList<DSMetaFieldItem>();

    public DSMetaFieldGroup(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    public void addField(DSMetaFieldItem field) {
        fields.add(field);
    }
}
