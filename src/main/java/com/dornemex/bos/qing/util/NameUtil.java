package com.dornemex.bos.qing.util;

import java.util.Map;

public class NameUtil {

	/**
	 * The pure form of a raw name: trimmed, with the characters that break a "[name]" or
	 * "table.name" reference (brackets, dot, quotes, control characters) turned into '_'. The map
	 * counts the pure names seen so far; a repeated one gets a number appended ("a", "a1", "a2")
	 * and the returned name is recorded in the map. A null map means no de-duplication.
	 */
	public static String getPureName(String name, Map<String, Integer> repeatMap) {
		if (name == null) {
			return null;
		}
		String trimmed = name.trim();
		StringBuilder sb = new StringBuilder(trimmed.length());
		for (int i = 0, n = trimmed.length(); i < n; i++) {
			char c = trimmed.charAt(i);
			// Control characters also become '_', so no line break survives in a name.
			if (c == '[' || c == ']' || c == '.' || c == '\'' || c == '"' || c == '`' || Character.isISOControl(c)) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		String pureName = sb.toString();
		if (repeatMap == null) {
			return pureName;
		}
		// The stored count is the next suffix to try for this pure name.
		Integer count = repeatMap.get(pureName);
		int times = count == null ? 0 : count;
		String result = times == 0 ? pureName : pureName + times;
		// Skips suffixes already taken. If "a1" came in earlier as a raw name, the second "a"
		// becomes "a2".
		while (repeatMap.containsKey(result)) {
			times++;
			result = pureName + times;
		}
		// Records both the base count and the suffixed name, so a later raw "a2" is numbered too,
		// as "a21".
		repeatMap.put(pureName, times + 1);
		if (!result.equals(pureName)) {
			repeatMap.put(result, 1);
		}
		return result;
	}
}
