/*
 * Holds a list of RESTfulEntity objects; the setter stores it and the getter returns that same
 * reference.
 */
package com.dornemex.bos.qing.data.model.runtime.api.restful;

import java.util.List;

public class EntityStructure {
	private List<RESTfulEntity> entities;
	
	public List<RESTfulEntity> getEntities() {
		return entities;
	}
	
	public void setEntities(List<RESTfulEntity> entities) {
		this.entities = entities;
	}
}
