/*
 * Keeps parsed Box models per theme id in one JVM-wide singleton. A strong map is held near 200
 * entries, a WeakHashMap takes overflow and demoted boxes, and a last-access time is kept per
 * theme. cacheBox and getCached demote boxes idle for 10 seconds when needed, and the scheduled
 * run evicts entries idle for five minutes. Each method and the task lock the singleton, which
 * guards the shared static maps.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.thread.GlobalScheduledExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 两级缓存：强引用Map最多保存HIGH_LEVEL_SIZE个Box，超出或长时间未访问的Box移入WeakHashMap；
 * 定时任务清理过期的缓存，直到强引用Map的大小不超过LOW_LEVEL_SIZE。
 */
@SuppressWarnings("WeakerAccess")
public class BoxModelGlobalJvmCache implements Runnable {
    /**
     * Created when the class loads; its constructor schedules run with a 3-second initial delay
     * and a 30-second period.
     */
    private static BoxModelGlobalJvmCache instance = new BoxModelGlobalJvmCache();
    private BoxModelGlobalJvmCache() {
        GlobalScheduledExecutor.scheduleAtFixRate(this, 3000, 30000, TimeUnit.MILLISECONDS);
    }
    public static BoxModelGlobalJvmCache getInstance() {
        return instance;
    }
    private static final int LOW_LEVEL_SIZE = 50;
    private static final int HIGH_LEVEL_SIZE = 200;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long EXPIRE_TIME = 5 * 60 * 1000;
    private static Map<String, Box> boxCacheMap = new HashMap<String, Box>(LOW_LEVEL_SIZE);
    private static Map<String, Box> weakBoxCacheMap = new WeakHashMap<String, Box>(10);

    /**
     * Last access time per theme, for boxes in either map. Its keys are weak too, so a box in the
     * weak map can be collected once nothing else holds its theme id.
     */
    private static Map<String, Long> boxAliveTime = new WeakHashMap<String, Long>();

    public void removeCache(String themeId) {
        synchronized (this) {
            boxAliveTime.remove(themeId);
            boxCacheMap.remove(themeId);
            weakBoxCacheMap.remove(themeId);
        }
    }

    public void cacheBox(String themeId, Box box) {
        synchronized (this) {
            int currentSize = boxCacheMap.size();
            // Demotion runs only once the strong map holds 200 or more boxes.
            if(currentSize >= HIGH_LEVEL_SIZE) {
                moveTimeoutBox();
            }

            int currentSizeAfterMove = boxCacheMap.size();
            // A theme already in the strong map is replaced there even at the cap. A new theme
            // goes to the weak map when demotion freed no room.
            if(currentSizeAfterMove < HIGH_LEVEL_SIZE || boxCacheMap.containsKey(themeId)) {
                boxCacheMap.put(themeId, box);
            } else {
                weakBoxCacheMap.put(themeId, box);
            }
            boxAliveTime.put(themeId, System.currentTimeMillis());
        }

    }

    public Box getCached(String themeId) {
        synchronized (this) {
            Box cached = boxCacheMap.get(themeId);
            boolean isFromWeakMap = false;
            if(null == cached) {
                cached = weakBoxCacheMap.get(themeId);
                isFromWeakMap = true;
            }

            if(null != cached) {
                boxAliveTime.put(themeId, System.currentTimeMillis());
                // A box found only in the weak map is promoted back when, after idle boxes are
                // demoted, the strong map has fewer than 200 entries.
                if(isFromWeakMap) {
                    moveTimeoutBox();
                    int currentSize = boxCacheMap.size();
                    if(currentSize < HIGH_LEVEL_SIZE) {
                        boxCacheMap.put(themeId, cached);
                        weakBoxCacheMap.remove(themeId);
                    }
                }
            }

            return cached;
        }

    }

    private void moveTimeoutBox() {
        Set<String> themeIds = boxCacheMap.keySet();
        long currentTimeMillis = System.currentTimeMillis();
        Set<String> themeIdSetToMove = new HashSet<String>();
        for(String key : themeIds){
            // Each strong-map key has a time here, because cacheBox records one whenever a box is
            // stored and getCached does on each hit.
            long time = boxAliveTime.get(key);
            long duration = currentTimeMillis - time;
            // EXPIRE_TIME/30 is 300000/30 = 10000 ms, so boxes untouched for 10 seconds are
            // demoted.
            if(duration >= EXPIRE_TIME/30) {
                themeIdSetToMove.add(key);
            }
        }

        // Moving waits until after the scan, because removing keys while iterating keySet would
        // break the iteration.
        for(String themeIdToRemove : themeIdSetToMove) {
            Box boxToMove = boxCacheMap.remove(themeIdToRemove);
            weakBoxCacheMap.put(themeIdToRemove, boxToMove);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            Iterator iterator = boxAliveTime.entrySet().iterator();
            while (true) {
                if (!iterator.hasNext())
                    break;
                Map.Entry<String, Long> entry = (Map.Entry<String, Long>) iterator.next();
                long aliveTime = entry.getValue();
                String themeID = entry.getKey();
                long duration = currentTime - aliveTime;
                // Expired themes leave both maps, but their time stays in boxAliveTime.
                if (duration >= EXPIRE_TIME) {
                    boxCacheMap.remove(themeID);
                    weakBoxCacheMap.remove(themeID);
                }

                // The size is checked after each entry, so the sweep stops as soon as the strong
                // map holds 50 or fewer boxes, possibly after the first entry examined.
                if (boxCacheMap.size() <= LOW_LEVEL_SIZE) {
                    break;
                }
            }
        }
    }
}
