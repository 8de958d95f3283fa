package com.dornemex.bos.qing.common.session;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A key-value store shared by all requests: hashes of strings and cached objects, each key with
 * an optional expiry.
 */
public interface IGlobalQingSession {

    /**
     * @return the cached object, or null when there is none
     */
    <T extends ISessionCacheable> T getCache(String key, Class<T> clazz);

    /**
     * Stores the object under its cache key for its timeout.
     */
    void setCache(ISessionCacheable obj);

    String hGet(String key, String field);

    void hSet(String key, String field, String value);

    /**
     * @return the fields of the hash, empty when there is none
     */
    List<String> hKeys(String key);

    void hRemove(String key, String field);

    void remove(String key);

    /**
     * In the memory store, an absent key is left alone and an existing expiry is replaced.
     */
    void expireAfter(String key, long amount, TimeUnit unit);
}
