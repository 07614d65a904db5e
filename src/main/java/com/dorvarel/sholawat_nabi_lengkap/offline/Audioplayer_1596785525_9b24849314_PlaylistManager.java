/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, picking
 * the job from the incoming intent's action and reporting each outcome as a local broadcast. Every
 * status change goes through setStatus, which updates a field and also writes the status to
 * private shared preferences under "STATUS", so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress without a service instance. The playlist last loaded or
 * expanded is kept in a static field, and the expand and save actions work on it, so a successful
 * load or a setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the file or expander in progress and stops the service;
 * onHandleIntent checks those flags once its work returns.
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

public class Audioplayer_1596785525_9b24849314_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager.action.CANCEL";

    private static final String PREFIX = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the persisted status, read back by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785525_9b24849314.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCS_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age a load accepts when the intent carries
     * no EXTRA_MAX_AGE_MS.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives any one service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Held in a field, not a local, so onStartCommand and onDestroy can mark the load or save in
     * progress as cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1596785525_9b24849314_PlaylistManager() {
        super("Audioplayer_1596785525_9b24849314_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which loadPlaylist takes as accepting a saved playlist of any age,
     * unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596785525_9b24849314_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is young
     * enough. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or leaves
     * it unchanged when the load was cancelled. Example: with ageMs 86,400,000 and a file saved
     * two hours ago, fileAge is 7,200,000, which is within the limit, so the file is read.
     */
    private Playlist loadPlaylist(String fileName, long ageMs) {
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Captured before the load, so the time spent reading the file does not count
                // toward its age.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                // A file that was cancelled is skipped without a status change; one that has failed
                // is an ERROR_LOADING.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    boolean readFile = false;
                    long savedAt = playlistFile.timestamp;
                    // A timestamp later than the current time gives a negative age, which counts
                    // as stale unless ageMs is 0 or below.
                    long fileAge = currentTime - savedAt;

                    // A non-positive maximum age accepts a saved playlist of any age
                    if (ageMs <= 0)
                        readFile = true;
                    else if (fileAge >= 0 && fileAge <= ageMs)
                        readFile = true;

                    if (readFile) {
                        Playlist playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller publishes currentPlaylist or
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Gives UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Needs a playlist and a non-empty file name. A success sets SAVED, broadcasts the save and
     * returns early. Invalid input or an IOException falls through to ERROR_SAVING and an error
     * broadcast that carries the file name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the preferences in step, so readStatus in another component sees every
     * status this method sets.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1596785525_9b24849314_PlaylistManager.EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the worker thread waits for the write and a later readStatus
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status, so a receiver can tell which failure happened; the file
     * name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so a status written before the
     * service stopped stays visible until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so an in-progress save is not marked cancelled; only a
        // load, or a file not yet at SAVING, is flagged.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistFile.SaveState.CANCELLED;

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isQueued()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default limits the accepted file age to one day.
                long ageMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, ageMs);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();

                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audioplayer_1596785525_9b24849314_PlaylistManager.currentPlaylist = playlist;

                            intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        Intent intentBroadcast = new Intent();

                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist, so a load, an earlier expand or
                // setCurrentPlaylist must have set it.
                Playlist originalPlaylist = Audioplayer_1596785525_9b24849314_PlaylistManager.currentPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    Resources resources = null;
                    String playlistId = originalPlaylist.id;
                    // The intent must supply all four array resource IDs; each defaults to 0 when
                    // its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    String[] files = null;
                    String[] titles = null;
                    String[] descs = null;
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String[] trackTypes = null;
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the job with no expander
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);

                        return;
                    } else if ((resources = getResources()) != null) {
                        String title = originalPlaylist.title;

                        playlistExpander = new Playlist.PlaylistExpander(playlistId, title);

                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descs = resources.getStringArray(descsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Start from the tracks the current playlist already has
                            playlistExpander.files = originalPlaylist.files;
                            playlistExpander.descriptions = originalPlaylist.descriptions;
                            playlistExpander.titles = originalPlaylist.titles;
                            playlistExpander.trackTypes = originalPlaylist.trackTypes;

                            // The resource arrays are handed to addTracks on top of the original
                            // playlist's arrays, and build produces the new playlist.
                            playlist = playlistExpander
                                    .addTracks(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }

                    // Cancellation during the build wins over a built playlist, which is then
                    // dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist, so playback follows its tracks.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();

                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1596785525_9b24849314_PlaylistManager.currentPlaylist = playlist;

                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Runs after the expanded broadcast; savePlaylist sends its own saved or
                        // error broadcast.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when getResources returned null or build returned no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment, using the file name from the
                // intent.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audioplayer_1596785525_9b24849314_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker thread is still busy with earlier work. The CANCEL intent is still passed to
        // super and queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.SaveState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
