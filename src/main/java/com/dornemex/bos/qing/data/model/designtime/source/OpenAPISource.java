/*
 * Describes an OpenAPI source by its type, its encoded url and an optional authentication model,
 * serialized through the AbstractSource hooks. The auth model is written as a child element. On
 * reading, AbstractAuthModel.create instantiates it from the child's authType attribute, and then
 * its own fromXml fills it.
 */
package com.dornemex.bos.qing.data.model.designtime.source;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.designtime.source.authmodel.AbstractAuthModel;

/**
 * An OpenAPI source: a RESTful data-set server or a provider class loaded by name. The url is
 * Base64-encoded (the URL, or the provider class name).
 */
public class OpenAPISource extends AbstractSource {

	public static enum OpenAPIType {
		RESTFUL_DATA_SET, PROGRAM_DATA_SET
	}

	private OpenAPIType openAPIType;
	private String url;
	private AbstractAuthModel authModel;

	public OpenAPISource() {
		super(SourceType.OPENAPI);
	}

	public OpenAPIType getOpenAPIType() {
		return openAPIType;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Null when the source needs no authentication.
	 */
	public AbstractAuthModel getAuthModel() {
		return authModel;
	}

	@Override
	protected void subToXml(IXmlElement node) {
		// openAPIType must be set before serializing, since name() on null throws
		// NullPointerException.
		node.setAttribute("openAPIType", openAPIType.name());
		node.setAttribute("url", url);
		if (authModel != null) {
			node.addChild(authModel.toXml());
		}
	}

	@Override
	protected void subFromXml(IXmlElement node) throws ModelParseException {
		String type = node.getAttribute("openAPIType");
		url = node.getAttribute("url");
		// Both are checked before valueOf, so a missing type gives this message rather than the
		// "Unknown openAPIType" one.
		if (type == null || url == null) {
			throw new ModelParseException("OpenAPISource's openAPIType and url must be not null.");
		}
		try {
			openAPIType = OpenAPIType.valueOf(type);
		} catch (IllegalArgumentException e) {
			throw new ModelParseException("Unknown openAPIType: " + type);
		}
		IXmlElement nodeAuthModel = node.getChild("AuthModel");
		// Reset first so that reusing an instance on a node without an AuthModel child clears any
		// model left from an earlier load.
		authModel = null;
		if (nodeAuthModel != null) {
			authModel = AbstractAuthModel.create(nodeAuthModel.getAttribute("authType"));
			// create recognizes only "Basic", so an element with authType "Digest" or with no
			// authType gets null here and fails the load.
			if (authModel == null) {
				throw new ModelParseException("Unknown authType: " + nodeAuthModel.getAttribute("authType"));
			}
			authModel.fromXml(nodeAuthModel);
		}
	}
}
