/*
 * Keeps one process-wide pair of AppItem lists, a normal one and an alternate one, each stamped
 * with the time it was stored so callers can reuse it for up to four hours. setKeys replaces a
 * slot, isCacheValid checks its age, getKeys reads it, and clear releases every held item in both
 * slots.
 */
package com.ralnelia.gkbd.skin;

import com.ralnelia.gkbd.util.DateUtils;

import java.util.ArrayList;

public class KeyCache
{
    private static KeyCache instance;

    private CacheSlot normalCache;
    private CacheSlot altCache;
    private String layoutName;

    public String getLayoutName() {
        return layoutName;
    }

    public static KeyCache getInstance() {
        if(instance == null)
            instance = new KeyCache();
        return instance;
    }

    private KeyCache() {
        normalCache = new CacheSlot();
        altCache = new CacheSlot();
    }

    /**
     * Both slots share one layout name, so filling either slot overwrites the name recorded for
     * the other.
     */
    public void setKeys(ArrayList<AppItem> keys,boolean isAlt, String layoutName) {
        this.layoutName = layoutName;
        if(isAlt)
            altCache.fill(keys);
        else
            normalCache.fill(keys);
    }

    public boolean isCacheValid(boolean isAlt) {
        return isAlt ? altCache.isFresh() : normalCache.isFresh();
    }

    public void clear(){
        layoutName = null;
        if(altCache != null)
            altCache.clear();
        if(normalCache != null)
            normalCache.clear();
    }

    public ArrayList<AppItem> getKeys(boolean fromAlt) {
        return fromAlt ? altCache.keys : normalCache.keys;
    }


    static class CacheSlot
    {
        public ArrayList<AppItem> keys = null;
        public long savedAt = 0;

        public CacheSlot(){}
        public void clear() {
            if(keys != null) {
                int max = keys.size();
                for(int i=0;i<max;i++) {
                    AppItem item = keys.get(i);
                    if(item != null)
                        item.release();
                }
                keys =null;
            }
            savedAt = 0;
        }
        /**
         * The previous items are released before the new list is stored, so anything still holding
         * the replaced list holds released items.
         */
        public void fill(ArrayList<AppItem> keys) {
            clear();
            this.keys = keys;
            savedAt = com.ralnelia.gkbd.util.DateUtils.nowMillis();
        }
        public boolean isFresh() {
            // A zero timestamp marks a cleared or never-filled slot. Example: a slot stored at
            // 1,000,000 ms stays fresh through 15,400,000 ms, which is 14,400,000 ms or four hours
            // later.
            if(savedAt == 0) return false;
            // 4시간 지났다.
            return DateUtils.nowMillis() <= savedAt + (4L*60*60*1000L) && keys != null ;
        }
    }

}
