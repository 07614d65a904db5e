package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher, an audio player screen. Its list shows the tracks of its playlist, which its
 * PlaylistManager loads, or on the first run builds from the screen's string arrays and saves. A
 * tap plays a track; a long press shows the track's info, or downloads, cancels or deletes its
 * offline copy in AudioCacheService. The other player screens extend this one and say only what
 * differs: their playlist manager, their tracks, and their four track info callbacks.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_Main extends Activity {
    /**
     * SCREENS and SCREEN_TITLES are parallel, and an index is also the options-menu item id.
     * SCREENS.length is the store item's id, so both arrays must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {Audioplayer_Main.class, Audioplayer_1596785525_ee262dadd6.class,
            Audioplayer_1596785823_6ce7fe92ee.class, Audioplayer_1596785857_9517f7a7c2.class,
            Audioplayer_1596785880_ff5504c56b.class};
    static final int[] SCREEN_TITLES = {R.string.title_main, R.string.title_ee262dadd6,
            R.string.title_6ce7fe92ee, R.string.title_9517f7a7c2, R.string.title_ff5504c56b};
    /**
     * onContextItemSelected treats every id other than the first three as delete.
     */
    static final int MENU_TRACK_INFO = 1, MENU_DOWNLOAD = 2, MENU_CANCEL_DOWNLOAD = 3, MENU_DELETE = 4;

    /** The playlist manager, the prefix of its actions and broadcasts, and that of its extras */
    Class<?> managerClass = Audioplayer_Main_PlaylistManager.class;
    String managerPrefix = Audioplayer_Main_PlaylistManager.getActionPrefix();
    String extraPrefix = "com.sampledev.sholawat_nabi_lengkap.offline.PlaylistManager.extra.";
    /** The string arrays that the playlist is built from */
    int filesResId = R.array.audioplayer_main_files;
    int titlesResId = R.array.audioplayer_main_titles;
    int descriptionsResId = R.array.audioplayer_main_descriptions;
    int trackTypesResId = R.array.audioplayer_main_track_types;

    /** The track info that this screen's callbacks fill */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    boolean infoAvailable;
    String failedTrackUrl;

    /**
     * The adapter wraps this same list, so each change to it needs notifyDataSetChanged.
     */
    final List<AudioItem> items = new ArrayList<>();
    ArrayAdapter<AudioItem> adapter;
    /** The track whose info was asked for */
    AudioItem infoItem;
    AudioCacheService cacheService;
    /** The playlist's id, which also names its file and the screen's cache */
    String playlistId;
    private String trackText = "";
    private LocalBroadcastManager broadcastManager;

    Intent loadIntent(String fileName) {
        return Audioplayer_Main_PlaylistManager.createLoadIntent(this, fileName);
    }

    Playlist currentPlaylist() {
        return Audioplayer_Main_PlaylistManager.getCurrentPlaylist();
    }

    void setBasePlaylist(Playlist playlist) {
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(playlist);
    }

    Downloader.Listener downloadListener(AudioItem item) {
        return new TrackDownloadCallback(this, item);
    }

    TrackInfoListener infoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable fallbackRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    Runnable failureRunnable() {
        return new ToastRunnable(this);
    }

    /**
     * Playlist broadcasts: a playlist that was loaded or expanded is shown; when none was loaded,
     * a base playlist is expanded from the screen's arrays and saved. Screens that share a manager
     * hear each other's broadcasts, so only this screen's playlist is taken.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which equals neither name, so the broadcast is ignored.
            if (!playlistId.equals(intent.getStringExtra(extraPrefix + "PLAYLIST_ID"))
                    && !(playlistId + ".playlist").equals(intent.getStringExtra(extraPrefix + "FILENAME"))) return;
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setBasePlaylist(new Playlist.PlaylistExpander(playlistId, getTitle().toString()).build());
                startService(new Intent(managerPrefix + "action.EXPAND", null, Audioplayer_Main.this, managerClass)
                        .putExtra(extraPrefix + "FILES_RES_ID", filesResId)
                        .putExtra(extraPrefix + "TITLES_RES_ID", titlesResId)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsResId)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesResId)
                        .putExtra(extraPrefix + "FILENAME", playlistId + ".playlist")
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
            } else {
                // currentPlaylist may be null, and showPlaylist then keeps the list as it is.
                showPlaylist(currentPlaylist());
            }
        }
    };

    /** Cache broadcasts: the offline marks of the list are brought up to date */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylistView(Audioplayer_Main.this);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on AudioCacheService returning a ServiceBinder from onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // One cache service serves all screens, so each screen selects its own cache on
            // connecting and again in onResume.
            cacheService.selectCache(playlistId + ".cache");
            refreshPlaylistView(Audioplayer_Main.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // Set before the receivers and services that use it are started.
        playlistId = getClass().getSimpleName();
        ListView list = findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
        registerForContextMenu(list);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(managerPrefix + "broadcast." + broadcast);
        }
        // An intent matches only if the filter holds every category the intent carries. This lets
        // broadcasts carrying the default category through.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered before the load request is started, so its reply broadcast
        // cannot arrive unheard.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String broadcast : new String[]{"LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED"}) {
            // The cache prefix is fixed, not per screen, so every open screen refreshes on every
            // cache change.
            cacheFilter.addAction("com.example.sholawat_nabi_lengkap.offline.AudioCache.broadcast." + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        startService(loadIntent(playlistId + ".playlist"));
        Intent cacheIntent = new Intent("com.example.sholawat_nabi_lengkap.offline.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have selected its own cache meanwhile
        if (cacheService != null) {
            cacheService.selectCache(playlistId + ".cache");
            refreshPlaylistView(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, after which the activity no longer receives
        // anything.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        if (playlist == null) return;
        items.clear();
        // The four arrays are parallel, and their length is taken from files. A shorter titles,
        // descriptions or trackTypes array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i], playlist.trackTypes[i]));
        }
        refreshPlaylistView(this);
    }

    /**
     * The offline copy of each track, when the cache holds one.
     */
    void markCached() {
        for (AudioItem item : items) {
            // Without a bound service every path is blanked.
            item.path = cacheService != null ? cacheService.getItemFile(item.url) : "";
        }
    }

    void play(AudioItem item) {
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_URL, item.url)
                .putExtra(AudioService.EXTRA_PATH, item.path));
    }

    /**
     * Downloads the track in the background, with dialog 3 up, to read its tags.
     */
    void showTrackInfo(AudioItem item) {
        infoItem = item;
        showDialog(3);
        // Every request writes the same cache file, which onTrackResult deletes after reading.
        Downloader.download(item.url, new File(getCacheDir(), "track_info"), downloadListener(item));
    }

    /**
     * Runs, on the UI thread, the failure runnable when the download failed, else the info
     * listener when the file has tags and the fallback runnable when it has none.
     */
    void onTrackResult(AudioItem item, DownloadResult result, String failedUrl) {
        // Called on the download thread, so every UI step below goes through runOnUiThread.
        if (item.url.equals(failedUrl)) {
            runOnUiThread(failureRunnable());
            return;
        }
        final TrackInfo info = TrackInfo.read(result.file.getPath());
        // The file is deleted whether or not it had tags.
        result.file.delete();
        if (info != null) {
            final TrackInfoListener listener = infoListener(item);
            runOnUiThread(() -> listener.onTrackInfo(info));
        } else {
            runOnUiThread(fallbackRunnable(item));
        }
    }

    /**
     * Shows the track fields that are not empty, the first as the title, in the track views and
     * in dialog 2.
     */
    void showTrack(String... fields) {
        // A missing or null first field gives an empty title.
        String title = fields.length > 0 && fields[0] != null ? fields[0] : "";
        StringBuilder details = new StringBuilder();
        for (int i = 1; i < fields.length; i++) {
            // Example: ("Song", null, "Album", "", "x") gives the title "Song", the details
            // "Album\nx" and the dialog text "Song\nAlbum\nx".
            if (fields[i] != null && fields[i].length() > 0) details.append(details.length() > 0 ? "\n" : "").append(fields[i]);
        }
        // The newline goes between title and details only when both are present.
        trackText = title.length() > 0 && details.length() > 0 ? title + "\n" + details : title + details;
        ((TextView) findViewById(R.id.track_title)).setText(title);
        ((TextView) findViewById(R.id.track_details)).setText(details);
    }

    static void handleTrackResult(Audioplayer_Main audioplayer, AudioItem item, DownloadResult result) {
        // Cleared after use so that a later request does not see this one's failure.
        audioplayer.onTrackResult(item, result, audioplayer.failedTrackUrl);
        audioplayer.failedTrackUrl = null;
    }

    static void resetTrackState(Audioplayer_Main audioplayer) {
        audioplayer.infoAvailable = false;
        audioplayer.showTrack();
    }

    static void updateTrackViews(Audioplayer_Main audioplayer) {
        audioplayer.showTrack(audioplayer.infoTitle, audioplayer.infoArtist, audioplayer.infoAlbum,
                audioplayer.infoGenre, audioplayer.infoComment, audioplayer.infoUrl);
    }

    static void refreshPlaylistView(Audioplayer_Main audioplayer) {
        audioplayer.markCached();
        // Redraws the rows with the paths markCached just set.
        audioplayer.adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the loading progress. The track info callbacks
        // show and remove them by these ids.
        if (id == 2) {
            AlertDialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // The dialog is kept, so each showing takes up the track shown last
            info.setOnShowListener(dialog -> info.setMessage(trackText));
            return info;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        menu.add(0, MENU_DELETE, 0, R.string.delete_offline);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only the track list is registered for a context menu, so the menu info is always an
        // AdapterContextMenuInfo.
        AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        // Track info works without the cache service, while download, cancel and delete need it
        // bound.
        if (menuItem.getItemId() == MENU_TRACK_INFO) {
            showTrackInfo(item);
        } else if (cacheService == null) {
            return false;
        } else if (menuItem.getItemId() == MENU_DOWNLOAD) {
            cacheService.download(item.url);
        } else if (menuItem.getItemId() == MENU_CANCEL_DOWNLOAD) {
            cacheService.cancelDownload(item.url);
        } else {
            cacheService.deleteItem(item.url);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) {
            // The current screen is left out, but ids stay equal to SCREENS indices. For example,
            // Audioplayer_Main gets ids 1–4 and the store gets 5.
            if (SCREENS[i] != getClass()) menu.add(0, i, 0, SCREEN_TITLES[i]);
        }
        menu.add(0, SCREENS.length, 0, R.string.menu_store);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids below SCREENS.length are screens, as set in onCreateOptionsMenu.
        if (item.getItemId() < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[item.getItemId()]));
        } else if (item.getItemId() == SCREENS.length) {
            new GooglePlayLink().runIntent(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
