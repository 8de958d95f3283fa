/*
 * Named, aliased view group that holds a list of group item views but saves only its name and
 * alias to a "GroupView" XML node. Neither toXml nor fromXml touches the item list, so items must
 * be rebuilt separately after an XML round trip. The add and remove methods tolerate a null list,
 * which setItems can introduce: adding recreates an empty list first, while removing does nothing.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class DMGroupView extends AbstractDMViewItem {

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    private String alias;

    public List<DMGroupItemView> getItems() {
        return items;
    }

    public void setItems(List<DMGroupItemView> items) {
        this.items = items;
    }
    
    /**
     * Takes the wider AbstractDMViewItem type; removeAll drops every element equal to any element
     * of the argument, and elements of other types simply match nothing.
     */
    public void removeItems(List<AbstractDMViewItem> removedmGroupViewItems) {
        if (null != items) {
            items.removeAll(removedmGroupViewItems);
        }
    }
    
    public void removeItem(DMGroupItemView removeDMGroupItemView) {
        if (null != items) {
            items.remove(removeDMGroupItemView);
        }
    }
    
    public void addItem(DMGroupItemView dmGroupItemView) {
        if (null == items) {
            items = new ArrayList<DMGroupItemView>();
        }
        items.add(dmGroupItemView);
    }

    private List<DMGroupItemView> items = new ArrayList<DMGroupItemView>();

    @Override
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("GroupView");
        node.setAttribute("name", name);
        node.setAttribute("alias", alias);
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) {
        name = node.getAttribute("name");
        alias = node.getAttribute("alias");
    }
}
