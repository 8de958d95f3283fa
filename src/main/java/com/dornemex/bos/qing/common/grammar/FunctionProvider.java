/*
 * Registry of functions by name. Names are upper-cased in Locale.ENGLISH when stored and when
 * looked up, so case never matters, and a later registration replaces an earlier one with the same
 * name.
 */
package com.dornemex.bos.qing.common.grammar;

import com.dornemex.bos.qing.common.grammar.funcimpl.BuiltinFunction;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The function registry the parser looks names up in; names are case-insensitive.
 */
public class FunctionProvider {

	private final Map<String, BuiltinFunction> functions = new ConcurrentHashMap<String, BuiltinFunction>();

	public void regist(BuiltinFunction function) {
		functions.put(function.getName().toUpperCase(Locale.ENGLISH), function);
	}

	public BuiltinFunction getFunction(String name) {
		// Returns null for unregistered names; Parser reports that as error 7.
		return functions.get(name.toUpperCase(Locale.ENGLISH));
	}

}
