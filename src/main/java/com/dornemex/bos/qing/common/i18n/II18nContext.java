package com.dornemex.bos.qing.common.i18n;

/**
 * The language context a message is looked up for.
 */
public interface II18nContext {
}
