package com.dornemex.bos.qing.common.xml;

import java.util.List;

/**
 * A mutable, in-memory XML element: a name, string attributes and child elements in order.
 */
public interface IXmlElement {

	String getName();

	void setName(String name);

	/**
	 * Returns null when the attribute is missing.
	 */
	String getAttribute(String name);

	void setAttribute(String name, String value);

	/**
	 * Children keep the order they were added in and names may repeat, which is why searchChildren
	 * returns a list.
	 */
	void addChild(IXmlElement child);

	/**
	 * The first direct child with this name, or null.
	 */
	IXmlElement getChild(String name);

	List<IXmlElement> getChildren();

	/**
	 * Every direct child with this name; never null.
	 */
	List<IXmlElement> searchChildren(String name);
}
