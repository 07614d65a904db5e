/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once on the main thread. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static status queries can read
 * it without a service instance. A successful load or expansion stores its result in the static
 * currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist call must come
 * before them. Results go out as in-process local broadcasts, and error broadcasts carry the
 * status name.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_Main_PlaylistManager extends IntentService
{

    // Actions this service handles
    private static final String ACTION_LOAD   = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.action.CANCEL";

    /**
     * Used both as a request extra, naming the file to load or save to, and in the LOADED,
     * NOT_LOADED, SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";

    /**
     * Maximum playlist age in milliseconds; a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS        = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID             = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All five broadcasts are sent through LocalBroadcastManager, so only receivers in this
     * process get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED      = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED       = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(), attached to NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file whose STATUS_PREF key holds the name of the latest status, read back by
     * getStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";


    /**
     * Static, so it is shared by every service instance and by the static accessors; it is set
     * after a successful load or expansion, or through setCurrentPlaylist, and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the stored status; broadcastError and the NOT_LOADED broadcast read this field, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL request and never cleared in this class.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_Main_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1596785823_6ce7fe92ee_PlaylistManager");
    }


    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.sampledev.sholawat_nabi_lengkap.offline.Audioplayer_1596785823_6ce7fe92ee.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the load accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Main_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its age is
     * within the limit; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE,
     * or with LOADING left in place on cancellation, which the caller then handles.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured against the time of the request
                // and not the time the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A failure flagged by the loader is an error, so the status leaves LOADING
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Example: timestamp 1,000 and now 91,000 give an age of 90,000 ms, which is
                    // within a one-day limit of 86,400,000 ms and counts as FRESH.
                    long ageMillisecs = (now - loader.timestamp);
                    // A negative age, meaning a timestamp later than now, is treated as STALE
                    // unless the age check is off.
                    if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before the caller sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a new playlist from the source playlist's id, title and metadata plus tracks from
     * four string-array resources. On success it sets EXPANDED, notifies AudioService, replaces
     * currentPlaylist, broadcasts, and can then save. Cancellation before or during the build
     * yields CANCELLED_EXPANDING, and any other null result yields ERROR_EXPANDING, each with an
     * error broadcast.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String saveFilename, boolean saveAfterExpanding)
    {
        Playlist expandedPlaylist = null;

        // Checked before any resource work, so an expand request still queued when CANCEL arrives
        // does no expansion.
        if(cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist != null ? playlist.id : null);
            return null;
        }
        else if(playlist != null)
        {
            Resources res = getResources();
            if(res != null)
            {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if(expander != null)
                {
                    // The four arrays go to addTracks in this order; their ids default to 0 when
                    // the request extras are absent.
                    String[] filenames = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // The expanded playlist takes its artist, cover art, album and genre from the
                    // source playlist.
                    expander.artist = playlist.artist;
                    expander.coverArt = playlist.coverArt;
                    expander.album = playlist.album;
                    expander.genre = playlist.genre;

                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Checked after the build, so an expander cancelled mid-build reports cancellation even if
        // build() returned a playlist.
        if(expander != null && expander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        }
        else if(expandedPlaylist != null)
        {
            // Set before the broadcasts so that any status read from preferences already shows
            // EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService, currentPlaylist and the broadcast all use the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if(expandedPlaylist != null)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending, so a receiver that calls getCurrentPlaylist on receipt
                // gets the expanded playlist.
                currentPlaylist = expandedPlaylist;
                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intent);
            }

            if(saveAfterExpanding)
            {
                // Runs on the same worker thread after the EXPANDED broadcast; the status then
                // moves on to SAVING, followed by SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, saveFilename);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist != null ? playlist.id : null);
        }

        return expandedPlaylist;
    }

    /**
     * Writes the playlist to saveFilename. Only a successful write returns early; every other path
     * ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if(!(playlist == null || saveFilename == null || "".equals(saveFilename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader lets a CANCEL request or onDestroy see this save.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(saveFilename);
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException; the error
        // broadcast carries the filename but no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(STATUS_PREF))
            {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers set the status before calling broadcastError, because broadcastError copies the
     * field into its intent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_PREF, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a static status query made right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks a running load or save as cancelled, except while the status is SAVING, so a save
        // in progress is not marked cancelled; a running or queued expander is always cancelled.
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isLoading() || loader.isSaving())
            {
                loader.state = Playlist.PlaylistFile.SaveState.CANCELLED;
            }
        }

        if(expander != null)
        {
            if(expander.isRunning() || expander.isQueued())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread for one queued intent at a time, in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day);
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so cancellation overrides the outcome even when
                    // loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers see the new playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist set (STALE, NOT_FOUND,
                        // ERROR_LOADING).
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A null or empty filename fails without any load attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set before the playlist check, so a missing playlist moves the status from
                // EXPANDING straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Depends on an earlier load, expansion or setCurrentPlaylist call having filled
                // currentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename     = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty save name disables saving; a null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The return value is unused; the outcome reaches callers through the
                    // broadcasts and currentPlaylist.
                    expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, saveFilename, saveAfterExpanding);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The error carries no id because there is no playlist to name.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before the inputs are checked, so invalid input moves the status from SAVING
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Any cancellation is handled at onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
            // at once instead of waiting behind running work. The intent is still passed to super
            // and later reaches the empty branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(loader != null)
                {
                    loader.state = Playlist.PlaylistFile.SaveState.CANCELLED;
                }

                // always cancel any expansions
                if(expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels anything still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always attaches the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
