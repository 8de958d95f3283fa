/*
 * Holds one node of a tree of sub views and writes it to or reads it from an XML element. Each
 * node carries a name, an alias, a view type, child sub views and view items. toXml and fromXml
 * recurse through the child sub views using the element names SubView, EntitySubViews and
 * ViewItems, and they hand each view item to AbstractDMViewItem. Both child lists start as null
 * and are created on the first add or when a wrapper element is read, so their getters may return
 * null.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntitySubView {
    /**
     * Stored in XML by constant name, so renaming a constant stops existing XML from being read
     * back by fromXml.
     */
    public static enum ViewType{
        TABLE,FLEX_FIELD,DIMENSION;
    }
    private String name;
    private String alias;
    /**
     * Defaults to TABLE, the same type fromXml assigns when the subViewType attribute is missing.
     */
    private ViewType viewType = ViewType.TABLE;
    private List<EntitySubView> subViews;
    private List<AbstractDMViewItem> viewItems;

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

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public ViewType getViewType() {
        return viewType;
    }
    
    /**
     * Maps the type to a number: TABLE is 0, FLEX_FIELD is 1 and DIMENSION is 2. The numbers are
     * fixed here rather than taken from ordinal(), so reordering ViewType does not change them. No
     * current constant reaches the default branch, and a null viewType makes the switch throw
     * NullPointerException.
     */
    public int getDSSubViewType(){
        switch(this.viewType){
            case TABLE:
                return 0;
            case DIMENSION:
                return 2;
            case FLEX_FIELD:
                return 1;
            default:
                return 0;
        }
    }

    public void setSubViews(List<EntitySubView> subViews) {
        this.subViews = subViews;
    }

    public List<EntitySubView> getSubViews() {
        return subViews;
    }

    /**
     * Creates the list on first use. Duplicates are kept, so the same instance added twice is
     * written twice by toXml.
     */
    public void addSubView(EntitySubView newEntitySubView) {
        if(subViews == null){
            subViews = new ArrayList<EntitySubView>();
        }
        subViews.add(newEntitySubView);

    }

    /**
     * List.remove drops only the first element equal to the argument. EntitySubView does not
     * override equals, so that means the same instance.
     */
    public void removeSubView(EntitySubView removeDMEntitySubView){
        if(subViews!=null){
            subViews.remove(removeDMEntitySubView);
        }

    }

    /**
     * Does nothing while no view item has been added or set.
     */
    public void removeViewItem(AbstractDMViewItem removeDMViewItem){
        if(viewItems!=null){
            viewItems.remove(removeDMViewItem);
        }

    }

    public void addViewItem(AbstractDMViewItem addDMViewItem) {
        if(viewItems == null){
            viewItems = new ArrayList<AbstractDMViewItem>();
        }
        viewItems.add(addDMViewItem);
    }

    public List<AbstractDMViewItem> getViewItems() {
        return viewItems;
    }

    public void setViewItems(List<AbstractDMViewItem> viewItems) {
        this.viewItems = viewItems;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("SubView");
        node.setAttribute("name", this.name);
        node.setAttribute("alias", this.alias);
        // The concatenation writes the constant name, for example DIMENSION, which fromXml reads
        // back with valueOf.
        node.setAttribute("subViewType", this.viewType+"");
        // A null or empty list produces no wrapper element, and fromXml treats that the same as
        // having no children.
        if(this.subViews != null && this.subViews.size() > 0){
            IXmlElement subViews = XmlUtil.createNode("EntitySubViews");
            for (EntitySubView subView : this.subViews) {
                IXmlElement element = subView.toXml();
                // A child whose toXml returns null is skipped rather than added.
                if(element!=null){
                    subViews.addChild(element);
                }
            }
            node.addChild(subViews);
        }
        if(this.viewItems != null && this.viewItems.size() > 0){
            IXmlElement viewItems =  XmlUtil.createNode("ViewItems");
            for(AbstractDMViewItem item:this.viewItems){
                IXmlElement element = item.toXml();
                if(element!=null){
                    viewItems.addChild(element);
                }
            }
            node.addChild(viewItems);
        }
        return node;
    }

    public void fromXml(IXmlElement node) {
        this.name = node.getAttribute("name");
        this.alias = node.getAttribute("alias");
        String subViewTypeString = node.getAttribute("subViewType");
        // A missing attribute falls back to TABLE, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        if(subViewTypeString == null){
            this.viewType = ViewType.TABLE ;
        }else{
            this.viewType = ViewType.valueOf(subViewTypeString);
        }
        // Writes the resolved type back onto the input node, so reading also fills in a missing
        // subViewType on the element it was given.
        node.setAttribute("subViewType", this.viewType.toString());
        IXmlElement nodeEntitySubViews = node.getChild("EntitySubViews");
        // The list is replaced only when the wrapper exists; otherwise any list already held by
        // this object is kept.
        if(nodeEntitySubViews != null){
            Iterator<IXmlElement> itEntitySubViews = nodeEntitySubViews.getChildren().iterator();
            subViews = new ArrayList<EntitySubView>(nodeEntitySubViews.getChildren().size());
            while(itEntitySubViews.hasNext()){
                IXmlElement nodeEntitySubView = itEntitySubViews.next();
                EntitySubView entitySubView = new EntitySubView();
                entitySubView.fromXml(nodeEntitySubView);
                subViews.add(entitySubView);
            }
        }
        IXmlElement nodeViewItems = node.getChild("ViewItems");
        if(nodeViewItems != null){
            Iterator<IXmlElement> itViewItems = nodeViewItems.getChildren().iterator();
            viewItems = new ArrayList<AbstractDMViewItem>(nodeViewItems.getChildren().size());
            while(itViewItems.hasNext()){
                IXmlElement nodeitViewItem = itViewItems.next();
                // Each item is obtained from AbstractDMViewItem.create with the same node and is
                // then filled by its own fromXml. It is added without a null check.
                AbstractDMViewItem abstractViewItem = AbstractDMViewItem.create(nodeitViewItem);
                abstractViewItem.fromXml(nodeitViewItem);
                viewItems.add(abstractViewItem);
            }
        }
    }


}
