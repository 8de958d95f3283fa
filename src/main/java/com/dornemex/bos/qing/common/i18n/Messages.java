package com.dornemex.bos.qing.common.i18n;

import com.dornemex.bos.qing.common.context.QingContext;

/**
 * Multi-language strings. No resource bundles are shipped, so every lookup gives the default
 * text the caller passes; "#1"-style placeholders are left to the caller.
 */
public class Messages {

	public enum ProjectName {
		QING_DATA
	}

	/**
	 * Each overload ignores the key and context and returns defaultText.
	 */
	public static String getMLS(String key, String defaultText, ProjectName projectName) {
		return defaultText;
	}

	public static String getMLS(QingContext qingContext, String key, String defaultText, ProjectName projectName) {
		return defaultText;
	}

	public static String getMLS(II18nContext i18nContext, String key, String defaultText, ProjectName projectName) {
		return defaultText;
	}
}
