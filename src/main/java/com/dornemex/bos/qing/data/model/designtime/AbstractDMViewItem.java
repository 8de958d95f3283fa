package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;

/**
 * A named view item of an entity or sub view: a group ("GroupView") or a group member
 * ("GroupItemView"). Items are matched by identity.
 */
public abstract class AbstractDMViewItem {

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract IXmlElement toXml();

	public abstract void fromXml(IXmlElement node);

	/**
	 * Picks the subtype from the node name; fromXml fills it in afterwards.
	 */
	public static AbstractDMViewItem create(IXmlElement node) {
		// The node name must match exactly; only "GroupView" yields a group.
		if ("GroupView".equals(node.getName())) {
			return new DMGroupView();
		}
		// Every other node name, null included, becomes a group item, so an unknown node is not
		// rejected here.
		return new DMGroupItemView();
	}
}
