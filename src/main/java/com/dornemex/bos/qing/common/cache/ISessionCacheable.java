package com.dornemex.bos.qing.common.cache;

/**
 * An object kept in the global session store as JSON under its cache key for a limited time.
 */
public interface ISessionCacheable {

    String getCacheKey();

    /**
     * Must give JSON that fromJson accepts, since the object is rebuilt from it.
     */
    String toJson();

    /**
     * Builds the object from the JSON that toJson gave.
     */
    ISessionCacheable fromJson(String json);

    int getTimeoutSeconds();
}
