package com.dornemex.bos.qing.data.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * A macro in user SQL could not be resolved or used. Unchecked; the message is the macro id or
 * name, and the user-SQL type is attached under "sqlType" after the throw.
 */
public abstract class AbstractMacroException extends RuntimeException {
	private static final long serialVersionUID = 1093561238795410243L;

	private final Map<String, Object> exceptionMassageMap = new HashMap<String, Object>(4);

	public AbstractMacroException(String message) {
		super(message);
	}

	/**
	 * Hands out the live map, not a copy, so entries put through it stay on the exception.
	 */
	public Map<String, Object> getExceptionMassageMap() {
		return exceptionMassageMap;
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void putExceptionMassageMap(String key, Object value) {
		exceptionMassageMap.put(key, value);
	}
}
