/*
 * A custom strategy hook: given a string-to-string enum map and a value, implementations return a
 * string.
 */
package com.dornemex.bos.qing.data.domain.source.bizmeta.strategy;

import com.dornemex.bos.qing.common.strategy.ICustomStrategy;

import java.util.Map;

public interface IEnumValueStrategy extends ICustomStrategy {

    String handEnumValue(Map<String, String> enumMap, String value);

}
