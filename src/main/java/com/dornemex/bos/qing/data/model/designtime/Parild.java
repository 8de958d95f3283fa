/*
 * Holds the attributes of a parent/child classification and round-trips them through a "Parild"
 * XML element. toXml always writes name. It writes every other attribute only when it is non-null,
 * so fromXml reads an absent attribute back as null. necessary is stored by enum constant name and
 * parsed back with valueOf. fromXml overwrites every string field, but it changes necessary only
 * when the attribute is present, so a reused instance keeps its earlier value when the attribute
 * is missing.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

/**
 * Parent/child classification of an entity. The field attributes hold design-time property
 * names; the name is also the group of the member properties.
 */
public class Parild {

	/**
	 * Persisted by constant name, so renaming a constant makes older XML fail in fromXml with
	 * "Unknown Necessary".
	 */
	public static enum Necessary {
		Indispensable, RootRepresented
	}

	private String name;
	private String associateName;
	private String alias;
	private String idField;
	private String parentIdField;
	private String defaultDisplayField;
	private String sortAccordingField;
	/**
	 * When null, toXml writes no "necessary" attribute at all.
	 */
	private Necessary necessary;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssociateName() {
		return associateName;
	}

	public void setAssociateName(String associateName) {
		this.associateName = associateName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIdField() {
		return idField;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public String getParentIdField() {
		return parentIdField;
	}

	public void setParentIdField(String parentIdField) {
		this.parentIdField = parentIdField;
	}

	public String getDefaultDisplayField() {
		return defaultDisplayField;
	}

	public void setDefaultDisplayField(String defaultDisplayField) {
		this.defaultDisplayField = defaultDisplayField;
	}

	public String getSortAccordingField() {
		return sortAccordingField;
	}

	public void setSortAccordingField(String sortAccordingField) {
		this.sortAccordingField = sortAccordingField;
	}

	public Necessary getNecessary() {
		return necessary;
	}

	public void setNecessary(Necessary necessary) {
		this.necessary = necessary;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("Parild");
		// Written without the null check because fromXml rejects a node that has no name.
		node.setAttribute("name", name);
		setAttr(node, "associateName", associateName);
		setAttr(node, "alias", alias);
		setAttr(node, "idField", idField);
		setAttr(node, "parentIdField", parentIdField);
		setAttr(node, "defaultDisplayField", defaultDisplayField);
		setAttr(node, "sortAccordingField", sortAccordingField);
		if (necessary != null) {
			node.setAttribute("necessary", necessary.name());
		}
		return node;
	}

	/**
	 * Skipping null values keeps absent attributes absent, so fromXml reads them back as null
	 * rather than as some placeholder text.
	 */
	private static void setAttr(IXmlElement node, String attr, String value) {
		if (value != null) {
			node.setAttribute(attr, value);
		}
	}

	public void fromXml(IXmlElement node) throws ModelParseException {
		name = node.getAttribute("name");
		// name is the only mandatory attribute, and the parse stops here before any other field is
		// touched.
		if (name == null) {
			throw new ModelParseException("Parild's name must be not null.");
		}
		associateName = node.getAttribute("associateName");
		alias = node.getAttribute("alias");
		idField = node.getAttribute("idField");
		parentIdField = node.getAttribute("parentIdField");
		defaultDisplayField = node.getAttribute("defaultDisplayField");
		sortAccordingField = node.getAttribute("sortAccordingField");
		String necessaryString = node.getAttribute("necessary");
		// valueOf is case-sensitive: "RootRepresented" parses, while "rootrepresented" throws
		// IllegalArgumentException and becomes a ModelParseException.
		if (necessaryString != null) {
			try {
				necessary = Necessary.valueOf(necessaryString);
			} catch (IllegalArgumentException e) {
				throw new ModelParseException("Unknown Necessary: " + necessaryString);
			}
		}
	}
}
