package com.dornemex.bos.qing.common.i18n;

/**
 * The fallback context: the default language.
 */
public class DefaultI18nContext implements II18nContext {
}
