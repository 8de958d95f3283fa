package com.dornemex.bos.qing.data.model.designtime.source.authmodel;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;

import java.util.Map;

/**
 * Authentication of an OpenAPI source: builds the request headers for each URL. The authType
 * field (JSON) or attribute (XML) names the concrete model.
 */
public abstract class AbstractAuthModel {

	/**
	 * Written as the authType attribute. create maps it back to a class, so a new subclass also
	 * needs a branch there.
	 */
	private String authType;

	protected AbstractAuthModel(String authType) {
		this.authType = authType;
	}

	/**
	 * Whether the auth parameters are wrong or missing.
	 */
	public abstract boolean isErrorParam();

	/**
	 * Headers for a request to exactly this URL.
	 */
	public abstract Map<String, String> createRequestHeads(String realUrl) throws OpenAPIException;

	/**
	 * The base class writes authType, so subclasses write only their own attributes.
	 */
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("AuthModel");
		node.setAttribute("authType", authType);
		subToXml(node);
		return node;
	}

	public abstract void fromXml(IXmlElement node);

	protected abstract void subToXml(IXmlElement node);

	/**
	 * The model for an authType, or null for an unknown one.
	 */
	public static AbstractAuthModel create(String authType) {
		// Exact, case-sensitive match; a null authType yields null.
		if (BasicAuthModel.AUTH_TYPE.equals(authType)) {
			return new BasicAuthModel();
		}
		return null;
	}
}
