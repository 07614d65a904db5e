/*
 * Loads a cache index file on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent resolves the requested name to a file in the app's private files directory. It
 * reads that file into a fresh AudioCacheMap and registers the map with AudioCacheService under
 * the same name, unless the service was destroyed meanwhile. Each request ends with one broadcast
 * whose action ends in FILE_NOT_FOUND, CANCELLED, LOADED or ERROR, carrying the file name and the
 * caller's merge-and-delete flag.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache's index file in the background and registers the map it holds under the file's
 * name, for AudioCacheService to take up.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets this on the main thread while onHandleIntent reads it on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
        // A null name is replaced so that getFileStreamPath and the broadcast extra receive a
        // non-null string.
        if (fileName == null) fileName = "";
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map has the default capacity and no delete listener, so if the index holds more
            // entries than that, the oldest are evicted during load and their cached files are
            // deleted without notice.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cacheMap.load(file);
                // The flag is checked only after the whole file is read, so a cancelled load still
                // does the full read but its map is dropped instead of registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", fileName);
        // The flag is passed through unchanged, defaulting to false, so the receiver can decide
        // what to do with the loaded map.
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
