package com.dornemex.bos.qing.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON over Gson, bound to fields; transient and static fields are skipped.
 */
public class JsonUtil {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public static String encodeToString(Object obj) {
		return GSON.toJson(obj);
	}

	public static Object decodeFromString(String json, Class<?> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
