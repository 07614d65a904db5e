/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches LOAD to loadPlaylist and
 * SAVE to savePlaylist, both of which drive a Playlist.PlaylistFile. EXPAND builds a larger
 * playlist with a Playlist.PlaylistExpander from four string-array resources. A successful load or
 * expand lands in the static currentPlaylist, which EXPAND and SAVE then take as input, so one of
 * them, or setCurrentPlaylist, must come first. CANCEL is caught in onStartCommand on the calling
 * thread, which flags the store and expander the worker is using.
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

public class Audioplayer_1596785525_ee262dadd6_PlaylistManager extends IntentService  {

    /**
     * Last phase passed to setStatus; volatile because onDestroy reads it on the main thread, and
     * its name goes into EXTRA_STATUS of error and not-loaded broadcasts.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the load or save in progress, replaced by each loadPlaylist or savePlaylist call
     * and kept here so onStartCommand and onDestroy can mark it CANCELLED from the main thread.
     */
    volatile private Playlist.PlaylistFile playlistStore;
    /**
     * Assigned only while handling EXPAND and left in place afterwards, so a cancelled expander
     * from an earlier EXPAND also makes a later LOAD on this instance report CANCELLED_LOADING.
     */
    volatile private Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared, so on this instance every later LOAD, and every EXPAND that
     * has a current playlist, reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1596785525_ee262dadd6_PlaylistManager() {
        super("Audioplayer_1596785525_ee262dadd6_PlaylistManager");
    }

    /**
     * Returns the prefix that every ACTION_ and BROADCAST_ constant below starts with.
     */
    public static String getActionPrefix() {
        return "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.";
    }

    /****************************************************************************
     * Constants
     ***************************************************************************/
    static public final String ACTION_LOAD = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.action.LOAD";
    static public final String ACTION_SAVE = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.action.SAVE";
    static public final String ACTION_EXPAND = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.action.EXPAND";
    static public final String ACTION_CANCEL = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.action.CANCEL";
    static public final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ERROR = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager.broadcast.ERROR";
    static public final String EXTRA_FILENAME = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_STATUS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static public final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * A max age at or below this value turns off the staleness check in loadPlaylist.
     */
    static public final long MAX_AGE_MILLISECS_IGNORE = 0;
    /**
     * Private preferences file and key under which setStatus stores the status as its enum name.
     */
    static private final String PREF_FILENAME = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_ee262dadd6.PlaylistManager";
    static private final String PREF_STATUS_KEY = "STATUS";

    /****************************************************************************
     * Factory method for creating a loading intent
     ***************************************************************************/
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596785525_ee262dadd6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing MAX_AGE_MILLISECS_IGNORE means a load started through this factory accepts a
        // saved file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_IGNORE);

        return intent;
    }

    /**
     * Reads the persisted status, so it answers for whichever instance wrote last; a status that
     * was never written reads as UNKNOWN and gives false. EXPANDING counts both here and in
     * isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /****************************************************************************
     * Override methods for handling the creation and destruction of a service
     ***************************************************************************/
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this app-local manager, so receivers must register with
        // LocalBroadcastManager rather than with a Context.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A store still loading or saving is flagged CANCELLED, but not while the status is
        // SAVING, so an explicit save is not flagged here.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            // mark the loader as cancelled
            playlistStore.state = Playlist.PlaylistFile.SaveState.CANCELLED;
        }

        // Stops an expander that is still running or queued when the service is torn down, whether
        // the queue drained or CANCEL called stopSelf.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isQueued())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the file is touched, so isLoading turns true as soon as
            // the request starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to the one-day default.
            final long maxLoadingAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty name ends as ERROR_LOADING; for a null name the error broadcast
            // carries no filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null
            // unless the file was fresh.
            Playlist playlist = loadPlaylist(filename, maxLoadingAge);

            // Cancellation outranks the load result: the CANCEL flag, a failed store or a
            // cancelled expander turns even a loaded playlist into CANCELLED_LOADING.
            if (this.cancelled || (this.playlistStore != null && this.playlistStore.hasFailed()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            // Receivers read the reason from EXTRA_STATUS, for example STALE or NOT_FOUND.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);

                return;
            }

            if (playlist != null) {
                Intent loadedIntent = new Intent();

                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Published before the broadcast, so a receiver calling getCurrentPlaylist sees
                // the new playlist.
                currentPlaylist = playlist;

                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Without a current playlist, EXPAND fails at once and the error names neither a file
            // nor a playlist.
            if (Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            else {
                // The id is captured up front so the error broadcasts below can name the playlist
                // that was being expanded.
                final String playlistId = Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.id;
                // All four array ids must be supplied; a missing one defaults to 0, which
                // Resources.getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs EXTRA_SAVE_AFTER_EXPANDING true and a name other than the empty string; a
                // null name passes this test and savePlaylist then reports it as ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // A CANCEL that arrived before building starts ends as CANCELLED_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                    return;
                }
                else if (Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist == null) {
                    playlist = null;
                }
                else {
                    Resources resources = getResources();

                    if (resources == null) {
                        playlist = null;
                    }
                    else {
                        // The expander starts from the current playlist's id and title, copies its
                        // artist, cover art, album and genre, and then adds tracks from the four
                        // resource arrays in one addTracks call.
                        this.playlistExpander = new Playlist.PlaylistExpander(Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.id, Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.title);

                        if (this.playlistExpander == null) {
                            playlist = null;
                        }
                        else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.artist = Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.artist;
                            this.playlistExpander.coverArt = Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.coverArt;
                            this.playlistExpander.album = Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.album;
                            this.playlistExpander.genre = Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist.genre;

                            playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the expander during the build outranks the built result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // A null from any step above, such as missing Resources, ends as ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    // EXPANDED is persisted first, so isLoading, isSaving and isExpanding all read
                    // false before receivers react.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is updated with the expanded playlist, which then replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent expandedIntent = new Intent();

                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist = playlist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(expandedIntent);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or a save error.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is dequeued, not when it was
            // sent.
            savePlaylist(Audioplayer_1596785525_ee262dadd6_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty name with ERROR_SAVING before any store is
        // created; otherwise it writes through a new PlaylistFile and reports SAVED, or
        // ERROR_SAVING on IOException.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.playlistStore = new Playlist.PlaylistFile(playlist);

        try {
            if (this.playlistStore == null) {
                return;
            }

            this.playlistStore.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxLoadingAge) {
        // Used only when load throws; the catch blocks choose NOT_FOUND or ERROR_LOADING.
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

        this.playlistStore = new Playlist.PlaylistFile();

        if (this.playlistStore == null) {
            return null;
        }

        try {
            Playlist playlist = null;
            // The clock is read before loading so the time spent reading does not count toward the
            // file's age.
            final long loadingStarted = System.currentTimeMillis();

            this.playlistStore.load(this, filename);

            // Returns without setting a status, which leaves the caller's cancellation check to
            // choose the broadcast.
            if (this.playlistStore.hasFailed() || this.playlistStore.isCancelled()) {
                return null;
            }

            final long age = loadingStarted - this.playlistStore.timestamp;

            // Stale when the limit is positive and the age is negative (timestamp ahead of the
            // clock) or over the limit: with the default 86,400,000 ms, a timestamp 90,000,000 ms
            // old is stale, while a limit of 0 accepts any age.
            if (maxLoadingAge > MAX_AGE_MILLISECS_IGNORE && (age < MAX_AGE_MILLISECS_IGNORE || age > maxLoadingAge)) {

                setStatus(PlaylistStatus.STALE);

                return null;
            }

            // Only a fresh store is turned into a Playlist, marked FRESH and handed to
            // AudioService.
            playlist = this.playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException fileNotFound) {
            // A missing file is not logged, unlike other IO errors.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();

            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return null;
    }

    private void broadcastError(String filename, String playlistId) {
        // Reports the current status name, so setStatus must be called first; filename and
        // playlist id are added only when non-null.
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(savedIntent);
    }

    // the status is also persisted so the static status checks can read it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // writeStatus uses commit(), which writes synchronously, so the stored value is in place
        // before any broadcast that follows.
        writeStatus(PREF_STATUS_KEY, this.status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences cache = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if (cache != null && cache.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(cache.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences cache = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if (cache != null) {
            SharedPreferences.Editor editor = cache.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startid) {
        // handle cancellation directly in onStartCommand, without going through the event queue

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be mid-request; the volatile flag
                // and the store's state field are how the worker sees the cancel.
                this.cancelled = true;

                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistFile.SaveState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any store or expander still active.
                stopSelf();
            }
        }

        // IntentService still queues the CANCEL intent, and onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startid);
    }
}
