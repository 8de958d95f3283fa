/*
 * Implements HTTP basic authentication for OpenAPI sources. The user name and password persist as
 * optional attributes of the AuthModel element. isErrorParam checks that they are usable, and
 * createRequestHeads builds a single Authorization header that ignores the URL.
 */
package com.dornemex.bos.qing.data.model.designtime.source.authmodel;

import com.dornemex.bos.qing.common.xml.IXmlElement;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP basic authentication: every request carries "Authorization: Basic base64(user:password)".
 */
public class BasicAuthModel extends AbstractAuthModel {

	public static final String AUTH_TYPE = "Basic";

	private String userName;
	private String password;

	public BasicAuthModel() {
		super(AUTH_TYPE);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A user name is required and may not contain ':'; the password may be empty but not null.
	 */
	@Override
	public boolean isErrorParam() {
		// A colon is refused because the credentials are joined with ':', and the first colon
		// separates the user from the password.
		return userName == null || userName.trim().isEmpty() || userName.indexOf(':') >= 0 || password == null;
	}

	@Override
	public Map<String, String> createRequestHeads(String realUrl) {
		Map<String, String> heads = new HashMap<String, String>(2);
		// "admin" with "pw" gives "admin:pw", which the next line encodes as "YWRtaW46cHc=". A
		// null part would be concatenated as the text "null", a case isErrorParam reports.
		String credentials = userName + ":" + password;
		heads.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return heads;
	}

	@Override
	protected void subToXml(IXmlElement node) {
		if (userName != null) {
			node.setAttribute("userName", userName);
		}
		if (password != null) {
			node.setAttribute("password", password);
		}
	}

	@Override
	public void fromXml(IXmlElement node) {
		// Missing attributes become null, which isErrorParam then flags.
		userName = node.getAttribute("userName");
		password = node.getAttribute("password");
	}
}
