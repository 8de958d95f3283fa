package com.dornemex.bos.qing.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * JSON over Gson, bound to fields; transient and static fields are skipped. A number read into
 * an Object keeps its text, so it is written back as it was read.
 */
public class JsonUtil {

	/**
	 * Without HTML escaping, '<' and '=' are written as they are; lazy numbers keep "1.50" rather
	 * than turning it into 1.5.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

	public static String encodeToString(Object obj) {
		return GSON.toJson(obj);
	}

	public static Object decodeFromString(String json, Class<?> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
