package com.dornemex.bos.qing.data.model.designtime;

/**
 * Kind of a data source; selects the source domain family. Stored by enum name.
 */
public enum SourceType {
	DB, File, BizMeta, OPENAPI;

	/**
	 * The persisted form is the constant name, so renaming a constant changes the stored value.
	 */
	public String toPersistance() {
		return name();
	}
}
