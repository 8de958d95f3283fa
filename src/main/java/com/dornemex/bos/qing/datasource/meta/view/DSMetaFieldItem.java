package com.dornemex.bos.qing.datasource.meta.view;

/**
 * A reference to a field by name.
 */
public class DSMetaFieldItem extends AbstractDSViewItem {

    /**
     * The name alone identifies the field. There is no alias or type here.
     */
    public DSMetaFieldItem(String name) {
        super(name);
    }
}
