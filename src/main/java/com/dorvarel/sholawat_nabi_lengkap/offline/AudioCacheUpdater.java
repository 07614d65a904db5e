/*
 * Records that a key's download has finished in a named cache. The request needs the
 * SET_DOWNLOADED action and a non-empty cache name and key. The service then takes the map
 * registered in AudioCacheService under that name, or else a fresh map filled from the index file
 * if one exists. It sets the key's path, cached flag and DOWNLOADED state, and saves the map. It
 * inherits the saver's foreground start and cancel flag, and its broadcast returns all of the
 * request's extras.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache that is not the current one: in its registered map when
 * it has one, else in its index file, which is then written in the foreground like a save.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.KEY");
        String path = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.PATH");
        String result = "ERROR";
        if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0) {
            File file = getFileStreamPath(cacheName);
            // A registered map is updated in place, so a status listener attached to it sees the
            // change to DOWNLOADED; a map built here has no listeners.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
            try {
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // When the file does not exist yet, the map starts empty and save creates the
                    // file holding only this item.
                    if (file.isFile()) cacheMap.load(file);
                }
                // The path and the flag are set before the state; a null path is stored as "".
                cacheMap.setPath(key, path);
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.State.DOWNLOADED);
                cacheMap.save(file);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get back the cache name, key
        // and path they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
