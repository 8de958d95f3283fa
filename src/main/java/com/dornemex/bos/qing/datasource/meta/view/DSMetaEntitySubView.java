package com.dornemex.bos.qing.datasource.meta.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-view of an entity's field tree; sub-views nest. The type is 0 table, 1 flex field,
 * 2 dimension.
 */
public class DSMetaEntitySubView {
    private String name;
    private String alias;
    private int subViewType;
    private List<DSMetaEntitySubView> subViews = new ArrayList<DSMetaEntitySubView>();
    private List<AbstractDSViewItem> viewItems = new ArrayList<AbstractDSViewItem>();

    public DSMetaEntitySubView(String name, String alias, int subViewType) {
        this.name = name;
        this.alias = alias;
        this.subViewType = subViewType;
    }

    /**
     * Children keep insertion order, and there is no duplicate check.
     */
    public void addSubView(DSMetaEntitySubView subView) {
        subViews.add(subView);
    }

    public void addViewItem(AbstractDSViewItem viewItem) {
        viewItems.add(viewItem);
    }
}
