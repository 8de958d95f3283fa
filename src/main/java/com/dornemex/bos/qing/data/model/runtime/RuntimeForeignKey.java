/*
 * Runtime copy of a foreign key's entity association, primary-key property and display property
 * names, read once at construction. The setters reassign only this object's fields, so they never
 * change the ForeignKey it came from.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.data.model.designtime.ForeignKey;

public class RuntimeForeignKey {

	private String entityAssociateName;
	private String pkPropertyName;
	private String displayPropertyName;
	
	/**
	 * A null foreignKey throws NullPointerException here.
	 */
	public RuntimeForeignKey(ForeignKey foreignKey){
		entityAssociateName = foreignKey.getEntityAssociateName();
		pkPropertyName = foreignKey.getPkPropertyName();
		displayPropertyName = foreignKey.getDisplayPropertyName();
	}
	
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
}
