/*
 * Holds one entity's name, alias and parent name, its ordered properties, and a field tree made of
 * sub-views and view items. The getters return the live lists, so callers fill them in place.
 * toMetaInfo copies the properties into a dataset column header.
 */
package com.dornemex.bos.qing.datasource.meta;

import com.dornemex.bos.qing.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.bos.qing.datasource.meta.view.DSMetaEntitySubView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime ER description of one entity: its fields, parent-child dimensions and field views.
 */
public class DSMetaEntity {
    private String name;
    private String alias;
    private String parentName;
    private List<DSMetaProperty> properties = new ArrayList<DSMetaProperty>();
    /**
     * Unlike the other lists, this one is null until setParentChildDimensions is called, so
     * readers must check for null.
     */
    private List<DSParentChildDimension> parentChildDimensions;
    private List<DSMetaEntitySubView> subViews = new ArrayList<DSMetaEntitySubView>();
    private List<AbstractDSViewItem> viewItems = new ArrayList<AbstractDSViewItem>();

    public DSMetaEntity(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<DSMetaProperty> getProperties() {
        return properties;
    }

    public List<DSParentChildDimension> getParentChildDimensions() {
        return parentChildDimensions;
    }

    public void setParentChildDimensions(List<DSParentChildDimension> parentChildDimensions) {
        this.parentChildDimensions = parentChildDimensions;
    }

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }

    /**
     * A new MetaInfo from the current properties, in list order.
     */
    public MetaInfo toMetaInfo() {
        MetaInfo metaInfo = new MetaInfo();
        for (DSMetaProperty property : properties) {
            // Each property's alias becomes the display name. Only names and types are copied, so
            // later edits to the properties list do not change a MetaInfo that was already built.
            metaInfo.addField(property.getName(), property.getAlias(), property.getDataType());
        }
        return metaInfo;
    }
}
