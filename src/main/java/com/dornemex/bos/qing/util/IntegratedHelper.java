package com.dornemex.bos.qing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge to the host's user directory. No host directory is integrated in this module, so every
 * user id is taken as a valid user whose name is its id.
 */
public class IntegratedHelper {

	/**
	 * Only null ids are dropped and the order is kept; a null list throws NullPointerException.
	 */
	public static List<String> getValidUserIds(List<String> userIds) {
		List<String> validUserIds = new ArrayList<String>(userIds.size());
		for (String userId : userIds) {
			if (userId != null) {
				validUserIds.add(userId);
			}
		}
		return validUserIds;
	}

	public static String getUserName(String userId) {
		return userId;
	}

	/**
	 * Keyed by String.valueOf(userId); each value holds the user's "name".
	 */
	public static Map<String, Map<String, Object>> getUserAndName(List<Long> userIds) {
		// LinkedHashMap keeps the input order. A null id becomes the key "null", and duplicate ids
		// collapse into one entry.
		Map<String, Map<String, Object>> userAndName = new LinkedHashMap<String, Map<String, Object>>(userIds.size());
		for (Long userId : userIds) {
			Map<String, Object> user = new HashMap<String, Object>(2);
			user.put("name", getUserName(String.valueOf(userId)));
			userAndName.put(String.valueOf(userId), user);
		}
		return userAndName;
	}
}
