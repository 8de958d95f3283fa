package com.dornemex.bos.qing.data.model.designtime;

/**
 * A macro variable offered to the designer: its uid (as referenced in user SQL and filters) and
 * its display name. Filled in by the host's macro module.
 */
public class DesigntimeMacro {

	/**
	 * References in user SQL and filters use this uid; the name is for display only.
	 */
	private String uid;
	private String name;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
