/*
 * Named view item that saves and restores only its name through a "GroupItemView" XML node: toXml
 * writes the attribute and fromXml reads it back.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;

public class DMGroupItemView extends AbstractDMViewItem {
    
    public DMGroupItemView(String name) {
        this.name = name;
    }
    
    /**
     * Leaves name unset until fromXml or a subclass fills it.
     */
    public DMGroupItemView() {
	};

    @Override
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("GroupItemView");
        node.setAttribute("name", name);
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) {
        name = node.getAttribute("name");
    }
}
