/*
 * A mutable holder that pairs a table name with a mapping key, with a getter and setter for each
 * and no other behaviour.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

public class DWRefTable {

	private String tableName;
	private String mappingKey;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getMappingKey() {
		return mappingKey;
	}

	public void setMappingKey(String mappingKey) {
		this.mappingKey = mappingKey;
	}

}
