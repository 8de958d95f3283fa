package com.dornemex.bos.qing.data.model.designtime;

import java.util.List;

/**
 * A custom system variable as stored in the value of a CUSTOM_VARIABALE_MATCH filter (JSON); the
 * source domain expands it into the set of values compared.
 */
public class CustomSystemVarValue {

	private String varName;
	/**
	 * There are no setters; both fields come from the decoded JSON and are null when absent there.
	 */
	private List<String> defaultValues;

	public String getVarName() {
		return varName;
	}

	public List<String> getDefaultValues() {
		return defaultValues;
	}
}
