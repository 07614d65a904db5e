package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * The item operations of an audio cache, as the player screens use them through the service.
 */
public interface AudioCacheStore {
    /**
     * AudioCacheMap calls this only when an item's state actually changes, never for a repeated
     * state.
     */
    interface StatusListener {
        void onStatusChange(String key, CacheItem.State status);
    }

    void setItemProgress(String key, int progress);

    void setItemProgress(String key, int progress, CacheItem.State status);

    void setItemStatus(String key, CacheItem.State status);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getItemFile(String key);
}
