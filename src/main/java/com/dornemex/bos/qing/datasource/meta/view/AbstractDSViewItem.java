package com.dornemex.bos.qing.datasource.meta.view;

/**
 * An item of an entity's field tree.
 */
public abstract class AbstractDSViewItem {
    protected String name;

    /**
     * Only subclasses construct items. The name is the only shared state.
     */
    protected AbstractDSViewItem(String name) {
        this.name = name;
    }
}
