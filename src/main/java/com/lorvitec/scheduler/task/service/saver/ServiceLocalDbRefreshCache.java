/*
 * Keeps a process-wide timestamp for each key recording when that key was last checked, so callers
 * can tell whether more than a day has passed since the previous check. isTimeToRefeshCache both
 * answers and records the check under a lock on the shared map. removeEntry forgets a key, so the
 * next check for it answers true.
 */
package com.lorvitec.scheduler.task.service.saver;

import com.lorvitec.cpit.util.text.StringTools;

import java.util.HashMap;

public class ServiceLocalDbRefreshCache {

    /** 1 day */
    private static final long REFRESH_RATE = 60*60*1000*24;
    /**
     * Maps each key to the time in milliseconds of its last check. Every access synchronizes on
     * this map.
     */
    private static HashMap<String, Long> refreshTimeCache = new HashMap<String, Long>();

    /**
     * Null or empty keys always return true and record nothing. Because the time is renewed on
     * every call, the day is measured from the previous call, not from the previous true: calls at
     * 0h, 23h and 46h give true, false, false.
     */
    public static boolean isTimeToRefeshCache(String key){
        if(StringTools.isEmpty(key)) {
            return true;
        }

        boolean isTime = false;
        synchronized(refreshTimeCache) {
            Long time = refreshTimeCache.get(key);
            if(time == null) {
                // first time - return true
                isTime = true;
            }
            else {
                // check is time exceeds refresh timeout. If so - than return true
                if((System.currentTimeMillis() - time) > REFRESH_RATE) {
                    isTime = true;
                }
            }
            // renew data
            refreshTimeCache.put(key, System.currentTimeMillis());
        }
        return isTime;
    }

    /**
     * The key is stored as its decimal string, so removeEntry(42) drops the entry "42".
     */
    public static void removeEntry(Integer key) {
        if(key == null) {
            return;
        }
        removeEntry(Integer.toString(key));
    }


    public static void removeEntry(String key) {
        if(key == null) {
            return;
        }
        synchronized(refreshTimeCache) {
            if(refreshTimeCache.containsKey(key)) {
                refreshTimeCache.remove(key);
            }
        }
    }

}
