/*
 * Records a join between two entities by naming a property on each side, along with its
 * cardinality and two keep flags packed as bits into one int. Related converts cardinality to and
 * from the "1-1", "1-n" and "n-1" codes. toXml writes a "Relation" element, and fromXml requires
 * all four names and a known code before filling the fields.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

public class Relation {
	
	
	/**
	 * Bit values combined in keepFifthWheel: 1 is the from side, 2 the to side, and 3 means both.
	 */
	public static final int KFW_FROM_POINT = 1;
	public static final int KFW_TO_POINT = 2;
	
	public enum Related {
		From1To1, From1ToN, FromNTo1;
		
		public String toPersistance() {
			if (this == From1To1) {
				return "1-1";
			} else 	if (this == From1ToN) {
				return "1-n";
			} else 	if (this == FromNTo1) {
				return "n-1";
			}
			// Reached only if a constant has no branch above.
			throw new RuntimeException("Modify here.");
		}
		
		/**
		 * Matching is exact and case-sensitive; null or any other text throws ModelParseException.
		 */
		public static Related fromPersistance(String name) throws ModelParseException {
			if ("1-1".equals(name)) {
				return From1To1;
			}
			if ("1-n".equals(name)) {
				return From1ToN;
			}
			if ("n-1".equals(name)) {
				return FromNTo1;
			}
			throw new ModelParseException("Unknown Related: " + name);
		}
	}
	
	
	private String fromEntity;
	private String toEntity;
	private String fromProperty;
	private String toProperty;
	private Related related;
	/**
	 * Normally 0 to 3 through the setters, but fromXml stores whatever integer is persisted.
	 */
	private int keepFifthWheel = 0;
	
	public String getFromEntity() {
		return fromEntity;
	}
	public void setFromEntity(String name) {
		this.fromEntity = name;
	}
	public String getToEntity() {
		return toEntity;
	}
	public void setToEntity(String name) {
		this.toEntity = name;
	}
	public String getFromProperty() {
		return fromProperty;
	}
	public void setFromProperty(String name) {
		this.fromProperty = name;
	}
	public String getToProperty() {
		return toProperty;
	}
	public void setToProperty(String name) {
		this.toProperty = name;
	}
	public Related getRelated() {
		return related;
	}
	public void setRelated(Related related) {
		this.related = related;
	}
	
	
	public boolean isFromPointKeepFifthWheel() {
		// With keepFifthWheel 2, this returns false while isToPointKeepFifthWheel returns true.
		return (keepFifthWheel & KFW_FROM_POINT) == KFW_FROM_POINT;
	}
	public void setFromPointKeepFifthWheel(boolean isKeep) {
		if (isKeep) {
			keepFifthWheel |= KFW_FROM_POINT;
		} else {
			// Clears only this bit and leaves the to-side bit as it was.
			keepFifthWheel &= ~KFW_FROM_POINT;
		}
	}
	
	
	public boolean isToPointKeepFifthWheel() {
		return (keepFifthWheel & KFW_TO_POINT) == KFW_TO_POINT;
	}
	public void setToPointKeepFifthWheel(boolean isKeep) {
		if (isKeep) {
			keepFifthWheel |= KFW_TO_POINT;
		} else {
			keepFifthWheel &= ~KFW_TO_POINT;
		}
	}
	
	
	public IXmlElement toXml() {
		IXmlElement  node = XmlUtil.createNode("Relation");
		node.setAttribute("fromEntity", fromEntity);
		node.setAttribute("fromProperty", fromProperty);
		node.setAttribute("toEntity", toEntity);
		node.setAttribute("toProperty", toProperty);
		// related must be set, since toPersistance is called on it without a null check.
		node.setAttribute("related", related.toPersistance());

		XmlUtil.writeAttrIntWhenExist(node, "keepFifthWheel", keepFifthWheel);
		return node;
	}
	
	public void fromXml(IXmlElement node) throws ModelParseException {
		fromEntity = node.getAttribute("fromEntity");
		fromProperty = node.getAttribute("fromProperty");
		toEntity = node.getAttribute("toEntity");
		toProperty = node.getAttribute("toProperty");
		// All four names are checked before related is parsed, so an incomplete node fails with
		// this message first.
		if (fromEntity == null || fromProperty == null || toEntity == null || toProperty == null) {
			throw new ModelParseException("Incomplete Relation.");
		}
		related = Related.fromPersistance(node.getAttribute("related"));
		String kfw = node.getAttribute("keepFifthWheel");
		if (kfw != null) {
			// A non-numeric value throws NumberFormatException; when the attribute is absent, the
			// current bits stay as they are.
			keepFifthWheel = Integer.parseInt(kfw);
		}
		
	}
}
