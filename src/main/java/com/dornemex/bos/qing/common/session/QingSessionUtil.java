/*
 * Provides one process-wide IGlobalQingSession backed by a HashMap of Entry objects. Every public
 * method synchronizes on that single store. A key holds either a JSON string written by setCache
 * or a string hash created by hSet. Expiry is checked lazily in getEntry, which every read of a
 * key goes through; getCache rebuilds an object by instantiating the requested class and passing
 * it the stored JSON.
 */
package com.dornemex.bos.qing.common.session;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * In-process version of the host's global session: an in-memory store with expiry in this JVM.
 */
public class QingSessionUtil {

    /**
     * One instance for the whole JVM, so every caller sees the same data.
     */
    private static final IGlobalQingSession GLOBAL_SESSION = new MemoryGlobalQingSession();

    public static IGlobalQingSession getGlobalQingSessionImpl() {
        return GLOBAL_SESSION;
    }

    /**
     * In-memory store of this JVM. An expired key is dropped when it is next touched.
     */
    private static class MemoryGlobalQingSession implements IGlobalQingSession {

        private final Map<String, Entry> entries = new HashMap<String, Entry>();

        @Override
        public synchronized <T extends ISessionCacheable> T getCache(String key, Class<T> clazz) {
            Entry entry = getEntry(key);
            if (entry == null || !(entry.value instanceof String)) {
                return null;
            }
            try {
                // newInstance needs an accessible no-argument constructor, and its failures become
                // IllegalStateException. A key that holds a hash is treated as having no cached
                // object.
                return clazz.cast(clazz.newInstance().fromJson((String) entry.value));
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void setCache(ISessionCacheable obj) {
            Entry entry = new Entry(obj.toJson());
            // With a timeout of 60 seconds, the entry expires 60000 ms from now. A timeout of 0
            // sets the expiry to now, so the next read finds the entry expired.
            entry.expireTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(obj.getTimeoutSeconds());
            entries.put(obj.getCacheKey(), entry);
        }

        @Override
        public synchronized String hGet(String key, String field) {
            Map<String, String> hash = getHash(key, false);
            return hash == null ? null : hash.get(field);
        }

        @Override
        public synchronized void hSet(String key, String field, String value) {
            // When the key is missing or holds a cached string, getHash puts a new empty hash in
            // its place, so the cached object is lost. The new hash has no expiry.
            getHash(key, true).put(field, value);
        }

        @Override
        public synchronized List<String> hKeys(String key) {
            Map<String, String> hash = getHash(key, false);
            // The keys are copied into a new list that the caller can use outside the lock.
            return hash == null ? new ArrayList<String>(0) : new ArrayList<String>(hash.keySet());
        }

        @Override
        public synchronized void hRemove(String key, String field) {
            Map<String, String> hash = getHash(key, false);
            if (hash != null) {
                hash.remove(field);
            }
        }

        @Override
        public synchronized void remove(String key) {
            // Drops the key at once, whether it holds a cache string or a hash and whatever its
            // expiry.
            entries.remove(key);
        }

        @Override
        public synchronized void expireAfter(String key, long amount, TimeUnit unit) {
            // On a missing or already expired key, this does nothing, so the expiry cannot be set
            // before the key exists.
            Entry entry = getEntry(key);
            if (entry != null) {
                entry.expireTime = System.currentTimeMillis() + unit.toMillis(amount);
            }
        }

        private Entry getEntry(String key) {
            Entry entry = entries.get(key);
            // An expireTime of 0 never expires. An expired entry is removed only when a read
            // reaches it.
            if (entry != null && entry.expireTime > 0 && entry.expireTime <= System.currentTimeMillis()) {
                entries.remove(key);
                return null;
            }
            return entry;
        }

        @SuppressWarnings("unchecked")
        private Map<String, String> getHash(String key, boolean create) {
            Entry entry = getEntry(key);
            if (entry == null || !(entry.value instanceof Map)) {
                if (!create) {
                    return null;
                }
                // LinkedHashMap keeps insertion order, so hKeys lists fields in the order they
                // were first set.
                entry = new Entry(new LinkedHashMap<String, String>());
                entries.put(key, entry);
            }
            // Only getHash stores Map values, and they are always LinkedHashMap<String, String>,
            // which is what makes this cast hold.
            return (Map<String, String>) entry.value;
        }
    }

    private static class Entry {
        /**
         * Holds either a JSON string from setCache or a field map from getHash. The value is never
         * replaced, while expireTime can be changed in place.
         */
        private final Object value;
        // epoch ms; 0 means no expiry
        private long expireTime;

        Entry(Object value) {
            this.value = value;
        }
    }
}
