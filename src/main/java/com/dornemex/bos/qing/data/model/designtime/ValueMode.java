package com.dornemex.bos.qing.data.model.designtime;

/**
 * How FilterItem.value is read: a literal, or a macro uid; any other mode reads it as a system
 * variable.
 */
public enum ValueMode {
	/**
	 * Only these two modes have their own reading. Any other value of the mode reads
	 * FilterItem.value as a system variable.
	 */
	Const, MacroVar
}
