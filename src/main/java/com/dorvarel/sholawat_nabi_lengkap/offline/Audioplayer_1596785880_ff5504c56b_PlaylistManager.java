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

@SuppressWarnings({"WeakerAccess", "unused"})
public class Audioplayer_1596785880_ff5504c56b_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.example.sholawat_nabi_lengkap.offline.";
    // Every action and broadcast name starts with this prefix, so senders and receivers must build
    // names through it to match.
    public static String getActionPrefix(){ return PACKAGE_NAME + "Audioplayer_1596785880_ff5504c56b.PlaylistManager."; }

    // Name of the shared preferences file holding the status.
    private static final String PREFERENCES_NAME = PACKAGE_NAME + "Audioplayer_1596785880_ff5504c56b.PlaylistManager";

    // Reference to the currently loaded in memory playlist.
    private static Playlist currentPlaylist;

    // Broadcast intent actions.
    // This is for the case where the playlist was successfully loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // This is for the case where the playlist was not successfully loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // If the playlist was successfully persisted/saved to disk.
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // An error has happened. Depending on the status, or the action of the intent being processed,
    // the details of the error may vary.
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Preference key under which the status of the PlaylistManager is stored.
    private static final String KEY_STATUS = "STATUS";

    // Intent params.

    // The filename of the playlist file.
    private static final String EXTRA_FILENAME = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra carrying the name of the current status in the broadcasts for failed operations.
    private static final String EXTRA_STATUS = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";

    // Intent actions that this service can handle. Each action requires a subset of action-specific parameters
    // that can be placed in the Intent.
    // The prefix + BROADCAST values are used to signal the result of the corresponding
    // action. So for example the ACTION_LOAD result value is signaled with the BROADCAST_PLAYLIST_LOADED value.

    // Action to load a playlist from a file.
    // Input parameters: EXTRA_FILENAME + EXTRA_MAX_AGE_MILLISECS.
    // Output result values: BROADCAST_PLAYLIST_LOADED/BROADCAST_PLAYLIST_NOT_LOADED
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // With no EXTRA_MAX_AGE_MILLISECS extra, onHandleIntent multiplies this by 1000: 86,400 s
    // becomes 86,400,000 ms.
    private static final long DEFAULT_MAX_AGE_SEC = 60 * 60 * 24; // Seconds in a day

    // Action to expand/process a playlist of strings into Track objects and add them to it.
    // Optionally save it (see below the parameter details).
    // Input parameters: EXTRA_FILES_RES_ID + EXTRA_TITLES_RES_ID + EXTRA_DESCRIPTIONS_RES_ID + EXTRA_TRACK_TYPES_RES_ID,
    // and EXTRA_FILENAME + EXTRA_SAVE_AFTER_EXPANDING to save it afterwards.
    // Output result values: BROADCAST_PLAYLIST_EXPANDED if the playlist was expanded and the in memory value was
    // updated. and BROADCAST_ERROR if there was an issue.
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Action to save the current playlist (expanded or not) to a file.
    // Input parameters: EXTRA_FILENAME
    // Output result values: BROADCAST_PLAYLIST_SAVED when the playlist has been saved/persisted to disk.
    // or BROADCAST_ERROR otherwise.
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Action to cancel the processing of the current operation. It is handled in onStartCommand.
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;

    // Objects that load and build the playlist respectively.
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    // Kept in memory for the broadcasts and also written to shared preferences, so other
    // components can read it through readStatus.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag that signals whether processing has been cancelled.
    private volatile boolean cancelled;

    // Create a new intent to load a playlist. See the loadPlaylist method for details on the parameters of
    // the method.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596785880_ff5504c56b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Loads a playlist from disk.
     *
     * @param filename The filename of the playlist to deserialize into memory.
     * @param maxAge   The maximum age of the file in milliseconds; zero or less accepts any age.
     * @return A playlist object instance or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel from onStartCommand or onDestroy
        // can reach the running load.
        this.playlistStorage = new Playlist.PlaylistFile();
        if(this.playlistStorage != null) {
            try {
                long startTimeMils = System.currentTimeMillis();
                // Load the serialized playlist from disk, with all its tracks into memory.
                this.playlistStorage.load(this, filename);
                // If the loading of the playlist was cancelled or failed there is nothing to return;
                // a failure is an ERROR_LOADING.
                if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) {
                    if (this.playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age of the file at the start of this load. For example, start 10,000 ms and
                    // timestamp 4,000 ms give 6,000 ms, which is accepted when maxAge is 6,000 or
                    // more. A negative age, meaning a timestamp in the future, is rejected unless
                    // maxAge is 0 or less.
                    long fileDurationMils = startTimeMils - this.playlistStorage.timestamp;
                    if (maxAge <= 0 || (fileDurationMils >= 0 && fileDurationMils <= maxAge)) {

                        playlist = this.playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the playlist as it was just loaded from disk to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file is not returned, so the caller sends
                        // BROADCAST_PLAYLIST_NOT_LOADED carrying the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            } catch(FileNotFoundException fnf) {
                // A missing file gets its own status and is not printed as an error, unlike other
                // IOExceptions.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    // Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
    // PlaylistStatus name makes valueOf throw IllegalArgumentException.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(
                PREFERENCES_NAME
                , MODE_PRIVATE);

        if (p != null && p.contains(KEY_STATUS)) {
            returnValue = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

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
        // Create a Broadcast Manager in order to be able to broadcast status messages regarding
        // the progress made when working with the Playlist Manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Audioplayer_1596785880_ff5504c56b_PlaylistManager() {
        super("Audioplayer_1596785880_ff5504c56b_PlaylistManager");
    }

    // Updates both copies together, so the broadcast extras and the persisted status agree.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Builds a new playlist from the current playlist and the given resource arrays.
     *
     * @param filesResId        The id of the string array with the track files.
     * @param titlesResId       The id of the string array with the track titles.
     * @param descriptionsResId The id of the string array with the track descriptions.
     * @param trackTypesResId   The id of the string array with the track types.
     * @return The expanded Playlist object or null in case of an error.
     */
    private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // Get the required resources.
        Resources resources = getResources();
        if(resources == null) {
            return null;
        }

        Playlist builtPlaylist = null;
        // Precondition: currentPlaylist is non-null. The ACTION_EXPAND branch checks this before
        // calling. The expander keeps the id and title of the current playlist, so the
        // expanded one replaces it under the same id.
        this.playlistBuilder = new Playlist.PlaylistExpander(Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.id,
                Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.title);
        if(this.playlistBuilder != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // Metadata is copied from the current playlist, and only the tracks come from the
            // resource arrays.
            this.playlistBuilder.artist = Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.artist;
            this.playlistBuilder.coverArt = Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.coverArt;
            this.playlistBuilder.album = Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.album;
            this.playlistBuilder.genre = Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist.genre;
            builtPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return builtPlaylist;
    }

    /**
     * Persists the playlist into a serialized file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // An empty or null filename, or nothing to save, fails right away with ERROR_SAVING and
        // does not touch storage.
        if(playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see whether a save is running.
        this.playlistStorage = new Playlist.PlaylistFile(playlistToSave);
        if(this.playlistStorage == null) {
            return;
        }
        try {
            this.playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Handles the load, expand and save requests.
     * @param intent Intent object containing work request info.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            // Parameters for some callbacks.
            String filename;
            String playlistId;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update the status before processing the request. When the processing is done the
                // status will be updated again accordingly.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SEC * 1000);
                // A filename is required to load a playlist file.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMsecs);

                    // The result is not delivered if the operation has been cancelled.
                    if (cancelled ||
                            (this.playlistStorage != null && this.playlistStorage.isCancelled()) ||
                            (this.playlistBuilder != null &&  this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast that the playlist was loaded.
                            // The playlistId is the internal identifier of the playlist, while the filename
                            // is the identifier of the persisted playlist on disk.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers reading getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that the playlist was not loaded, together with the current status.
                        Intent broadcastError = new Intent();
                        broadcastError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastError.putExtra(EXTRA_STATUS, status.name());
                        broadcastError.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastError);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = Audioplayer_1596785880_ff5504c56b_PlaylistManager.currentPlaylist;
                if(playlist != null) {

                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the extra set to true and a non-empty filename. A null
                    // filename passes this test and then fails inside savePlaylist.
                    boolean saveAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Broadcast that the expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = playlist != null ? expandPlaylist(filesResId, titlesResId, descrResId, trackTypesResId) : null;
                    }

                    // Covers a cancel that arrived while expandPlaylist was running. It returns
                    // without touching currentPlaylist.
                    if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If the expanded playlist is successfully created, then:
                    // 1. Swap the existing playlist in the service for the expanded one.
                    // 2. Optionally save it back to disk.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist. currentPlaylist is only swapped below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast through an Intent that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }
    }

    /**
     * Cancels any ongoing operation when a cancel request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which only
        // runs after the current request finishes. So the cancel reaches work already in progress.
        // The cancel intent is still queued afterwards, and its branch in onHandleIntent does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset on this instance, so later expand and load requests handled by this same
            // instance report cancellation.
            cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistFile.SaveState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If an operation is currently in progress, then ask it to stop. Saving is not interrupted.
        if(this.status != PlaylistStatus.SAVING) {
            if (this.playlistStorage != null && (this.playlistStorage.isLoading() || this.playlistStorage.isSaving())) {
                this.playlistStorage.state = Playlist.PlaylistFile.SaveState.CANCELLED;
            }
        }
        if(this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isQueued())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // EXTRA_STATUS always carries the current status. The filename and playlist id are added only
    // when known.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }
}
