/*
 * Keeps one strategy per interface class in a static concurrent map: register adds or replaces the
 * entry, and getStrategy looks it up.
 */
package com.dornemex.bos.qing.common.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomStrategyRegistrar {

    private static final Map<Class<? extends ICustomStrategy>, ICustomStrategy> STRATEGIES = new ConcurrentHashMap<Class<? extends ICustomStrategy>, ICustomStrategy>();

    public static <T extends ICustomStrategy> void register(Class<T> type, T strategy) {
        // ConcurrentHashMap rejects nulls, so a null type or strategy throws NullPointerException.
        STRATEGIES.put(type, strategy);
    }

    /**
     * @return the strategy registered for the interface, or null
     */
    public static ICustomStrategy getStrategy(Class<? extends ICustomStrategy> type) {
        return STRATEGIES.get(type);
    }
}
