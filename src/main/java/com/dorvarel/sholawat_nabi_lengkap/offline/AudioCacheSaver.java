/*
 * Writes a registered cache map back to its index file while running as a foreground service.
 * onStartCommand shows the saving notification before the base class queues the intent.
 * onHandleIntent then looks up the map in AudioCacheService by the requested file name and saves
 * it to the private file of that name. It broadcasts SAVED, CANCELLED or ERROR together with the
 * file name. The package-private constructor and the cancelled flag let AudioCacheUpdater reuse
 * this lifecycle.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a name to the index file of that name, in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it;
     * package-private so AudioCacheUpdater can read it.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * The notification shown while a cache file is written.
     */
    static Notification savingNotification(Context context) {
        // A new notification is built on each call, with no timestamp shown and the service
        // category, on the "audio_cache" channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command before the intent is queued, so the
        // notification is up before any write begins.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // The result stays ERROR when no map is registered under the name or when the save throws.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(fileName));
                // Cancelling does not interrupt the write: the file is fully written and the
                // broadcast only reports CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
