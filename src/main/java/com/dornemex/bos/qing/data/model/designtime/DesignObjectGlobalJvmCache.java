/*
 * Keeps, per client id, a map from entity number to design-time data object so lookups within the
 * JVM can reuse objects. Static methods reach the per-client instance through
 * getDesignObjectCache, which holds up to 100 instances in a strong map and, once full, moves them
 * all into a WeakHashMap before adding the new one. Each instance schedules itself on the global
 * executor; run() reschedules while the instance was read within three minutes, otherwise removes
 * it from both maps and clears it. A client-closed listener closes the instance found in the
 * strong map.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientClosedListenerAdapter;
import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.thread.DelayedRunnable;
import com.dornemex.bos.qing.common.thread.GlobalScheduledExecutor;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class DesignObjectGlobalJvmCache implements DelayedRunnable {
    private static final int MAX_CACHE_SIZE = 100;
    
    /**
     * 3 * 60 * 1000 = 180000 ms, the idle time after which run() drops an instance.
     */
    private static final long EXPIRE_TIME = 3 * 60 * 1000;
    
    private String clientId;
    
    /**
     * Refreshed only by the instance getDesignDataObj, not by cacheDesignDataObj, so writes alone
     * do not keep an instance from expiring.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    
    private Map<String, DesigntimeDataObject> entityDesignObjMap = new HashMap<String, DesigntimeDataObject>();
    
    private static Map<String, DesignObjectGlobalJvmCache> designObjectCacheMap;
    
    /**
     * Overflow holder: entries moved here stay until run() removes them when their instance
     * expires, and are moved back to the strong map on the next lookup.
     */
    private static Map<String, DesignObjectGlobalJvmCache> weakDesignObjectCacheMap;
    
    /**
     * Once true, cacheDesignDataObj ignores new entries; volatile so run() can read it without
     * taking the entry-map lock.
     */
    private volatile boolean closed = false;
    
    static {
        ClientStateListenerMgr.getInstance().registerListener(new DesignObjectCacheClientCloseListener());
        
        designObjectCacheMap = new HashMap<String, DesignObjectGlobalJvmCache>(MAX_CACHE_SIZE);
        weakDesignObjectCacheMap = new WeakHashMap<String, DesignObjectGlobalJvmCache>();
    }
    
    private DesignObjectGlobalJvmCache(String clientId){
        this.clientId = clientId;
        
        GlobalScheduledExecutor.schedule(this);
    }
    
    public void closeCache() {
        // Setting closed and clearing under the same lock that cacheDesignDataObj holds means no
        // put can land after the clear.
        synchronized (entityDesignObjMap) {
            closed = true;
            entityDesignObjMap.clear();
        }
    }
    
    
    public DesigntimeDataObject getDesignDataObj(String entityNumber) {
        // Updated before the lookup, so even a miss counts as use and delays expiry.
        lastUpdateTime = System.currentTimeMillis();
        
        DesigntimeDataObject ret = null;
        synchronized (entityDesignObjMap) {
            ret = entityDesignObjMap.get(entityNumber);
        }
        return ret;
    }
    
    void cacheDesignDataObj(String entityNumber, DesigntimeDataObject designtimeDataObject) {
        synchronized (entityDesignObjMap) {
            if (closed) {
                return;
            }
            entityDesignObjMap.put(entityNumber, designtimeDataObject);
        }
    }
    
    /**
     * Creates an instance for a client id that has none yet.
     */
    public static void cacheDesignDataObj(String clientId, String entityNumber, DesigntimeDataObject designtimeDataObject) {
        DesignObjectGlobalJvmCache desiObjectCache = getDesignObjectCache(clientId);
        desiObjectCache.cacheDesignDataObj(entityNumber, designtimeDataObject);
    }
    
    
    public static DesigntimeDataObject getDesignDataObj(String clientId, String entityNumber) {
        DesignObjectGlobalJvmCache desiObjectCache = getDesignObjectCache(clientId);
        return desiObjectCache.getDesignDataObj(entityNumber);
    }
    
    private static DesignObjectGlobalJvmCache getDesignObjectCache(String clientId) {
        DesignObjectGlobalJvmCache desiObjectCache = null;
        
        synchronized (designObjectCacheMap) {
            desiObjectCache = designObjectCacheMap.get(clientId);
            if (null == desiObjectCache) {//先只在强引用的map中查找，若查不到再去弱引用的map中查找
                desiObjectCache = weakDesignObjectCacheMap.get(clientId);
            }
            
            // A weak-map hit is put back into the strong map without being removed from the weak
            // one, so it may sit in both; run() removes it from both.
            if (null != desiObjectCache) {//不论其存于哪个map中，都应将其保存于强引用的map中
                designObjectCacheMap.put(clientId, desiObjectCache);
            } else {
                desiObjectCache = new DesignObjectGlobalJvmCache(clientId);
                // Example: with 99 strong entries a new client becomes the 100th; with 100, all
                // 100 move to the weak map and the strong map restarts holding only the new one.
                int currentSize = designObjectCacheMap.size();
                if (currentSize < MAX_CACHE_SIZE) {
                    designObjectCacheMap.put(clientId, desiObjectCache);
                } else {//当超出最大记录数后，就把原先强引用的map中的内容全部移至弱引用的map中
                    weakDesignObjectCacheMap.putAll(designObjectCacheMap);
                    designObjectCacheMap.clear();
                    designObjectCacheMap.put(clientId, desiObjectCache);
                }
            }
            
        }
        
        return desiObjectCache;
    }
    
    
    private static class DesignObjectCacheClientCloseListener extends ClientClosedListenerAdapter {

        @Override
        public void onClientClosed(QingContext qingContext, String clientId) {
            synchronized (designObjectCacheMap) {
                // Only the strong map is checked, so an instance held only in the weak map is not
                // closed here and ends only through run().
                DesignObjectGlobalJvmCache desiObjectCache = designObjectCacheMap.remove(clientId);
                if (null != desiObjectCache) {
                    desiObjectCache.closeCache();
                }
            }
        }

        @Override
        public String getListenerKey() {
            return DesignObjectGlobalJvmCache.class.getName();
        }
        
    }
    
    

    @Override
    public long getDelayTime() {
        // Absolute due time: last read time plus 180000 ms.
        return lastUpdateTime + EXPIRE_TIME;
    }

    @Override
    public void run() {
        long duration = System.currentTimeMillis() - lastUpdateTime;
        // Reschedules while used within the last 180000 ms and not closed; a close from the
        // listener makes the next run() remove it.
        if (duration < EXPIRE_TIME && !closed) {
            GlobalScheduledExecutor.schedule(this);
        } else {
            // Holds the same lock as getDesignObjectCache, so a lookup cannot re-add this instance
            // while it is being removed and closed.
            synchronized (designObjectCacheMap) {
                designObjectCacheMap.remove(clientId);
                weakDesignObjectCacheMap.remove(clientId);
                closeCache();
            }
        }
    }
    
}
