/*
 * Runs the app's audio cache as an Android service: it keeps the current in-memory AudioCacheMap
 * and hands the actual loading, saving, downloading and file updating to the AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater services through intents. Their results
 * come back as local broadcasts. Four inner receivers, registered in onCreate, apply those results
 * to the map, the pending-download set and the foreground notification count, then send this
 * service's own AudioCache.* broadcasts. A static registry maps cache names to maps, because the
 * saver and loader intents carry only a cache name. The fields currentCacheName, loadingFileName
 * and savingFileName keep a second start for the same name from running and let stale results be
 * ignored. Each download that starts raises activeDownloadCount, and each finished, cancelled or
 * failed result lowers it; at zero the service saves any changes and leaves the foreground.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.sholawat_nabi_lengkap.offline.R;
import com.dorvarel.sholawat_nabi_lengkap.offline.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheStore accessor below forwards to cacheMap and returns an empty fallback when it
 * is null, which in this class happens only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Static, so it outlives any one service instance; created lazily by registerCacheMap.
     * ConcurrentHashMap rejects null keys and values, which is why registerCacheMap screens the
     * name and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** The name of the current audio cache */
    private String currentCacheName = "";

    /** The name of a cache that should be loaded when current operations finish */
    private String queuedCacheName = "";

    /** The name of the cache being loaded */
    private String loadingFileName;

    /** The name of the cache being saved */
    private String savingFileName;

    /** Broadcast receivers */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled again in onDestroy, so a non-null field means "registered".
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /** Local broadcast manager */
    LocalBroadcastManager broadcastManager;

    /** Download progress notification manager */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update rewrites the text
     * and bar of the same builder, and starting a new download resets the text to "".
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Cache deletion listener - broadcasts the deletion
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Turns the map's delete result into either a DELETED broadcast or an ERROR broadcast
        // whose message names the file path that could not be removed.
        @Override
        public final void onDelete(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /** The audio cache */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Cache status listener - broadcasts status updates
     */
    private AudioCacheStore.StatusListener broadcastStatusListener = new AudioCacheStore.StatusListener() {
        @Override
        public final void onStatusChange(String key, CacheItem.State status) {
            // Stamping the time here makes hasPendingChanges true, so after any status change the
            // next saveIfChanged starts a save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalStatusListener != null) externalStatusListener.onStatusChange(key, status);
        }
    };
    /** Time of the last change to the cache */
    private long lastChangeTime;

    /** Time of the last completed save */
    private long lastSaveTime;

    /** Keys of the downloads started by this service */
    private Set<String> pendingDownloads;

    /** Number of requests for the foreground download notification */
    private int activeDownloadCount;

    /** Listener notified of status changes */
    private StatusListener externalStatusListener;

    /**
     * The one capacity used for every AudioCacheMap this class creates, in the field initializer,
     * onCreate and switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one request. Reusing the same notification id replaces the shown notification
     * rather than adding another. Terminal download broadcasts subtract one each, and the service
     * leaves the foreground only at zero. For example, two queued downloads give 2; the first
     * DOWNLOADED gives 1 and stays in the foreground; the second gives 0, saves and stops.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map unregisters the name, and a non-null map
     * replaces any map already stored under it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Persists a per-cache flag under "notfound_" plus the name, in the private preferences file
     * that loadAndMerge reads, so that cache is never merged again. apply() writes the file in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_"+fileName, true);
            editor.apply();
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running.
     * savingFileName is cleared only when the saver receiver gets SAVED, CANCELLED or ERROR for
     * that same name.
     */
    private void startSave(final String cacheName, final AudioCacheMap cacheMap) {
        if (cacheName == null || cacheName.length() <= 0 || cacheMap == null
                || cacheName.equals(savingFileName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map must be registered before the saver starts, because the intent passes only the
        // cache name.
        registerCacheMap(cacheName, cacheMap);
        saverIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
        savingFileName = cacheName;
        ContextCompat.startForegroundService(this, saverIntent);
    }
    
    /**
     * Makes cacheName current, either reusing the map already registered under it or creating a
     * fresh one. mergePrevious copies the outgoing map's items into the incoming one.
     * currentCacheName is set in both branches, so later download intents carry the new name.
     */
    private void switchCache(final String cacheName, final boolean mergePrevious) {
        AudioCacheMap cacheMap = getCacheMap(cacheName);
        // If no map is registered under this name, a new map, holding the previous items when
        // mergePrevious is set, is installed and registered at once, and its contents are loaded
        // from file in the background.
        if (cacheMap == null) {
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergePrevious && previous != null) this.cacheMap.mergeFrom(previous);
            this.cacheMap.statusListener = broadcastStatusListener;
            registerCacheMap(cacheName, this.cacheMap);
            startLoader(cacheName);
        } else {
            // A previous service instance's onDestroy strips the listeners from every registered
            // map, so a reused map needs this instance's listeners attached again.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = broadcastStatusListener;
            // Merging is skipped when the registered map already is the current map, since it
            // would merge into itself.
            if (mergePrevious && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // From here on, download results tagged with the old name count as not current in
        // FileDownloaderReceiver.
        currentCacheName = cacheName;
    }

    /**
     * A second request for a name that is already loading is ignored. loadingFileName is cleared
     * by the loader receiver on LOADED for the current cache, CANCELLED or FILE_NOT_FOUND/ERROR.
     */
    final void startLoader(final String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
            loadingFileName = cacheName;
            startService(loaderIntent);
            // A queued name that is now loading is dropped from the queue, so the saver receiver
            // will not start it a second time.
            if (cacheName.equals(queuedCacheName)) queuedCacheName = "";
        }
    }

    /**
     * Always writes the current map, even under a name other than currentCacheName. For example,
     * SAVE_CACHE with FILENAME "b" while "a" is current stores the items of "a" as "b".
     */
    private void saveCache(String cacheName) {
        startSave(cacheName, cacheMap);
    }

    /**
     * A null pendingDownloads means nothing is queued, and a null key is never queued.
     */
    final boolean isQueued(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is dropped to null by the receivers whenever it empties, so it is recreated here on
     * demand.
     */
    private void markQueued(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example, "dir/sub/x.mp3" gives "x.mp3", "x.mp3" stays "x.mp3", and null gives "".
     */
    private static String getFileName(String filename) {
        if (filename == null) return "";
        int pos = filename.lastIndexOf('/');
        if (pos < 0) pos = filename.lastIndexOf('\\');
        if (pos >= 0) {
            filename = filename.substring(pos+1);
        }
        return filename;
    }

    /**
     * Always saves under currentCacheName; while no cache is selected that name is empty and
     * startSave ignores the call.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentCacheName, cacheMap);
        }
    }

    /**
     * Both times start at 0, so a new service has nothing pending until a status change or a
     * completed load stamps lastChangeTime. A SAVED result resets it by stamping lastSaveTime.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" is the channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"

            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These setters do nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    public final void setItemProgress(String key, int progress, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Callers get CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFile(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemFile(key);
        }
        return "";
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service instance, giving clients direct
     * calls such as selectCache and queueDownload.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must be set before the receivers are registered below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, which is also where a foreground notification must
        // name one. This channel is low-importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }

        // The shared EMPTY_MAP is replaced with a fresh map of its own. The field initializer
        // attaches only the delete listener, so the status listener is added here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = broadcastStatusListener;

        // Register for the result broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register for the result broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save treated as in flight, so the first startSave for any name is
                // not skipped.
                savingFileName = "";
            }
        }

        // Register for the result broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // Register for the result broadcasts from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast can change state while the
        // service is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged below means a save that is still
            // running under the current name does not block this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The SAVED result of this save is never seen by this instance, because its receiver is
        // already gone.
        saveIfChanged();
        // Detaching the listeners leaves the maps, which the static registry keeps, without
        // callbacks into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The same goes for the maps of the caches this service switched away from
        if (cacheMaps != null) {
            for (AudioCacheMap registered : cacheMaps.values()) {
                registered.statusListener = null;
                registered.deleteListener = null;
            }
        }
        // From here on every accessor returns its empty fallback, and queueDownload,
        // cancelDownload and deleteItem return early.
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service and change nothing else. START_NOT_STICKY
        // means the platform does not restart the service by itself after killing it.
        final String action = intent.getAction();
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.START")) {
        } else
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current cache. If both are empty, startSave
            // ignores the request.
            if ((cacheName == null || cacheName.length() == 0)
                && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load came after
            // the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(cacheName);
            }
        } else
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0)
                && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }
            // The loaded result is applied by AudioCacheLoaderReceiver only when this name is
            // still currentCacheName at that time.
            startLoader(cacheName);
        } else
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is both the download source and the item's key in the map.
            String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * All AudioCache.* broadcasts go through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    final void broadcastLoaded(String cacheName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * status must be non-null, because its enum name() is what receivers read from the STATUS
     * extra.
     */
    private void broadcastStatusChange(String key, CacheItem.State status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.STATUS", status.name());
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cache-level failures from the saver and loader. FILE is empty because no single
     * item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The per-item form, used for a download error that came without a message.
     */
    private void broadcastError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with the two forms above and adds ERROR_MESSAGE, a text ready to
     * show, such as the unable_to_delete_file string with the path filled in.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILENAME here is a cache name, not an item key.
     */
    final void broadcastCancelled(String cacheName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Load a cache and merge it into the current cache, unless it was marked as not found
     * @param cacheName the name of the cache to load
     */
    public final void loadAndMerge(String cacheName) {
        // cacheName must be non-null. The loader is started without touching loadingFileName, so
        // it can run beside a normal load, and its results take the MERGE_AND_DELETE branches of
        // AudioCacheLoaderReceiver.
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_"+cacheName, false);
                }
            }
            // A cache flagged by markNotFound, or the current cache itself, is never merged.
            if (!notFound && !cacheName.equals(currentCacheName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
                // This flag makes the loader receiver merge the current map into the loaded one,
                // delete the source cache file and flag that name as not found.
                loaderIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Select a new cache: The current cache is saved, and all operations are switched
     * to the new cache.
     * @param cacheName the name of the cache to be loaded
     */
    public final void selectCache(String cacheName) {
        // cacheName must be non-null. For example, with "a" current, selectCache("b") registers
        // and saves the map of "a", then switchCache("b", false) reuses a registered map for "b"
        // or installs an empty one and starts loading "b".
        if (cacheName.length() > 0) {
            if (cacheMap != null) {
                // Selecting the cache that is already current does nothing: nothing is saved and
                // nothing is reloaded.
                if (cacheName.equals(currentCacheName)) return;
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // No cache selected yet: keep the current items in the new cache
                    switchCache(cacheName, true);
                    return;
                }
                // The outgoing map is registered again before saving, because startSave passes
                // only the name to the saver.
                registerCacheMap(currentCacheName, cacheMap);
                saveCache(currentCacheName);
            }
            // Also reached when cacheMap is null after onDestroy; in that case nothing is saved
            // before the switch.
            switchCache(cacheName, false);
        }
    }

    /**
     * Download a resource to the audio cache folder.
     * @param key the url of an audio resource
     * @return true if the download was queued, false otherwise
     */
    public final boolean download(final String key) {
        // No overwrite, no autoplay and no autoplay intent.
        return queueDownload(key, false, false, null);
    }

    public final boolean queueDownload(final String key, final boolean overwrite,
                                 final boolean autoplay, final  PendingIntent intent) {
        // Reports true for a key already in flight, without starting a second download and even
        // when the map is gone.
        if (isQueued(key)) return true;
        if (cacheMap == null || key == null) return false;
        if (key.length() <= 0) return false;
        // A cached item whose file still exists is marked READY and reported as ALREADY_IN_CACHE.
        // If the file has vanished, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            if (new File(path).exists()) {
                cacheMap.setItemStatus(key, State.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        // Offline, nothing is changed and false is returned, so the caller can report that the
        // download was not queued.
        if (NetworkChecker.isOnline()) {
            // Only a download that is started asks for the foreground notification, as only it
            // brings a result that takes the request back.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // The item shows QUEUED until the downloader's DOWNLOADING broadcast moves it on.
            cacheMap.setItemStatus(key, State.QUEUED);

            // Create the path
            String dirName = cacheMap.getCacheDirectory();
            File dir = new File(dirName);
            dir.mkdirs();

            // Save the path for the item
            String path = cacheMap.getDownloadPath(key);
            // The target path is stored before the downloader starts, so getPath already returns
            // it while the download runs.
            cacheMap.setPath(key, path);

            // Start the file download
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", cacheMap.getPath(key));
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares this name with currentCacheName. If the user has
            // switched caches in the meantime, the result is forwarded to AudioCacheUpdater for
            // the cache that asked.
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY_INTENT", intent);
            downloadIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.OVERWRITE", false);
            ArrayList<String> ignore = new ArrayList<>();
            ignore.add("text/html");
            downloadIntent.putStringArrayListExtra("com.example.sholawat_nabi_lengkap.offline.extra.UNACCEPTABLE_MIME_TYPES", ignore);
            startService(downloadIntent);
            // Marked after the intent is sent; the DOWNLOADING broadcast marks it again, and the
            // set ignores the duplicate.
            markQueued(key);
            return true;
        }
        return false;
    }

    /**
     * Cancel a download
     * @param key the download to cancel
     */
    public final void cancelDownload(final String key) {
        // Null or empty keys, and calls after onDestroy, are ignored.
        if (cacheMap == null || key == null) return;
        if (key.length() <= 0) return;
        State status = cacheMap.getItemState(key);
        // Only QUEUED or DOWNLOADING items get a cancel request. Nothing changes here; the
        // downloader's CANCELLED broadcast later sets the state and releases the foreground
        // request.
        if (status == State.QUEUED || status == State.DOWNLOADING) {
            Intent stopIntent = new Intent("com.example.sholawat_nabi_lengkap.offline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            stopIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", key);
            stopIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TIMESTAMP", System.currentTimeMillis());
            stopIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(stopIntent);
        }
    }

    /**
     * Remove a download from the audio cache folder, and delete the file
     * @param key the name of the audio resource
     */
    public final boolean deleteItem(final String key) {
        // Returns false for a null or empty key, when offline, or when the item is not cached, and
        // does nothing in those cases.
        if (cacheMap == null || key == null) return false;
        if (key.length() <= 0 || !NetworkChecker.isOnline() || !cacheMap.isCached(key)) return false;
        final String path = cacheMap.getPath(key);
        // An item with no recorded path counts as deleted, and its flag and state are left
        // unchanged.
        if (path == null || path.length() <= 0) return true;
        File subfile = new File(path);
        if (subfile.exists()) {
            // The file is deleted in the background, so true is returned before the deletion has
            // finished, and failure is reported only through the ERROR broadcast.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cacheMap.setItemFlag(key, false);
                        cacheMap.setItemStatus(key, State.READY);
                        broadcastDeleted(key,path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // With the file already gone, the item is reset to READY without a DELETED broadcast.
            cacheMap.setItemFlag(key, false);
            cacheMap.setItemStatus(key, CacheItem.State.READY);
        }
        return true;
    }

    /**
     * Receives the results of AudioCacheUpdater
     */
    @SuppressWarnings({"ConstantConditions", "RedundantSuppression"})
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Handles results of the AudioCacheUpdater that FileDownloaderReceiver starts when a
        // download finished for a cache other than the current one. A key still in
        // pendingDownloads is released here only if the downloader receiver had not already
        // removed it, for example when the current map did not contain that key.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache file updated
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.PATH");
                if (intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // isQueued being true guarantees that pendingDownloads is non-null here.
                if (isQueued(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Reached when the downloader receiver already released this key. DOWNLOADED
                    // is still broadcast now that the other cache's file has been updated.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only give back the foreground request; neither sends a
                // broadcast of its own.
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Add the item to the cache, update status, and broadcast subsequent updates
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string matches at most one of the independent if blocks below. All of
            // them work on the current map, even for results tagged with another cache name.
            final String action = intent.getAction();

            // Check whether the cache receiving broadcasts is the current cache
            String cacheName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while "a" was current, with "b" selected since,
            // arrives with "a", so isCurrent is false.
            boolean isCurrent = cacheName != null && cacheName.equals(currentCacheName);

            // Downloading started
            if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                // && binds tighter than ||, so this returns for an empty key, or for another
                // cache's download whose key the current map does not hold.
                if (key == null || key.length() <= 0
                        || !isCurrent && !cacheMap.containsItem(key))
                    return;
                String path = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH");
                // Also marks downloads that queueDownload did not start, so their terminal result
                // releases a foreground request too.
                cacheMap.setItemStatus(key, State.DOWNLOADING);
                // Always add to the queue
                markQueued(key);
                broadcastDownloading(key, path);
            }

            // Downloading completed
            if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (isCurrent || cacheMap.containsItem(key)) {
                    String path = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH");
                    // The item is flagged as cached, so we will look for it in the
                    // caching directory. If we subsequently decide to delete it, then
                    // remove the flag
                    cacheMap.setItemFlag(key, true);
                    cacheMap.setItemStatus(key, State.DOWNLOADED);
                    if (intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Taken before the key is removed below, because isQueued would return false
                    // afterwards.
                    boolean countDown = isCurrent || isQueued(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (countDown) {
                        activeDownloadCount--;
                        // Clamped at zero, so an extra terminal result never leaves the count
                        // negative. The last download to finish triggers a save and removes the
                        // notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the block above updated the current map, so the cache file
                // that asked for the download also records the new file.
                if (!isCurrent) {
                    // Update the cache file that requested the download
                    String filePath = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH");
                    if (cacheName != null && cacheName.length() > 0
                            && filePath != null && filePath.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.example.sholawat_nabi_lengkap.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        // Pass all the intent properties on
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        // Add the result properties
                        updaterIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.AUDIO_CACHE_FILENAME", cacheName);
                        // The KEY and PATH extras are what AudioCacheUpdaterReceiver reads back
                        // from the updater's SAVED broadcast.
                        updaterIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.KEY", key);
                        updaterIntent.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // File download progress updated
            if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                if (key == null || key.length() <= 0
                        || !isCurrent && !cacheMap.containsItem(key))
                    return;
                // Progress is always updated on the notification
                // Broadcasts of this are not made by audio cache service
                long progress = intent.getLongExtra("com.example.sholawat_nabi_lengkap.offline.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.example.sholawat_nabi_lengkap.offline.extra.TOTAL_BYTES", 0L);
                String filePath = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH");
                if (filePath == null) filePath = "";
                String fileName = getFileName(filePath);
                // Only the file name, not the full path, is shown as the notification text.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Reuses the foreground notification id, so the progress replaces the notification
                // that startForegroundNotification put up.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Downloading cancelled
            if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // The current map is updated only for its own items; a download this service
                // queued for another cache still releases its foreground request below.
                if (isCurrent || cacheMap.containsItem(key)) cacheMap.setItemStatus(key, State.CANCELLED);
                // Released only for the current cache or a key in pendingDownloads. A key the
                // service never tracked does not lower the count.
                if (isCurrent || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Downloading error
            if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // As for a cancel, only the current map's own items are updated here
                if (isCurrent || cacheMap.containsItem(key)) cacheMap.setItemStatus(key, State.ERROR);
                String errorMessage = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.ERROR_MESSAGE");
                // The FILE extra names the item that failed, and ERROR_MESSAGE says why
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(key, errorMessage);
                } else {
                    broadcastError(key);
                }
                // Same release rule as for a cancel, applied after the error has been broadcast.
                if (isCurrent || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is acted on only when its FILENAME equals savingFileName. A result for
            // an older or foreign save is dropped, and the save still in flight stays marked.
            final String action = intent.getAction();
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The cache was saved, but it might have been cancelled by another operation
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                // The saver is done
                if (receivedName == null || !receivedName.equals(savingFileName)) return;
                // Stamping the completion time makes hasPendingChanges false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(receivedName);
                savingFileName = "";
                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // We were about to start loading something else
                    startLoader(queuedCacheName);
                    // Cleared even when startLoader skipped the name because that load was already
                    // running, since startLoader clears the queue only when it starts a load.
                    queuedCacheName = "";
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                // The saver is done
                if (receivedName == null || !receivedName.equals(savingFileName)) return;
                broadcastCancelled(receivedName);
                // Start loading another cache if in queue
                savingFileName = "";
                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // We were about to start loading something else
                    startLoader(queuedCacheName);
                    queuedCacheName = "";
                }
            }

            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                // The saver is done
                if (receivedName == null || !receivedName.equals(savingFileName)) return;
                broadcastError();
                // Start loading another cache if in queue
                savingFileName = "";
                if (queuedCacheName != null && queuedCacheName.length() > 0) {
                    // We were about to start loading something else
                    startLoader(queuedCacheName);
                    queuedCacheName = "";
                }
            }
        }

        /**
         * Uses the enclosing service's broadcastManager, so this receiver works only while the
         * service is alive.
         */
        final void broadcastSaved(String cacheName) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast.SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME", cacheName);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Receives the results of AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED takes one of two paths: a MERGE_AND_DELETE load from loadAndMerge, or a
            // normal load, which is applied only to the current cache.
            final String action = intent.getAction();
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The cache was loaded, but it might have been cancelled by another operation
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                if (receivedName == null || receivedName.length() <= 0) return;
                // For example, with "main" current and "old" merged in, the map registered as
                // "old" absorbs the items of "main", becomes current and takes the "main" slot.
                // The file of "old" is then deleted, flagged and unregistered. currentCacheName
                // stays "main". If no map is registered as "old", nothing changes and LOADED is
                // not broadcast.
                if (intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE", false)) {
                    boolean current = false;
                    // Switch caches
                    if (receivedName.length() > 0) {
                        if (!receivedName.equals(currentCacheName)) {
                            AudioCacheMap cacheMap = getCacheMap(receivedName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = broadcastStatusListener;
                                // if cacheMap == currentCacheMap then no merger is needed.
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // The loaded map, not the old current one, keeps living as the
                                // current map, so items from both are in it after the merge.
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map takes the current cache's slot in the registry,
                                // so a later save or switch under currentCacheName finds it.
                                registerCacheMap(currentCacheName, AudioCacheService.this.cacheMap);
                                current = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(receivedName);
                                final String cacheFilename = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                }).execute(cacheFilename);
                                // Flagging the name makes loadAndMerge skip it from now on, even
                                // if the background deletion fails.
                                markNotFound(AudioCacheService.this, receivedName);
                                // Removed by its own name, so the merged map stays registered only
                                // under the current cache name.
                                if (cacheMaps != null) cacheMaps.remove(receivedName);
                            }
                        }
                    }
                    // Stamping the change time makes the next saveIfChanged write the merged
                    // result.
                    if (current) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(receivedName);
                    }
                    return;
                }

                // A load for a name that is no longer current changes nothing. switchCache then
                // reuses the map registered under this name and merges in the items of the map
                // that was current in the meantime, unless they are the same object.
                if (receivedName.equals(currentCacheName)) {
                    // The loader is done
                    switchCache(receivedName, true);
                    if (receivedName.equals(queuedCacheName)) queuedCacheName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(receivedName);
                    // The loader lock is released only after the switch, so a LOAD_CACHE for the
                    // same name that arrives during the switch is still ignored.
                    loadingFileName = "";
                }
            }

            // Ignored unless this name is the one loading; otherwise the in-flight mark stays.
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                // The loader is done
                if (receivedName == null || !receivedName.equals(loadingFileName)) return;
                broadcastCancelled(receivedName);
                loadingFileName = "";
            }

            // In the merge path no loadingFileName was set, so only the not-found flag is written.
            // In the normal path the name is not flagged, so the load can be tried again later.
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE", false)) {
                    // We're merging into the current cache map from the cacheName cache.
                    // cacheMap != null, and we can't get here if cacheName equals currentCacheName
                    markNotFound(AudioCacheService.this, receivedName);
                    return;
                }

                // The file doesn't exist, and so can't be loaded
                // If the loader is done
                if (receivedName == null || !receivedName.equals(loadingFileName)) return;
                // Don't know what to do with it - it isn't cached
                // report an error
                broadcastError();
                loadingFileName = "";
            }

            // A merge load that fails is dropped silently; the current map and the source file
            // stay as they were.
            if ("com.example.sholawat_nabi_lengkap.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String receivedName = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.MERGE_AND_DELETE", false)) {
                    // We're merging into the current cache map from the cacheName cache.
                    // cacheMap != null, and we can't get here if cacheName equals currentCacheName
                    return;
                }
                // The loader is done
                if (receivedName == null || !receivedName.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
            }
        }
    }
}
