/*
 * Stores a property's link to another entity: the entity's name, its primary-key property and an
 * optional display property. The class converts this link to and from a ForeignKey XML node.
 * fromXml requires the entity and key names. The display name is optional: toXml omits it when it
 * is null, and fromXml leaves it null when the attribute is absent.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

/**
 * Reference from a property to another entity's primary key and display property.
 */
public class ForeignKey {

	private String entityAssociateName;
	private String pkPropertyName;
	private String displayPropertyName;

	public String getEntityAssociateName() {
		return entityAssociateName;
	}

	public void setEntityAssociateName(String entityAssociateName) {
		this.entityAssociateName = entityAssociateName;
	}

	public String getPkPropertyName() {
		return pkPropertyName;
	}

	public void setPkPropertyName(String pkPropertyName) {
		this.pkPropertyName = pkPropertyName;
	}

	public String getDisplayPropertyName() {
		return displayPropertyName;
	}

	public void setDisplayPropertyName(String displayPropertyName) {
		this.displayPropertyName = displayPropertyName;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("ForeignKey");
		node.setAttribute("entityAssociateName", entityAssociateName);
		node.setAttribute("pkPropertyName", pkPropertyName);
		if (displayPropertyName != null) {
			node.setAttribute("displayPropertyName", displayPropertyName);
		}
		return node;
	}

	public void fromXml(IXmlElement node) throws ModelParseException {
		entityAssociateName = node.getAttribute("entityAssociateName");
		pkPropertyName = node.getAttribute("pkPropertyName");
		// Both names are checked before the display name is read, so an incomplete node fails
		// without touching displayPropertyName, although the two name fields have already been
		// overwritten.
		if (entityAssociateName == null || pkPropertyName == null) {
			throw new ModelParseException("Incomplete ForeignKey.");
		}
		displayPropertyName = node.getAttribute("displayPropertyName");
	}
}
