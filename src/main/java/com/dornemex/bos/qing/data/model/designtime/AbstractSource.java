package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.util.JsonUtil;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Root of all data sources. The type is set by each subclass and written as the "type"
 * attribute (XML) or field (JSON), which selects the subclass when reading back; subclasses
 * add their own attributes in subToXml/subFromXml.
 */
public abstract class AbstractSource {

	private String name;
	private SourceType type;

	protected AbstractSource(SourceType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SourceType getType() {
		return type;
	}

	/**
	 * Hash of the source's JSON form, so equal descriptions give the same value.
	 */
	public String getSourceHashCode() {
		return DigestUtils.md5Hex(JsonUtil.encodeToString(this));
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("Source");
		node.setAttribute("name", name);
		node.setAttribute("type", type.toPersistance());
		subToXml(node);
		return node;
	}

	public void fromXml(IXmlElement node) throws ModelParseException {
		// The type attribute is not read back here: the subclass chosen from it already set the
		// type in its constructor.
		name = getSourceName(node);
		if (null == name) {
			throw new ModelParseException("Source's name must be not null.");
		}
		// Reached only with a non-null name, so subclasses may rely on it.
		subFromXml(node);
	}

	protected abstract void subToXml(IXmlElement node);

	protected abstract void subFromXml(IXmlElement node) throws ModelParseException;

	public static String getSourceName(IXmlElement node) {
		// Null when the attribute is absent, which fromXml rejects.
		return node.getAttribute("name");
	}
}
