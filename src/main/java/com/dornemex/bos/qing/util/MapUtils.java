package com.dornemex.bos.qing.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MapUtils {

	/**
	 * Picks the map key of a value.
	 */
	public interface IMapKeySelector<T> {
		String getKey(T value);
	}

	/**
	 * A new map keyed by the selector; on a duplicate key the last item wins. A null collection
	 * gives an empty map.
	 */
	public static <T> Map<String, T> collectionToMap(Collection<T> collection, IMapKeySelector<T> selector) {
		if (collection == null) {
			return new HashMap<String, T>();
		}
		// Sized at twice the count, so the map need not grow while it is filled.
		Map<String, T> map = new HashMap<String, T>(collection.size() * 2);
		for (T value : collection) {
			// HashMap accepts a null key, should the selector return one.
			map.put(selector.getKey(value), value);
		}
		return map;
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
}
