/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome as
 * a local broadcast. Progress is kept in a volatile field and, by enum name, in private shared
 * preferences, so the static status helpers can answer from any component without reaching the
 * service. The current playlist sits in a static field. A successful load or expansion replaces
 * it, and expand and save both work from it, so a load or setLoadedPlaylist must come before
 * either. Cancel requests are handled in onStartCommand and flag the current loader and expander
 * directly.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, separate
 * from the main thread that runs onStartCommand and onDestroy.
 */
public class Audioplayer_1596785836_a393427009_PlaylistManager extends IntentService {

    /**
     * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE are handled in onHandleIntent.
     */
    public static final String ACTION_CANCEL    = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD      = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND    = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE      = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME               = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID            = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                 = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these names a string-array resource read during expansion; an absent extra reads as
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID        = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED    = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR              = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the status under STATUS_KEY; getKeyPrefix
     * appends a '.' to it.
     */
    private static final String SHARED_PREFS_KEY = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785836_a393427009.PlaylistManager";
    private static final String STATUS_KEY       = "STATUS";


    /**
     * Static, so it outlives any one service instance. It is replaced just before the loaded and
     * expanded broadcasts and is read as the source for expand and save.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write or read these on the main thread while
     * onHandleIntent uses them on the worker.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistFile is currently loading or saving, so a cancel can set its state.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1596785836_a393427009_PlaylistManager() {
        super("Audioplayer_1596785836_a393427009_PlaylistManager");
    }

    public static String getKeyPrefix() {
        return SHARED_PREFS_KEY+'.';
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise the stored enum name
     * written by saveStatus is turned back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREFS_KEY,MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf( sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) );
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the source list for a later expand or save without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These read the persisted status, so they reflect the last setStatus of any service instance,
     * even one that has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ( status == PlaylistStatus.EXPANDING );
    }

    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,c,Audioplayer_1596785836_a393427009_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 makes loadPlaylist accept the saved copy however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this; onHandleIntent only runs after onCreate, so it is set
        // by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loading or expanding, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // This is the same cancellation signal onStartCommand gives the loader; the expander
            // uses cancel() instead.
            loader.state = Playlist.PlaylistFile.SaveState.CANCELLED;
        }
        if (expander != null && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before any check, so the status helpers see the load as under way
            // at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent; buildLoadIntent always sets it
            // to 0.
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

            // An error broadcast sent for a null name carries no filename, because broadcastError
            // skips null values.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            Playlist playlist = loadPlaylist(filename,max_age);
            // Cancellation is tested before the result. A cancel that lands after the file was
            // read is still reported as CANCELLED_LOADING, not as loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);

            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist,filename);

            } else {
                // The reason stays in status as STALE, NOT_FOUND or ERROR_LOADING, all set in
                // loadPlaylist, and this broadcast carries it.
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Taken from whatever the last load, expansion or setLoadedPlaylist left in the static
            // field.
            Playlist baseList = loadedPlaylist;

            if (baseList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }

            String baseListId = baseList.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is asked for only when the extra is true and the filename is not the empty
            // string; savePlaylist still turns away a null name.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

            Playlist playlist = null;

            // A cancel that arrived before this point skips building altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,baseList.id);
                return;

            } else if (baseList != null) {

                Resources r = getResources();
                if (r != null) {

                    // Kept in the field while tracks are added, so onStartCommand or onDestroy can
                    // cancel it. The new list keeps the source list's id and title, copies its
                    // artist, cover art, album and genre below, and takes its tracks from the four
                    // arrays.
                    expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        expander.artist = baseList.artist;
                        expander.coverArt = baseList.coverArt;
                        expander.album = baseList.album;
                        expander.genre = baseList.genre;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled expander outranks any list it produced, and the error names the source
            // list id captured before building.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,baseListId);

            } else if (playlist != null) {
                // AudioService receives the list before listeners hear of it, and
                // broadcastPlaylistExpanded also replaces loadedPlaylist. The optional save
                // afterwards moves status on to SAVING, then to SAVED or ERROR_SAVING, and sends
                // its own broadcast.
                setStatus( PlaylistStatus.EXPANDED );

                // The service is told about the expanded list.
                AudioService.onPlaylistExpanded(playlist);

                broadcastPlaylistExpanded(playlist);

                if (saveAfterExpanding) {
                    savePlaylist(playlist,filename);
                }

            } else {
                // Reached when no list was built, for example when the resources came back null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,baseListId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // This saves the static list, so it writes whatever the last load or expansion
            // produced; with no list or no name it ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist,filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the saved list only when it is fresh enough; every other outcome returns null with
     * status holding the reason. Example: with maxAge 60000 and a copy saved 30000 ms before
     * start_t, age is 30000 and the status is FRESH. A copy saved 90000 ms before gives STALE, and
     * a timestamp after start_t gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        if ((loader = new Playlist.PlaylistFile()) != null) {
            try {
                long start_t = System.currentTimeMillis();
                loader.load(this, filename);

                // A failure flagged by the loader is an error, so the status leaves LOADING
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null with status still LOADING, and onHandleIntent then
                // reports it as cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                long age = start_t - loader.timestamp;
                if (maxAge <= 0 || ( age >= 0 && age <= maxAge )) {     // saved copy is recent enough
                    // Only a fresh list reaches AudioService here; a stale one is dropped and the
                    // caller gets null.
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;

                } else {
                    setStatus(PlaylistStatus.STALE); // saved copy is older than maxAge
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from read errors.
                setStatus( PlaylistStatus.NOT_FOUND );

            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return null;
    }

    /**
     * Writes the list to filename. A null list, or a null or empty name, goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in loader so that a cancel from onStartCommand can reach the save too, while
            // onDestroy leaves it running because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist); // make the loader a saver too!
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that read the status already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
                // fall through and broadcast error
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename,null);
    }

    /**
     * Every status change goes through here so the field and the preferences stay in step. commit
     * writes synchronously, so the static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY,status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY,MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored as the enum name so readStatus can restore it with valueOf.
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(intent.CATEGORY_DEFAULT);

        // Replaced before sending, so a receiver that calls getLoadedPlaylist gets this list.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME,filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell a stale copy from a missing or unreadable file.
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(intent.CATEGORY_DEFAULT);

        // Replaced before sending, so the next expand or save works from the expanded list.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for every failure and cancellation, with the status name telling them apart; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS,status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId != null)intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread when the intent is sent, before it reaches the
        // worker queue, so a cancel takes effect while an earlier intent is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.SaveState.CANCELLED;     // stop loading and saving
            }

            if (expander != null) {
                expander.cancel();           // stop expanding
            }

            // Asks the system to stop the service, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }

        // The cancel intent is still handed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent,flags,startId);
    }
}
